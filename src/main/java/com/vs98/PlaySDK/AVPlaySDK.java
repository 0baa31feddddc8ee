/*
 * Java side of a native player library: loads it once, exposes the native decoder-port calls, and
 * routes native callbacks to Java listeners. A single instance is created lazily by getInstance,
 * and its constructor gives native setup a weak reference to itself. The static callback methods
 * unwrap such a reference to find the instance. Callers create a port with PlayerCreate, configure
 * and start it, feed it data, then stop and destroy it. The J-suffixed wrappers keep the per-port
 * bitmap listener map and the single audio-capture listener in step with those native calls.
 */
package com.vs98.PlaySDK;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AVPlaySDK {
	final public static String TAG = "AVPlaySDK";

	static {
		// Any Throwable is only logged, so the class still loads; if the library did not load,
		// later native calls fail with UnsatisfiedLinkError.
		try {
			Log.i(TAG, "Start loadLibrary(libvsplaysdk.so)");
			System.loadLibrary("vsplaysdk");
			native_init();
		} catch (Throwable e) {
			Log.e(TAG, "The load problem: " + e.getMessage());
		}
	}

	private static AVPlaySDK smPlaySDK;

	/**
	 * Created on the first call and returned on every later one; the private constructor makes
	 * this the only way to get an instance.
	 */
	public static AVPlaySDK getInstance() {
		if (smPlaySDK == null) {
			smPlaySDK = new AVPlaySDK();
		}
		return smPlaySDK;
	}

	public final static long INVALID_PORT = 0;
	public final static int FN_RET_OK = 0;

	// 播放模式
	// 1、实时流播放模式
	public final static int QF_PM_REALTIME_STREAM = 0;
	// 2、文件流播放模式
	public final static int QF_PM_FILE_STREAM = 1;

	// 播放状态
	public final static int QFPS_Playing = 1;
	public final static int QFPS_Pause = 2;
	public final static int QFPS_Step = 3;
	public final static int QFPS_Fast1 = 10;
	public final static int QFPS_Fast2 = 11;
	public final static int QFPS_Fast3 = 12;
	public final static int QFPS_Fast4 = 13;
	public final static int QFPS_Fast5 = 14;
	public final static int QFPS_Slow1 = 20;
	public final static int QFPS_Slow2 = 21;
	public final static int QFPS_Slow3 = 22;

	// 音频编码类型
	public final static int QF_CODEC_UNKNOW = 0x0;
	public final static int QF_CODEC_PCM = 0xF0000;
	public final static int QF_CODEC_ADPCM = 0xF0001;
	public final static int QF_CODEC_G711A = 0xF0002;
	public final static int QF_CODEC_G726 = 0xF0003;
	public final static int QF_CODEC_AAC = 0xF0004;
	public final static int QF_CODEC_G711U = 0xF0005;
	public final static int QF_CODEC_G729 = 0xF0006;
	public final static int QF_CODEC_OPUS = 0xF0007;

	// 视频编码类型
	public final static int QF_CODEC_H264 = 0x1B;
	public final static int QF_CODEC_H264_HI = 0x1C;
	public final static int QF_CODEC_H265 = 0x1D;

	// 帧类型
	public final static int QF_FT_AUDIO = 1;
	public final static int QF_FT_IFRAME = 2;
	public final static int QF_FT_BFRAME = 3;

	/**
	 * Receives a WeakReference to this instance; the static callbacks below cast their weak_this
	 * argument back to WeakReference.
	 */
	private native final int native_setup(Object weak_this);

	private native final void native_release();

	private native final void native_finalize();

	private static final native void native_init();

	native public long PlayerCreate();

	private native int PlayerDestroy(long iPort);

	native public int PlayerClearBuffer(long iPort);

	native public int PlayerInputData(long iPort, byte[] pbyData, int iLen,
			long qwPTS, int byFrameType);

	native public int PlayerVideoInit(long iPort, int dwVideoCode,
			int iMaxSize);

	native public int PlayerAudioInit(long iPort, int dwAudioCode,
			int iChannelNum, int iByteWidth, int iSamples);

	native public int PlayerGetTotalTime(long iPort);

	native public int PlayerGetCurrentTime(long iPort);

	native public int PlayerSeekTime(long iPort, int seekTime);

	native public int PlayerIsOver(long iPort);

	native public int PlayerStartRecord(long iPort, String acFileName);

	native public int PlayerStopRecord(long iPort);

	native public int PlayerCaptureIamge(long iPort, String acFileName);

	native public int PlayerSetPlayMode(long iPort, int iPlayMode);

	native public int PlayerSetPlayState(long iPort, int iPlayState);

	native public int PlayerSetVolume(long iPort, int iVolume);

	native public int PlayerOpenFile(long iPort, String acFileName);

	native public int PlayerUpdateImage(long iPort, int iWidth, int iHeight);

	public interface CBOnBitmap {
		// width, height
		void onData(int width, int height);
	}

	public interface CBOnAudioCapture {
		void onData(byte[] bData, int iLen);
	}

	/**
	 * Drops the callback if the instance has been collected or the map is absent. qwIndex is the
	 * key PlayerPlayJ registered, which is the port itself; a port with no listener is ignored.
	 */
	private static void bmpCallBack(Object weak_this, int width, int height, long qwIndex) {
		AVPlaySDK XS98_PlaySDK = (AVPlaySDK) ((WeakReference) weak_this)
				.get();
		if (XS98_PlaySDK == null) {
			return;
		}
		if (XS98_PlaySDK.mOnBitmapMap == null) {
			return;
		}
		//在查找到WeakReference的Object情况下
		CBOnBitmap c = XS98_PlaySDK.mOnBitmapMap.get(qwIndex);
		if (c != null) {
			c.onData(width, height);
		}
	}

	/**
	 * Only one audio-capture listener exists at a time; AudioCaptureStartJ replaces it and
	 * AudioCaptureStopJ clears it.
	 */
	private CBOnAudioCapture mOnAudioCapture;

	private static void audioCaptureCallBack(Object weak_this, byte[] data,
			int iLen) {
		AVPlaySDK XS98_PlaySDK = (AVPlaySDK) ((WeakReference) weak_this)
				.get();
		if (XS98_PlaySDK == null) {
			return;
		}
		if (XS98_PlaySDK.mOnAudioCapture != null) {
			XS98_PlaySDK.mOnAudioCapture.onData(data, iLen);
		}
	}

    private native int AudioCaptureStart(int codec);

	private native void AudioCaptureStop();

	/**
	 * The listener is set before native capture starts so the earliest data has a receiver; the
	 * native result is returned unchanged.
	 */
	public int AudioCaptureStartJ(int codec, CBOnAudioCapture c) {

		mOnAudioCapture = c;
		return AudioCaptureStart(codec);
	}

	/**
	 * Clearing the listener first means data delivered while capture stops is dropped by
	 * audioCaptureCallBack.
	 */
	public void AudioCaptureStopJ() {
		mOnAudioCapture = null;
		AudioCaptureStop();
	}

	/**
	 * Bitmap listeners keyed by port; a second PlayerPlayJ on the same port replaces the earlier
	 * listener, and stop or destroy removes it.
	 */
	private Map<Long, CBOnBitmap> mOnBitmapMap;

	public int PlayerDestroyJ(long iPort) {
		mOnBitmapMap.remove(iPort);
		return PlayerDestroy(iPort);
	}



	/**
	 * Passes the port both as port and as callback index, so bmpCallBack finds the listener under
	 * the same key used here.
	 */
	public int PlayerPlayJ(long iPort, CBOnBitmap c) {
		mOnBitmapMap.put(iPort, c);
		return PlayerPlay(iPort, iPort);
	}

	/**
	 * Removing first means frame-size callbacks for this port find no listener once stopping
	 * begins.
	 */
	public int PlayerStopJ(long iPort) {
		mOnBitmapMap.remove(iPort);
		return PlayerStop(iPort);
	}

	private AVPlaySDK() {
		Log.i(TAG, "AVPlaySDK() Initialization");

		// The map must exist before native_setup, since bmpCallBack reads it.
		mOnBitmapMap = new HashMap<Long, CBOnBitmap>();

		// Native setup
		native_setup(new WeakReference<AVPlaySDK>(this));
	}

	public void release() {
		Log.i(TAG, "AVPlaySDK() release");
		native_release();
	}

	@Override
	protected void finalize() {
		Log.i(TAG, "AVPlaySDK() finalize");
		native_finalize();
	}

	private long mJniData = 0;

	private native int PlayerPlay(long iPort, long qwIndex);

	private native int PlayerStop(long iPort);

}
