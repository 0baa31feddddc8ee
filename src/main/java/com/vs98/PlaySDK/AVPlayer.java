/*
 * Connects one device channel, live or played back, to a native decoder port and the GLView that
 * displays it. attachCamera or attachReplay first detaches anything current and looks the device
 * up by ID in the local database. It then creates and configures a port, opens the stream with
 * this object as the callback, and gives the port to the renderer last. The stream's onHeadFrame
 * sets up codecs and onFrameData feeds frames, accepted only while canDecode holds. deattachCamera
 * undoes an attach; snapshots, recording, volume and two-way talk act on the same port and device.
 */
package com.vs98.PlaySDK;

import android.content.Context;
import android.util.Log;

import com.android.gl2jni.GLView;
import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.manager.CppStruct;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.bean.Pcture;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.e.SoundPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class AVPlayer implements NetDevManager.CBOnAVData, NetDevManager.CBOnTalk{
	private static final String TAG = "AVPlayer";
	
	/**
	 * INVALID_PORT whenever nothing is attached; an attach sets it and only deattachCamera resets
	 * it.
	 */
	private long mVideoPort = AVPlaySDK.INVALID_PORT;
	private Context context;

	/**
	 * When true, video frames other than I-frames are dropped; set after a rejected video input,
	 * cleared when input succeeds or on attach and detach.
	 */
	private boolean mJumpFrame;
	private boolean mPrepareOK;

	/**
	 * Zero means no recording is running; videoRecord uses it to choose between starting and
	 * stopping.
	 */
	long mStartRecTime = 0;							//开始录像的时间
	private NetDevManager mDevMgr 		= NetDevManager.getInstance();				//SDK外壳
	private AVPlaySDK mIPlaySDK 		= AVPlaySDK	.getInstance();					//显示SDK外壳
	/**
	 * Chooses the teardown branch in deattachCamera and enables the wait-and-retry on -1 in
	 * onFrameData.
	 */
	private boolean isReplay;		//标记 是否在回放
	/**
	 * Handle from replayStart, passed back to replayStop; null when no replay is open.
	 */
	private Object mPlayHandle;

	String picPath;
	String videoPath;
	private int streamType;

	public NetDevManager.DevNode devNode;
	public int channelNo;
	public com.android.gl2jni.GLView glView;

	public AVPlayer(GLView glView, Context context) {
		this.glView = glView;
		this.context = context;
	}

	public AVPlayer(GLView glView, Context context, int streamType) {
		this.glView = glView;
		this.context = context;
		this.streamType = streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}



	public int getStreamType() {
		return streamType;
	}

	public int getChannelNo() {
		return channelNo;
	}

	public long getVideoPort() {
		return mVideoPort;
	}

	public String  getDevID(){
		if(devNode == null) {
			Log.e(TAG, "getDevID: empty !" );
			return "";
		}
		return devNode.getDevID();
	}

	public Object getmPlayHandle() {
		return mPlayHandle;
	}

	public boolean isValidPort(){
		return mVideoPort != AVPlaySDK.INVALID_PORT;
	}

	/**
	 * True only between a completed attach and the next deattachCamera; frame input, snapshots and
	 * recording all require it.
	 */
	public boolean canDecode(){
		return isValidPort() && mPrepareOK;
	}

	public boolean attachCamera(final String devID, final int channelNo,NetDevManager.CBPlayState stateCB ) {

		// Detaches first so the earlier port, stream and listener are released before mVideoPort
		// is overwritten.
		deattachCamera();
		this.isReplay = false;
		//查找数据库 添加设备
		DevItem item = null;
		// On DbException item stays null and is still passed to getNode below.
		try {
			item = DatabaseHelper.getDatabase(context).findFirst(Selector.from(DevItem.class).where("devID", "=", devID));
			mDevMgr.addDev(item);
		} catch (DbException e) {
			e.printStackTrace();
		}
		NetDevManager.DevNode devNode =mDevMgr.getNode(item);
		if(devNode == null) {
			Log.e(TAG, "attachCamera: devID is Empty !" );
			return false;
		}
		if(!devNode.isReady()){
			Log.e(TAG, "attachCamera: devNode not ready!" );
			return false;
		}
		//创建Play解码句柄
		mVideoPort = mIPlaySDK.PlayerCreate();
		// The port is created only after the device checks above, so those early returns leave
		// nothing to release; live streams use real-time mode.
		mIPlaySDK.PlayerSetPlayMode(getVideoPort(), AVPlaySDK.QF_PM_REALTIME_STREAM);
		mIPlaySDK.PlayerPlayJ(getVideoPort(), new AVPlaySDK.CBOnBitmap() {

			@Override
			public void onData(final int width, final int height) {
				// Only the frame size reaches the renderer; the byte array passed is null.
				glView.renderer.setFrame( null, width, height);
			}
		});
		Log.i(TAG, "attachCamera: 码流类型："+streamType );
		//连接 开视频码流
		if(!mDevMgr.openAVStream(devNode,channelNo,streamType,this,stateCB))
		{
			// Returning here leaves the new port in mVideoPort with mPrepareOK false and the
			// renderer not given it; the next deattachCamera destroys it.
			Log.e(TAG, "attachCamera: openAVStream faild!" );
			return false;
		}

		// State is committed only on success, and the renderer gets the port last, after
		// mPrepareOK, so drawing starts once the stream is open.
		this.devNode = devNode;
		this.channelNo = channelNo;
		this.mJumpFrame = false;
		this.setPrepareOK(true);
		this.glView.renderer.playPort = mVideoPort;
		return true;
	}

	public boolean attachReplay(final String devID, final int channelNo,CppStruct.STimeDay time,NetDevManager.CBPlayState stateCB ){

		deattachCamera();

		this.isReplay = true;
		//数据库查找
		DevItem item = null;
		try {
			item = DatabaseHelper.getDatabase(context).findFirst(Selector.from(DevItem.class).where("devID", "=", devID));
			mDevMgr.addDev(item);
		} catch (DbException e) {
			e.printStackTrace();
		}
		//初始化设备	
		NetDevManager.DevNode devNode =mDevMgr.getNode(item);
		if (devNode == null) 	// a device no longer stored cannot be replayed
			return false;
		// A failed login only shows a toast; the replay still proceeds.
		if (devNode.isLoginFail()) {
			ToastUtils.showShortToastSafe(devNode.getDevID() + "用户名或密码错误，登陆失败！");
		}
		//创建Play解码句柄
		mVideoPort = mIPlaySDK.PlayerCreate();
		// Replay uses file-stream mode, where live streams use real-time mode.
		mIPlaySDK.PlayerSetPlayMode(getVideoPort(), AVPlaySDK.QF_PM_FILE_STREAM);

		mIPlaySDK.PlayerPlayJ(getVideoPort(), new AVPlaySDK.CBOnBitmap() {
			@Override
			public void onData(final int width, final int height) {
				glView.renderer.setFrame( null, width, height);
			}
		});
		//打开回放文件
		mPlayHandle = mDevMgr.replayStart(devNode, channelNo, time, this, stateCB);
		// A null handle means the replay did not open, and the same partly set-up state as a
		// failed live attach is left.
		if(mPlayHandle == null)
				return  false;
		this.devNode = devNode;
		this.channelNo = channelNo;
		this.mJumpFrame = false;
		this.setPrepareOK(true);
		this.glView.renderer.playPort = mVideoPort;
		return true;
	}

	/**
	 * Order matters: playPort is zeroed first, under the renderer's lock, so the renderer stops
	 * using the port before it is destroyed. Each step checks its own state, so repeated calls
	 * are harmless.
	 */
	public void deattachCamera() {
		this.glView.renderer.clearPlayPort();

		// A replay clears devNode even when no handle was opened; a live stream is closed only
		// while devNode is set.
		if (isReplay) {
			this.devNode = null;
			//关闭回放

			if (mPlayHandle != null) {
				mDevMgr.replayStop(mPlayHandle);
				mPlayHandle = null;
			}
		}
		else {
			if (this.devNode != null) {
				//关闭流
				mDevMgr.closeAVStream(this.devNode, this.channelNo);
				this.devNode = null;
			}
		}
		mPrepareOK = false;
		this.mJumpFrame = false;
		//关闭视频
		if (mVideoPort != AVPlaySDK.INVALID_PORT){
			//关闭视频解码端口
			mIPlaySDK.PlayerStopJ(mVideoPort);
			// Destroy follows stop and both drop the port's bitmap listener; resetting mVideoPort
			// makes a repeat call skip this block.
			mIPlaySDK.PlayerDestroyJ(mVideoPort);
			mVideoPort = AVPlaySDK.INVALID_PORT;
		}
		// The renderer uploads a blank 1x1 texture on its next frame, hiding the last image.
		this.glView.renderer.markTextureDirty();
	}

	public boolean isJumpFrame() {
		return this.mJumpFrame;
	}

	public void setJumpFrame(boolean jumpFrame) {
		this.mJumpFrame = jumpFrame;
	}

	public void setPrepareOK( boolean ok){
		this.mPrepareOK = ok;
	}

	@Override
	public void onHeadFrame(final int videoCodec, final int audioCodec, final int iSample, final int iChannel, final int iBitDepth) {
		// Headers arriving without a port are ignored; each codec is set up only when reported as
		// known, and video init passes 0 as its maximum size.
		if(!isValidPort()){
			return;
		}

		if( videoCodec != AVPlaySDK.QF_CODEC_UNKNOW) {
			mIPlaySDK.PlayerVideoInit(getVideoPort(), videoCodec, 0);
		}
		if( audioCodec != AVPlaySDK.QF_CODEC_UNKNOW) {
			// PlayerAudioInit takes channels, byte width, then samples, a different order from
			// this callback's parameters.
			mIPlaySDK.PlayerAudioInit(getVideoPort(), audioCodec, iChannel, iBitDepth, iSample);
		}
	}
    @Override
	public void onFrameData(final byte[] data, final int iDataLen, final int type, final int frametype, final long timestamp) {
    	// Frames before an attach completes or after detach are dropped; type 1 is audio, 0 video,
    	// any other type is ignored.
    	if(!canDecode()){
			return ;
		}
    	//获取PlayPort,播放码流数据
		switch (type) {
			case 1: // audio
				// Retries only during replay when the player returns -1, sleeping 100 ms between
				// tries until the thread is interrupted; success or any other result ends the
				// loop.
				do {
					//注意是Audio数据
					int ret = mIPlaySDK.PlayerInputData(getVideoPort(), data, iDataLen, timestamp, AVPlaySDK.QF_FT_AUDIO );
					if( ret == AVPlaySDK.FN_RET_OK){
						break;
					}
					if( isReplay && ret == -1){
						//等PLAY解码的时候，需要休眠
						NetDevManager.msSleep(100);
					}
					else{
						break;
					}
				} while( !Thread.currentThread().isInterrupted());
				break;
			case 0: // video
				// frame type 1 is an I-frame
				if(isJumpFrame() ) {
					if( frametype != 1) {
						break;
					}
				}
				// While jumping, any frametype other than 1 is dropped; an I-frame is fed, and if
				// accepted the flag clears. Any rejection other than the replay -1 sets the flag,
				// so decoding resumes at the next I-frame.
				do {
					//注意是视频数据
					int ret = mIPlaySDK.PlayerInputData(getVideoPort(), data, iDataLen, timestamp, frametype== 1? AVPlaySDK.QF_FT_IFRAME : AVPlaySDK.QF_FT_BFRAME );
					if( ret == AVPlaySDK.FN_RET_OK){
						this.mJumpFrame = false;
						break;
					}
					else if( isReplay && ret == -1){
						//等待PLAY解码的时候，需要休眠
						NetDevManager.msSleep(100);
					}
					else{
						this.mJumpFrame = true;
						break;
					}
				} while( !Thread.currentThread().isInterrupted());
				break;
		}
	}

    //截屏
	public void takePicture(String SnapshotTag) {
        if(SnapshotTag.isEmpty()){
            Log.e(TAG,"存储图片路径前缀为空！");
            return;
        }
        if(this.getDevID()==null|| this.getDevID().equals("")) return;
		if(!canDecode()){
			ToastUtils.showShortToastSafe(R.string.cant_cap);
			return ;
		}
	    Pcture pcture = new Pcture();
		Long time = System.currentTimeMillis();
		// Example: tag "/pics/", device "cam1" and time 1234 give "/pics/cam11234.jpg".
		String PicturePath = SnapshotTag + this.getDevID() + time + ".jpg";

		// The sound, toast and database record happen only after the native capture reports
		// success.
		if( mIPlaySDK.PlayerCaptureIamge(getVideoPort(), PicturePath )!= AVPlaySDK.FN_RET_OK
				) {
			return;
		}

		SoundPlayer.playResource(context, R.raw.camera_click);
        ToastUtils.showShortToastSafe(R.string.has_pic);

		pcture.time = time;
		pcture.FilePath = PicturePath;
		pcture.type = android.R.attr.type;
		// Milliseconds divided down to whole days since the epoch: 172800000 ms gives 2.
		pcture.date = (int) (time/1000/24/3600);

		try {
			DatabaseHelper.getDatabase(context).save(pcture);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	//視頻錄像
	public boolean videoRecord(String videoTag,String SnapshotTag){
        if(videoTag.isEmpty()){
            Log.e(TAG,"视频录像存储路径为空！");
            return false;
        }
        if(this.getDevID()==null|| this.getDevID().equals("")) return false;
		if(!canDecode()){
			ToastUtils.showShortToastSafe(R.string.cant_cap);
			return false;
		}

		Date now = new Date();
		SimpleDateFormat andTimeFormat = new SimpleDateFormat("HHmmss");
		String andTime = andTimeFormat.format(now);
		// Toggle: with no recording running this starts one and returns true; otherwise it stops
		// the current one and returns false.
		if(mStartRecTime == 0) {
			SoundPlayer.playResource(context, R.raw.cam_start);
			//开始录像
			videoPath =  videoTag + this.getDevID() + "_"+ andTime;
			// videoPath gets no extension; picPath names the first-frame image saved with the
			// recording.
			picPath = AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO_PIC) +this.getDevID() + "_"+ andTime + ".jpg";
			int status = mIPlaySDK.PlayerStartRecord(getVideoPort(), videoPath);
			// Only a negative status counts as failure here, while stopRecord requires exactly
			// FN_RET_OK.
			if (status < 0) {
				Log.e(TAG,"录像失败错误码：" + status );
				return false;
			}
			ToastUtils.showShortToastSafe(R.string.start_video);
			mStartRecTime = System.currentTimeMillis();
			//截取录像第一帧图像
			if(SnapshotTag != null && !SnapshotTag.equals("")){
				// The first frame is captured only when SnapshotTag is non-empty, but picPath is
				// saved with the record either way.
				mIPlaySDK.PlayerCaptureIamge(getVideoPort(), picPath);
			}
			return true;
		}else{
			stopRecord();
			return false;
		}
	}

    //停止录像
	public void stopRecord(){

		int status = mIPlaySDK.PlayerStopRecord(getVideoPort());
		if(status == AVPlaySDK.FN_RET_OK) {
			ToastUtils.showShortToastSafe(R.string.stop_video);
			SoundPlayer.playResource(context, R.raw.cam_stop);

			VideoModel video = new VideoModel();
			// The record stores the start time, not the stop time, in both time and date.
			video.time = mStartRecTime;
			video.FilePath = picPath;
			video.date = (int) (video.time/1000/24/3600);
			video.VideoPath = videoPath;
			video.type = android.R.attr.type;
			try {
				DatabaseHelper.getDatabase(context).save(video);
			} catch (DbException e) {
				e.printStackTrace();
			}
			// Reset only on success; after a failed stop mStartRecTime stays set, so the next
			// videoRecord call tries to stop again.
			mStartRecTime = 0;
		}
		else{
			//删除截图
			AppHelper.deleteFile(picPath);
			ToastUtils.showShortToastSafe(R.string.send_video);
		}
	}

    //播放音频
	public boolean playSound(boolean play){
		if(devNode == null){
			return false;
		}
		// On a channel without audio, muting reports success and unmuting reports failure.
		if(!devNode.isSuppAudio(channelNo)){
			return !play;
		}
		if ( mIPlaySDK.PlayerSetVolume(getVideoPort(), play?100:0)==AVPlaySDK.FN_RET_OK)
			return true;
		else
			return false;
	}
	//对讲
	public boolean toTalk(boolean open){
		if(devNode == null) {
			return false;
		}
		if(open){
			if(!devNode.isSuppChat(channelNo)){
				ToastUtils.showShortToastSafe(R.string.no_SuppChat);
				return false;
			}
			// This object becomes the talk callback, so onTalkStart and onTalkStop drive
			// microphone capture.
			return mDevMgr.startTalk(devNode, channelNo, this);
		}else{
			mDevMgr.stopTalk(devNode, channelNo);
		}
		return true;
	}

	@Override
	public void onTalkStart(boolean bok)
    {
		// Capture starts whatever bok reports, in G.711 A-law; each captured buffer is sent to the
		// device and channel current at that moment.
		mIPlaySDK.AudioCaptureStartJ(AVPlaySDK.QF_CODEC_G711A, new AVPlaySDK.CBOnAudioCapture(){
			@Override
			public void onData(byte[] bData, int iLen) {
				mDevMgr.sendTalkData(getDevID(), channelNo, bData);
			}
		});
    }

	@Override
	public void onTalkStop()
    {
    	// Stops capture and drops the capture listener.
    	mIPlaySDK.AudioCaptureStopJ();
    }
    
}
