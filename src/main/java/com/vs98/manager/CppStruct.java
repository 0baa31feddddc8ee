package com.vs98.manager;

import android.util.Log;

import com.vs98.Structs.JavaStruct;
import com.vs98.Structs.StructUnpacker;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * The device protocol structs (AV IOCtrl bodies and the frame header), packed little-endian with
 * no padding, fields in declaration order.
 */
public class CppStruct {
	private static final String TAG = "CppStruct";

	/** The struct as little-endian bytes, or null if it cannot be packed. */
	public static byte[] toBuffer(Object obj) {
		try {
			return JavaStruct.pack(obj, ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			Log.e(TAG, "toBuffer: " + e);
			return null;
		}
	}

	/** A struct read from the start of buf, or null when buf is too short. */
	public static <T> T fromBuffer(byte[] buf, Class<T> cls) {
		if (buf == null)
			return null;
		try {
			T obj = cls.getDeclaredConstructor().newInstance();
			JavaStruct.unpack(obj, buf, ByteOrder.LITTLE_ENDIAN);
			return obj;
		} catch (Exception e) {
			Log.e(TAG, "fromBuffer(" + cls.getSimpleName() + "): " + e);
			return null;
		}
	}

	/** The next struct of the unpacker, or null when its data ends first. */
	public static <T> T readObj(StructUnpacker unpacker, Class<T> cls) {
		try {
			T obj = cls.getDeclaredConstructor().newInstance();
			unpacker.readObject(obj);
			return obj;
		} catch (Exception e) {
			Log.e(TAG, "readObj(" + cls.getSimpleName() + "): " + e);
			return null;
		}
	}

	/** A calendar time, 8 bytes. */
	public static class STimeDay {
		public short year;
		public byte month; 		// 1..12
		public byte day; 		// 1..31
		public byte wday; 		// 0 = Sunday
		public byte hour;
		public byte minute;
		public byte second;
	}

	/** The header of each audio/video frame, 24 bytes. */
	public static class FrameInfo {
		public short codec_id; 		// 78 H.264, 80 H.265, 138 G.711A ...
		public byte flags; 			// video: 1 I-frame; audio: rate << 2 | 16 bit << 1 | stereo
		public byte cam_index; 		// the channel
		public byte onlineNum;
		public byte[] reserve1 = new byte[3];
		public int reserve2;
		public int timestamp; 		// ms
		public int utctime; 		// seconds
		public int reserve3;
	}

	/** One recording, 20 bytes. */
	public static class SAvEvent {
		public STimeDay stBeginTime = new STimeDay();
		public STimeDay stEndTime = new STimeDay();
		public byte event; 		// 0 normal, other an alarm
		public byte status;
		public byte[] reserved = new byte[2];
	}

	/** 792: list the recordings between two times, 24 bytes. */
	public static class SMsgAVIoctrlListEventReq {
		public int channel;
		public STimeDay stStartTime = new STimeDay();
		public STimeDay stEndTime = new STimeDay();
		public byte event; 		// 0 all
		public byte status;
		public byte[] reserved = new byte[2];
	}

	/** 793: header of one answer body (12 bytes), followed by count SAvEvent. */
	public static class SMsgAVIoctrlListEventResp {
		public int channel;
		public int total;
		public byte index;
		public byte endflag; 	// 1 on the last body
		public byte count;
		public byte reserved;
	}

	/** 794: replay control (command 16 start, 0 pause, 6 seek, 1 stop), 24 bytes. */
	public static class SMsgAVIoctrlPlayRecord {
		public int channel;
		public int command;
		public int Param;
		public STimeDay stTimeDay = new STimeDay();
		public byte[] reserved = new byte[4];
	}

	/** 795: replay control answer (16: result is the replay channel; 7: the end), 12 bytes. */
	public static class SMsgAVIoctrlPlayRecordResp {
		public int command;
		public int result;
		public byte[] reserved = new byte[4];
	}

	/** 511 start / 767 stop live frames, 8 bytes. */
	public static class SMsgAVIoctrlAVStream {
		public int channel;
		public byte streamNo; 	// 0 main, 1 sub
		public byte sendAudio;
		public byte[] reserved = new byte[2];
	}

	/** 800: stream quality, 8 bytes. */
	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public int channel;
		public byte streamNo;
		public byte quality;
		public byte[] reserved = new byte[2];
	}

	/** 848 start / 849 stop talk, 8 bytes. */
	public static class SMsgAVIoctrlSpeakerReq {
		public int channel; 		// the IOTC channel the device connects to for the talk audio
		public short avChannel; 	// the camera channel
		public byte[] reserved = new byte[2];
	}

	/** 2192 heartbeat (echoed by 2193), 8 bytes. */
	public static class SMsgAVIoctrlHeartbeatReq {
		public int seqNo;
		public int timeStamp;
	}

	/** 4097 PTZ command, 8 bytes. */
	public static class SMsgAVIoctrlPtzCmd {
		public byte control;
		public byte speed;
		public byte point;
		public byte limit;
		public byte aux;
		public byte channel;
		public byte[] reserve = new byte[2];
	}

	/** 2177: the device's capacity, 32 bytes. */
	public static class SMsgAVIoctrlGetCapacityResp {
		public int odmID;
		public int devType; 			// 2 panorama
		public int suportChannelNum;
		public byte suportAudioIn;
		public byte suportAudioOut;
		public byte suportPTZ;
		public byte panoramaMode;
		public byte[] reserved = new byte[16];
	}
}
