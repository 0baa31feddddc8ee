/*
 * Keeps a registry of networked camera devices, keyed by device ID, and drives each device's
 * session, commands, audio/video streams, talk and recording replay through the TUTK IOTC/AV
 * calls. A management thread wakes every 2 seconds, or when a command is queued. For each device
 * it either starts a connect-and-receive task or sends heartbeats and starts a task that drains
 * the device's command queue. Most public methods only check that the device is online and queue a
 * DNCmd; the queued commands later send IO control messages or start per-channel video, audio,
 * talk and replay threads. Connection results, errors, configuration replies and talk state go to
 * a Handler on the main looper, which calls the registered callbacks there.
 */
package com.vs98.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfoEx;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.Structs.JavaStruct;
import com.vs98.Structs.StructUnpacker;
import com.vs98.tsclient.bean.DevItem;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An eagerly created singleton: the first reference to the class builds it, and the constructor
 * initialises the SDK and starts the management thread.
 */
@SuppressWarnings("unused")
public class NetDevManager {
	private static final String TAG = "NetDevManager";
	private static final int INVALID_SESSION_ID = -1;
	private static final int REC_FILE_MAX_SEC = 3600; // 1小时
	// 用户命令
	private static final int DN_CMD_BASE_PAIR = 4096; // 打开与关闭的命令联合体
	private static final int DN_CMD_OPEN_AV = 0x01; // 打开视频
	private static final int DN_CMD_OPEN_TALK = 0x02; // 打开语音
	private static final int DN_CMD_CONFIG_GET = 0x03; // 读配置
	private static final int DN_CMD_CONFIG_SET = 0x04; // 写配置
	private static final int DN_CMD_PTZ_CTRL = 0x05; // 云台控制
	private static final int DN_CMD_RELOGIN = 0x06; // 重新登录
	private static final int DN_CMD_HARTBEAT = 0x07; // 发送心跳
	private static final int DN_CMD_RECORD_SEARCH = 0x08; // 搜索录像文件
	private static final int DN_CMD_REPLAY_START = 0x09; // 开始回放
	private static final int DN_CMD_CONTROL_MSG = 0x0b; 	// 其他控制指令
	private static final int DN_CMD_CHANNEL_CONTROL_MSG = 0x0c; 	// 有通道号的其他控制指令
	private static final int DN_CMD_CLOSE_AV = DN_CMD_BASE_PAIR | DN_CMD_OPEN_AV; // 关闭视频
	private static final int DN_CMD_CLOSE_TALK = DN_CMD_BASE_PAIR | DN_CMD_OPEN_TALK; // 关闭语音
	private static final int DN_CMD_REPLAY_STOP = DN_CMD_BASE_PAIR | DN_CMD_REPLAY_START; 	// 停止回放
	// 消息类型
	private static final int WHAT_ON_CFG = 0x65;
	private static final int WHAT_ON_MSG_CONNECT = 0xC9; // 连接结果通知
	private static final int WHAT_ON_MSG_ERR = 0xCA; // IOCTRL错误通知
	private static final int WHAT_ON_TALK_START = 0x12d; 	// 对讲启动
	private static final int WHAT_ON_TALK_STOP = 0x12e;	 	// 对讲关闭

	// 错误ID
	public static final int ERR_QF_EXCEED_MAX_SESSION = -7; // 客户端连接超出设备最大上限
	public static final int ERR_QF_ODM_DIFFERENT = -6; 	 	// odm不同
	public static final int ERR_QF_DEVICE_OFFLINE = -5; 	// 设备离线
	public static final int ERR_QF_USER_PASSWORD = -4; 		// 用户名或密码错误
	public static final int ERR_QF_NOT_FIND_DEV = -3; 		// UID验证出错
	public static final int ERR_QF_BASE = -2;
	public static final int ERR_QF_UNKNOW = -1; 			// 未知错误
	public static final int ERR_QF_NO_ERROR = 0;
	private static final int MSG_CMD_GK = 0x3f6;
	/**
	 * Stays null until an init call runs on the main thread; while it is null, sendMsgToHandler
	 * and sendErrToHandler drop every message.
	 */
	private static Handler mMsgHander = null; 	// 连接/错误回调Handler,需要在更新/刷新UI的线程调用过本类方法
	private static NetDevManager smNetDev = new NetDevManager();
	/**
	 * Compared with the odmID in each device's capacity reply; a mismatch stops the device from
	 * connecting again.
	 */
	private int odmFlag = 0; 	/** ODMID号 */
	/**
	 * Copied into the Param field of replay start and replay seek requests.
	 */
	private int replayMode = 1; 	/** 回放工作模式 (0 或 1) */

	/** 加载所有设备的列表 */
	private Map<String, DevNode> mMapDev = new HashMap<String, DevNode>();
	private ReentrantReadWriteLock mLocker = new ReentrantReadWriteLock(); 	// 资源锁
	/**
	 * The management thread waits on this monitor for up to 2000 ms, and pushCmd notifies it so a
	 * new command is handled without waiting out the full period.
	 */
	private Object mEvent = new Object(); 	// 事件同步对象
	private CBOnMessage onMessage; 			// 连接/错误回调
	private CBOnCfgMsg onCfgMsg; 			// 配置参数回调
	/**
	 * Started by the constructor; disconnectAll interrupts it and sets it to null, and
	 * reconnectAll starts a new one when it is null.
	 */
	private Thread mWorkThread; 			// 管理线程

	/** 单例模型启动管理器 */
	public static NetDevManager getInstance() {
		return smNetDev;
	}

	/**
	 * 加载管理器参数
	 * 
	 * @param nODM
	 *            ODM码, 用于校验登陆时信息是否有效
	 * @param replayMode
	 *            回放工作模式 (0 或 1, 其他值按 1 处理)
	 */
	public void initialize(int nODM, int replayMode) {
		// Creates the Handler only when called on the main thread; any replayMode other than 0 or
		// 1 is stored as 1, for example 5 becomes 1.
		initMsgHandler();
		odmFlag = nODM;
		if (replayMode == 0 || replayMode == 1)
			this.replayMode = replayMode;
		else
			this.replayMode = 1;
	}

	/** 设置<b> 配置参数回调 </b> 对象 </br> <b> 注:</b>需要在更新/刷新UI的线程调用该对象 */
	public void setConfigCB(CBOnCfgMsg cb) {
		// Called first so that a call made from the main thread also creates the Handler that will
		// deliver to this callback.
		initMsgHandler();
		onCfgMsg = cb;
	}

	/** 设置<b> 连接/错误回调 </b> 对象 </br> <b> 注:</b>需要在更新/刷新UI的线程调用该对象 */
	public void setMessageCB(CBOnMessage cb) {
		// Same as in setConfigCB: a main-thread call also creates the Handler if it does not exist
		// yet.
		initMsgHandler();
		onMessage = cb;
	}

	/**
	 * 添加设备到设备列表(自动更新已存在设备,无需先删除)
	 */
	public DevNode addDev(DevItem dev) {
		if (null == dev)
			return null;

		DevNode newDev = null;
		boolean needLogin = false;
		// The read lock covers only the lookup; it must be released before the write lock is
		// taken, because a ReentrantReadWriteLock cannot upgrade a read lock to a write lock.
		mLocker.readLock().lock();
		newDev = mMapDev.get(dev.getDevID());
		mLocker.readLock().unlock();
		if (newDev == null) {
			newDev = new DevNode(dev);
			mLocker.writeLock().lock();
			mMapDev.put(newDev.getDevID(), newDev);
			mLocker.writeLock().unlock();
			needLogin = true;
		} else {
			// Null credentials become empty strings so that equals can be called on them in the
			// comparison below.
			if (dev.getUser() == null)
				dev.setUser("");
			if (dev.getPass() == null)
				dev.setPass("");
			// Only a change of user or password forces a new login; the name and ID are refreshed
			// on the existing node without reconnecting.
			if (!(dev.getUser().equals(newDev.getUser()) && dev.getPass().equals(newDev.getPass()))) {
				needLogin = true;
			}
			newDev.setDevItem(dev);
		}
		// Clearing the last error lets needReconnect retry after an earlier password failure.
		// RELOGIN is the one command pushCmd accepts while offline. On an online node it closes
		// the session so that the new credentials are used. On an offline node it is dropped,
		// because devConnect clears the queue.
		if (needLogin) {
			newDev.setLastErrCode(ERR_QF_NO_ERROR);
			newDev.pushCmd(new DNCmd(DN_CMD_RELOGIN));
		}
		return newDev;
	}

	/** 更新设备信息到列表 */
	public void updateDev(DevItem newDev) {
		addDev(newDev);
	}

	/**
	 * 删除设备 (必须要求是线程结束,所以这里是长耗费时的操作)
	 */
	public <T> void delDev(T mDev) {
		DevNode overdueDev = null;
		// The entry is looked up under the read lock, which is released before the write lock is
		// taken to remove it.
		mLocker.readLock().lock();
		overdueDev = mMapDev.get(getDevID(mDev));
		if (overdueDev != null) {
			mLocker.readLock().unlock();
			mLocker.writeLock().lock();
			mMapDev.remove(overdueDev.getDevID());
			mLocker.writeLock().unlock();
			// Called after removal and outside any lock, because it blocks until the node's
			// session is closed. Once removed, the management thread no longer starts connects for
			// this node.
			overdueDev.stopMsgDeal();
		} else
			mLocker.readLock().unlock();
	}

	/** 判断设备是否可以工作 */
	public boolean devIsOk(String devID) {
		DevNode dn = null;
		mLocker.readLock().lock();
		dn = mMapDev.get(devID);
		mLocker.readLock().unlock();
		// Only the online flag is checked here; the ODM check in isReady is not applied.
		if (dn != null && dn.isOnline())
			return true;
		else
			return false;
	}

	/** 查询设备是否在管理列表中 */
	public <T> boolean devExist(T mDev) {
		boolean exist = false;
		mLocker.readLock().lock();
		exist = mMapDev.containsKey(getDevID(mDev));
		mLocker.readLock().unlock();
		return exist;
	}

	/** 获取指定设备 */
	public <T> DevNode getNode(T mDev) {
		DevNode dev = null;
		mLocker.readLock().lock();
		dev = mMapDev.get(getDevID(mDev));
		mLocker.readLock().unlock();
		return dev;
	}

	/** 获取所有设备 */
	public List<DevNode> getAllNode(List<DevItem> newList) {
		List<DevNode> devList = new ArrayList<DevNode>();

		// Each listed device is added or refreshed through addDev, which may queue a relogin.
		// Every ID in the registry that is absent from the list is then deleted; each deletion can
		// block until that session closes.
		if (newList != null) { 	// 合并数据
			Set<String> keepUid = new HashSet<String>();

			for (DevItem nd : newList) {
				DevNode node = addDev(nd);
				devList.add(node);
				keepUid.add(node.getDevID());
			}
			mLocker.readLock().lock();
			// The key set is copied under the read lock so that delDev can take the write lock
			// while the copy is iterated.
			Set<String> devKeySet = new HashSet<String>(mMapDev.keySet());
			mLocker.readLock().unlock();
			devKeySet.removeAll(keepUid); 	// 删除不在新列表中的设备
			if (!devKeySet.isEmpty()) {
				for (String delId : devKeySet) {
					delDev(delId);
				}
			}
		} else {
			// With a null list, the current nodes are returned unchanged.
			devList.addAll(mMapDev.values());
		}
		return devList;
	}

	/**
	 * 启动音视频
	 * 
	 * @param mDev
	 *            设备对象/设备id
	 * @param nChannel
	 *            摄像机通道号
	 * @param nStreamType
	 *            码流类型
	 * @param avCb
	 *            回调
	 * @param psCb
	 *            播放状态回调(可为空)
	 * 
	 * @return true 提交任务成功, false 提交任务失败
	 */
	public <T> boolean openAVStream(T mDev, int nChannel, int nStreamType, CBOnAVData avCb, CBPlayState psCb) {
		AVChannel c = null;
		// Fails for offline or unknown devices, and for channel numbers the device has not
		// reported: channels are created only when the capacity reply 2177 arrives.
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return false;
		c = findNode.getAVChannel(nChannel);
		if (c == null)
			return false;
		// The data callback takes effect at once; the play-state callback travels in the command
		// and is set on the channel only when doCmd executes it.
		c.onAVData = avCb;
		// param1 carries the stream type and param2 the play-state callback, which doCmd reads
		// back for OPEN_AV.
		return findNode.pushCmd(new DNCmd(DN_CMD_OPEN_AV, nChannel, nStreamType, psCb));
	}

	/** 关闭音视频 */
	public <T> void closeAVStream(T mDev, int nChannel) {
		AVChannel c = null;
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return;
		c = findNode.getAVChannel(nChannel);
		// The callbacks are cleared before the close is queued, so frames and end-of-stream
		// notices stop reaching the caller even while the video thread is still running.
		if (c != null) {
			c.onAVData = null;
			c.onPlayState = null;
		}
		findNode.pushCmd(new DNCmd(DN_CMD_CLOSE_AV, nChannel));
	}

	/** 开始对讲 */
	public <T> boolean startTalk(T mDev, int channel, CBOnTalk onTalk) {
		DevNode findNode = findOKDev(getDevID(mDev));
		// isSuppChat ignores the channel and reads the device-wide capacity; devType 3 always
		// counts as supported.
		if (findNode == null || !findNode.isSuppChat(channel))
			return false;
		// The talk callback is held per device, so a talk started on another channel replaces it.
		findNode.onTalk = onTalk;
		return findNode.pushCmd(new DNCmd(DN_CMD_OPEN_TALK, channel));
	}

	/** 停止对讲 */
	public <T> void stopTalk(T mDev, int channel) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return;
		// Executing CLOSE_TALK only clears the channel's isTalk flag; TalkRunnable sees the flag
		// and ends itself.
		findNode.pushCmd(new DNCmd(DN_CMD_CLOSE_TALK, channel));
	}

	/**
	 * 写设备配置
	 * 
	 * @param mDev
	 *            设备
	 * @param nCmd
	 *            设备配置命令类型
	 * @param Params
	 *            命令对应的内容
	 * @return true 启动命令成功, false 启动命令失败
	 * */
	public <T> boolean setConfig(T mDev, int nCmd, byte[] Params) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return false;
		// param1 is the caller's IO control code and param2 the body; doCmd sends them on the
		// device's main client handle. Replies with a code listed in MsgRunnable reach onCfgMsg.
		return findNode.pushCmd(new DNCmd(DN_CMD_CONFIG_SET, 0, nCmd, Params));
	}

	/**
	 * 读设备配置
	 * 
	 * @param mDev
	 *            设备
	 * @param nCmd
	 *            设备配置命令类型
	 * @param Params
	 *            命令对应的内容
	 * @return true 启动命令成功, false 启动命令失败
	 * */
	public <T> boolean getConfig(T mDev, int nCmd, byte[] Params) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return false;
		// Same path as setConfig; the reply arrives asynchronously through CBOnCfgMsg.
		return findNode.pushCmd(new DNCmd(DN_CMD_CONFIG_GET, 0, nCmd, Params));
	}

	/**
	 * 发送对讲声音数据
	 */
	public <T> void sendTalkData(T mDev, int channel, byte[] data) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return;
		// Sent on the caller's thread without queuing; nothing is sent unless TalkRunnable has
		// opened mTalkHandle.
		findNode.sendTalkData(channel, data);
	}

	/**
	 * 发送云台控制命令
	 * 
	 * @param cmd
	 *            命令码
	 * @param param1
	 *            转速或预置点号
	 * @param param2
	 *            仅用于日志
	 */
	public <T> void sendPTZCtrl(T mDev, int channel, int cmd, byte param1, int param2) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return;
		// Each accepted cmd value is turned into a control value in the request. For example, cmd
		// 1 becomes control 2 with param1 as speed, and cmd 33 or 35 puts param1 into point
		// instead. Any value outside 0–8, 12–17, 33 and 35 is logged and dropped.
		CppStruct.SMsgAVIoctrlPtzCmd st = new CppStruct.SMsgAVIoctrlPtzCmd();
		st.channel = (byte) channel;
		switch (cmd) {
			case 0:
				st.control = 0;
				st.speed = param1;
				break;
			case 1:
				st.control = 2;
				st.speed = param1;
				break;
			case 2:
				st.control = 7;
				st.speed = param1;
				break;
			case 3:
				st.control = 6;
				st.speed = param1;
				break;
			case 4:
				st.control = 8;
				st.speed = param1;
				break;
			case 5:
				st.control = 1;
				st.speed = param1;
				break;
			case 6:
				st.control = 5;
				st.speed = param1;
				break;
			case 7:
				st.control = 3;
				st.speed = param1;
				break;
			case 8:
				st.control = 4;
				st.speed = param1;
				break;
			case 12:
				st.control = 21;
				st.speed = param1;
				break;
			case 13:
				st.control = 22;
				st.speed = param1;
				break;
			case 14:
				st.control = 23;
				st.speed = param1;
				break;
			case 15:
				st.control = 24;
				st.speed = param1;
				break;
			case 16:
				st.control = 26;
				st.speed = param1;
				break;
			case 17:
				st.control = 25;
				st.speed = param1;
				break;
			case 33: 	// 预置点操作, param1 为点号
				st.control = 10;
				st.point = param1;
				break;
			case 35: 	// 预置点操作, param1 为点号
				st.control = 12;
				st.point = param1;
				break;
			default:
				eLog(TAG, 0, "sendPTZCtrl(cmd=%d, param1=%d, param2=%d)未处理", cmd, param1, param2);
				return;
		}

		// Queued with IO code 4097 and the serialized struct; doCmd sends it on the main client
		// handle.
		findNode.pushCmd(new DNCmd(DN_CMD_PTZ_CTRL, channel, 4097, CppStruct.toBuffer(st)));
	}

	/**
	 * 最大支持搜索1天的录像文件
	 * 
	 * @param mDev
	 *            设备
	 * @param channel
	 *            通道号
	 * @param day
	 *            搜索哪一天
	 * @param onCb
	 *            搜索回调
	 * @return 成功提交命令,返回true
	 */
	public <T> boolean searchRecordFile(T mDev, int channel, CppStruct.STimeDay day, final CBRemoteFileSearch onCb) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null) {
			Log.e(TAG, "searchRecordFile: 获取的Devnode为空!");
			return false;
		}
		// A channel that the capacity reply did not create cannot be searched.
		if (findNode.getAVChannel(channel) == null)
			return false;

		// One search callback per device: a new search replaces the callback of the previous one.
		findNode.onFileSearch = onCb;
		CppStruct.SMsgAVIoctrlListEventReq reqObj = new CppStruct.SMsgAVIoctrlListEventReq();
		reqObj.channel = channel;
		reqObj.event = 0;
		// The range covers one calendar day. Start takes only the year, month and day from the
		// argument, and the start time fields keep their constructed values. End is 23:59:59 on
		// the same day.
		reqObj.stStartTime.year = day.year;
		reqObj.stStartTime.month = day.month;
		reqObj.stStartTime.day = day.day;
		reqObj.stEndTime.year = day.year;
		reqObj.stEndTime.month = day.month;
		reqObj.stEndTime.day = day.day;
		reqObj.stEndTime.hour = 23;
		reqObj.stEndTime.minute = 59;
		reqObj.stEndTime.second = 59;
		iLog(TAG, "searchRecordFile(%s, channel:%d )", findNode.getDevID(), channel);
		// Sent with IO code 792; MsgRunnable parses the 793 replies and passes them to the
		// callback in batches until a reply carries endflag 1.
		return findNode.pushCmd(new DNCmd(DN_CMD_RECORD_SEARCH, channel, 792, CppStruct.toBuffer(reqObj)));

	}

	/** 停止搜索录像文件  */
	public <T> void searchRecordFileStop(T mDev) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return;
		// Only the callback is cleared; 793 replies that still arrive are parsed and dropped
		// because the callback is null.
		findNode.onFileSearch = null;
	}

	/**
	 * 开始回放启动
	 * 
	 * @param mDev
	 *            设备
	 * @param nChannel
	 *            播放的通道号
	 * @param stTimeDay
	 *            播放指定时间的文件
	 * @param onData
	 *            音/视频 回调
	 * @param onState
	 *            播放状态回调(区分错误类型) 可为空
	 * @return 成功提交命令返回回放句柄(Object类型)
	 */
	public <T> Object replayStart(T mDev, int nChannel, CppStruct.STimeDay stTimeDay, CBOnAVData onData, CBPlayState onState) {
		AVChannel c = null;
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null) {
			return null;
		}
		c = findNode.getAVChannel(nChannel);
		if (c == null)
			return null;
		c.onAVData = onData;
		c.replayState = onState; 	// set as onPlayState when the start command runs, as openAVStream's callback is

		CppStruct.SMsgAVIoctrlPlayRecord reqObj = new CppStruct.SMsgAVIoctrlPlayRecord();
		reqObj.channel = nChannel;
		// Command 16 asks the device to start playback. A 795 reply carrying command 16 and a
		// non-negative result starts VideoRunnable, using that result as the replay index.
		reqObj.command = 16;
		reqObj.stTimeDay = stTimeDay;
		reqObj.Param = replayMode; 		// 回放工作模式
		iLog(TAG, "replayStart(%s, channel:%d)", findNode.getDevID(), nChannel);
		findNode.replayChannel = new WeakReference<AVChannel>(c); 	// set before the command: its answer may come first
		if (!findNode.pushCmd(new DNCmd(DN_CMD_REPLAY_START, nChannel, 794, CppStruct.toBuffer(reqObj))))
			return null;
		// The handle is the same WeakReference stored on the node; replayStop, replayPause and
		// replaySeek cast it back and read the channel from it.
		return findNode.replayChannel;
	}

	/** 停止回放 */
	public void replayStop(Object replay) {
		if (replay == null)
			return;
		// The handle must be the object returned by replayStart; if the channel has already been
		// collected, nothing is done.
		AVChannel c = ((WeakReference<AVChannel>) replay).get();
		if (c == null || c.owner.replayChannel == null)
			return;
		c.owner.replayChannel = null; 	// 只要调用了停止就不会有回调信息通知过来了,提前置空
		iLog(TAG, "replayStop(%s, channel:%d)", c.owner.getDevID(), c.getChannelNo());
		// In doCmd, REPLAY_STOP clears onPlayState and waits through stopAVDataDeal for the replay
		// threads to end.
		c.owner.pushCmd(new DNCmd(DN_CMD_REPLAY_STOP, c.getChannelNo()));
	}

	/**
	 * 暂停回放
	 * 
	 * @param replay
	 *            回放句柄(启动回放返回的值)
	 * @param pause
	 *            true 暂停, false 启动
	 * @return true 操作成功, false 操作失败
	 */

	public boolean replayPause(Object replay, boolean pause) {
		if (replay == null)
			return false;
		AVChannel c = ((WeakReference<AVChannel>) replay).get();
		// A handle is refused once replayStop has cleared the device's replay reference.
		if (c == null || c.owner.replayChannel == null)
			return false;
		CppStruct.SMsgAVIoctrlPlayRecord reqObj = new CppStruct.SMsgAVIoctrlPlayRecord();
		reqObj.channel = c.getChannelNo();
		// Command 0 carries the pause state in Param.
		reqObj.command = 0;
		reqObj.Param = pause ? 1 : 0; 	// 1 暂停 0 启动
		// While this flag is set, VideoRunnable restarts its no-data timer instead of ending the
		// stream after 20 seconds.
		c.replayPause = pause; 	// 暂停标识
		iLog(TAG, "replayPause(%s, channel:%d)", c.owner.getDevID(), c.getChannelNo());
		return c.owner.pushCmd(new DNCmd(DN_CMD_CONTROL_MSG, c.getChannelNo(), 794, CppStruct.toBuffer(reqObj)));
	}

	/**
	 * 回放时定位至某一时间
	 * 
	 * @param replay
	 *            回放句柄(启动回放返回的值)
	 * @param timeday
	 *            定位的时间
	 * @param sec
	 *            定位值, 早于该值的帧被丢弃
	 * @return true 操作成功, false 操作失败
	 */

	public boolean replaySeek(Object replay, CppStruct.STimeDay timeday, long sec) {
		if (replay == null)
			return false;
		AVChannel c = ((WeakReference<AVChannel>) replay).get();
		if (c == null || c.owner.replayChannel == null)
			return false;
		CppStruct.SMsgAVIoctrlPlayRecord reqObj = new CppStruct.SMsgAVIoctrlPlayRecord();
		reqObj.channel = c.getChannelNo();
		// Command 6 moves playback to the given time, and the device's own playback then resumes.
		reqObj.command = 6;
		reqObj.stTimeDay = timeday;
		reqObj.Param = replayMode; 		// 回放工作模式
		c.replayPause = false; 	// 跳至那一秒有自动启动播放, 所以把标识恢复成播放
		iLog(TAG, "replaySeek(%s, channel:%d)", c.owner.getDevID(), c.getChannelNo());
		// Clears the SDK's local buffer and records sec before the request is queued, so
		// VideoRunnable drops frames older than sec; if no handle is open, nothing is recorded.
		c.cleanBuffer(sec); 	// 丢弃小于该时间的帧
		return c.owner.pushCmd(new DNCmd(DN_CMD_CONTROL_MSG, c.getChannelNo(), 794, CppStruct.toBuffer(reqObj)));
	}

	/**
	 * 调用后立刻重连设备
	 * 
	 * @param relogin
	 *            true 中断连接并重新登录, false 发送心跳
	 */
	public void reconnectAll(boolean relogin) {
		iLog(TAG, "reconnectAll: " + relogin);
		// Aborts IOTC connection attempts already in progress before nodes are told to log in
		// again.
		if (relogin)
			IOTCAPIs.IOTC_Connect_Stop();
		// The thread is null only after disconnectAll; restarting it is enough, because its
		// reconnect check then connects every node, so no commands are queued in this case.
		if (mWorkThread == null) {
			// 第一次启动线程
			mWorkThread = new Thread(new WorkRunnable(this), "mWorkThread");
			mWorkThread.setPriority(Thread.MAX_PRIORITY - 3); // 维护线程
			mWorkThread.start();
		} else {
			// pushCmd accepts RELOGIN for every node, but drops HEARTBEAT for offline nodes.
			mLocker.readLock().lock();
			Iterator<Map.Entry<String, DevNode>> it = mMapDev.entrySet().iterator();
			for (; it != null && it.hasNext();) {
				Map.Entry<String, DevNode> en = it.next();
				if (en == null)
					break;
				DevNode node = en.getValue();
				if (relogin) {
					node.pushCmd(new DNCmd(DN_CMD_RELOGIN));
					iLog(TAG, "reconnectAll() DN_CMD_RELOGIN, devID=%s", node.getDevID());
				} else {
					node.pushCmd(new DNCmd(DN_CMD_HARTBEAT));
					iLog(TAG, "reconnectAll() DN_CMD_HARTBEAT, devID=%s", node.getDevID());
				}
			}
			mLocker.readLock().unlock();
		}
	}

	/** 调用后断开所有连接 */
	public void disconnectAll() {
		iLog(TAG, "disconnectAll: ");
		if (mWorkThread != null) {
			mWorkThread.interrupt();
			mWorkThread = null;
		}
		IOTCAPIs.IOTC_Connect_Stop();
		// Every node is stopped on a separate thread, and the caller waits for it at most 3000 ms;
		// after that the call returns while the thread keeps closing sessions.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				Iterator<Map.Entry<String, DevNode>> it = mMapDev.entrySet().iterator();
				for (; it != null && it.hasNext();) {
					Map.Entry<String, DevNode> en = it.next();
					if (en == null)
						break;
					DevNode node = en.getValue();
					node.stopMsgDeal();
				}
			}
		});
		task.setPriority(Thread.MAX_PRIORITY); // 维护线程
		task.start();
		try {
			task.join(3000);
		} catch (InterruptedException e) {
			iLog(TAG, "disconnectAll() Exception, thread exit timeout");
		} // 堵塞指定时间	
	}

	/** 
	*  获取IOTC Session的状态信息
	*  @return 如果设备还存在, 返回Session状态信息
	*/
	public <T> St_SInfoEx getSessionInfo(T mDev) {
		DevNode findNode = findOKDev(getDevID(mDev));
		if (findNode == null)
			return null;
		// Returns null when the node has no session or the SDK check fails.
		return findNode.getSessionInfo();
	}

	// 构造方法
	private NetDevManager() {
		// The SDK is initialised before the management thread starts. The Handler is created here
		// only if the first getInstance call runs on the main thread; otherwise a later setter or
		// initialize call on that thread creates it.
		sdkInit();
		initMsgHandler();
		mWorkThread = new Thread(new WorkRunnable(this), "mWorkThread");
		mWorkThread.setPriority(Thread.MAX_PRIORITY - 3); // 维护线程
		mWorkThread.start();
	}

	/** 初始化SDK */
	private void sdkInit() {
		// Timeouts are set before IOTC_Initialize2; a failed initialisation is only logged, and
		// startup continues.
		IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(3);
		int status = IOTCAPIs.IOTC_Initialize2(0);
		if (sdkError(status)) {
			eLog(TAG, status, "IOTC_Initialize2()");
		}
		AVAPIs.avInitialize(100);
		IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(5000);
		// LAN timeout = TUTK_CONNECT_TIMEOUT × 1000 / 4 = 10 × 1000 / 4 = 2500.
		IOTCAPIs.IOTC_Setup_LANConnection_Timeout((DevNode.TUTK_CONNECT_TIMEOUT * 1000) / 4);
	}

	@Override
	public void finalize() {
		// Empties the registry and stops the management thread before the AV and IOTC layers are
		// deinitialised.
		mLocker.writeLock().lock();
		mMapDev.clear();
		mLocker.writeLock().unlock();
		if (mWorkThread != null) {
			mWorkThread.interrupt();
			mWorkThread = null;
		}
		AVAPIs.avDeInitialize();
		IOTCAPIs.IOTC_DeInitialize();
	}

	/** 唤醒的精度不好,只能适应精度低的场合 */
	public static boolean msSleep(int ms) {
		// Returns false when interrupted, and the video and audio loops leave on false. Catching
		// InterruptedException clears the thread's interrupt flag.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**从设备对象/ID中获取ID */
	private <T> String getDevID(T mDev) {
		String ID = "";

		if (mDev == null)
			return "";

		// The exact class is compared, so a DevNode needs its own branch even though it extends
		// DevItem. Any other type yields "", which matches no registry entry.
		if (mDev.getClass().equals(String.class)) {
			ID = (String) mDev;
		} else if (mDev.getClass().equals(DevItem.class)) {
			ID = ((DevItem) mDev).getDevID();
		} else if (mDev.getClass().equals(DevNode.class)) {
			ID = ((DevNode) mDev).getDevID();
		}
		return ID;
	}

	/** 把所有发送给handle的消息都转到指定线程 */
	private void initMsgHandler() {
		if (mMsgHander != null)
			return;
		// From any thread other than the main thread, no Handler is created; the next call from
		// the main thread can create it.
		if (Looper.getMainLooper() != Looper.myLooper())
			return; // 必须使用UI线程的Looper来初始化
		// The no-argument Handler constructor binds to the current thread's looper, which this
		// check guarantees is the main looper, so the callbacks below run on the main thread.
		mMsgHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message carries an Intent holding devID; messages for devices no longer in
				// the registry are logged and dropped.
				Intent intent = (Intent) msg.obj;
				if (null == intent) {
					eLog(TAG, 0, "handleMessage: 消息来源错误,消息码[%d]", msg.what);
					return;
				}
				String DevID = intent.getStringExtra("devID");
				DevNode node = null;
				mLocker.readLock().lock();
				node = mMapDev.get(DevID);
				mLocker.readLock().unlock();
				if (node == null) {
					eLog(TAG, 0, "handleMessage: 设备ID不存在[%s]", DevID);
					return;
				}
				switch (msg.what) {
					case WHAT_ON_CFG:
						if (onCfgMsg != null) {
							onCfgMsg.onCfgMsg(node.getDevID(), intent.getIntExtra("msgType", 0), intent.getByteArrayExtra("body"));
						}
						break;
					case WHAT_ON_TALK_START:
						if (node.onTalk != null)
							node.onTalk.onTalkStart(true);
						break;
					case WHAT_ON_TALK_STOP:
						if (node.onTalk != null)
							node.onTalk.onTalkStop();
						break;
					case WHAT_ON_MSG_CONNECT:
						if (onMessage != null)
							onMessage.onConnect(node.getDevID(), intent.getBooleanExtra("succ", false));
						break;
					case WHAT_ON_MSG_ERR:
						if (onMessage != null) {
							onMessage.onError(node.getDevID(), intent.getStringExtra("from"), msg.arg1);
						}
						break;
				}
			}
		};
	}

	private static void sendMsgToHandler(int msgCode, String DevID, Intent intent) {
		if (mMsgHander == null) {
			return;
		}
		Message m = Message.obtain();
		// The device ID is written into the Intent so that the Handler can look the node up; the
		// method is static so that the runnables can post through it.
		intent.putExtra("devID", DevID);
		m.what = msgCode;
		m.obj = intent;
		mMsgHander.sendMessage(m);
	}

	/**获取调用本方法的函数名*/
	private static final String getFuncName() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Starting from index 2, frames whose method name contains getFuncName are skipped, and
		// the first remaining name is returned; it becomes the "from" text of error messages.
		for (int i = 2; i < stack.length; ++i) {
			if (!stack[i].getMethodName().contains("getFuncName")) {
				return stack[i].getMethodName();
			}
		}
		return "";
	}

	/**
	 * 向Handler发送消息,错误代码需要转义后才能发送
	 * 
	 * @param node
	 *            设备节点
	 * @param from
	 *            错误发生地
	 * @param errCode
	 *            错误代码
	 */
	private void sendErrToHandler(DevNode node, String from, int errCode) {
		if (mMsgHander == null)
			return;
		// Raw SDK codes are mapped to public IDs, for example -48 becomes
		// ERR_QF_EXCEED_MAX_SESSION (-7). Any code not listed is logged and reported as
		// ERR_QF_DEVICE_OFFLINE.
		switch (errCode) {
			case -10:
				errCode = ERR_QF_NOT_FIND_DEV;
				break;
			case -48:
				errCode = ERR_QF_EXCEED_MAX_SESSION;
				break;
			case -90:
				errCode = ERR_QF_DEVICE_OFFLINE;
				break;
			case -20009:
				errCode = ERR_QF_USER_PASSWORD;
				break;
			default:
				eLog(TAG, 0, "sendErrToHandler(), 未转义的错误码[%d], devid[%s]", errCode, node.getDevID());
				errCode = ERR_QF_DEVICE_OFFLINE;
				break;
		}
		// An error equal to the node's last error is not sent again. For example, two failed
		// connects that both return -90 produce only one onError(-5). setOnline and addDev reset
		// the stored error.
		if (errCode != ERR_QF_UNKNOW) {
			if (errCode == node.getLastErrCode())
				return;
			node.setLastErrCode(errCode);
		}

		Intent intent = new Intent();
		Message m = Message.obtain();
		intent.putExtra("devID", node.getDevID());
		intent.putExtra("from", from);
		// The mapped ID travels in arg1 and the origin in the Intent's "from" extra.
		m.arg1 = errCode;
		m.what = WHAT_ON_MSG_ERR;
		m.obj = intent;
		mMsgHander.sendMessage(m);
	}

	private DevNode findOKDev(String DevID) {
		// Used by every public command method, so commands are refused for unknown or offline
		// devices.
		DevNode node = mMapDev.get(DevID);
		if (node != null && node.isOnline())
			return node;
		return null;
	}

	/** 错误信息标准格式化打印 */
	private static void eLog(String TAG, int errCode, String format, Object... args) {
		Log.w(TAG, "eLog: errCode[" + errCode + "], " + String.format(format, args));
	}

	/** 信息标准格式化打印 */
	private static void iLog(String TAG, String format, Object... args) {
		Log.i(TAG, "iLog: " + String.format(format, args));
	}

	/** SDK错误检查 */
	private static boolean sdkError(int errCode) {
		return errCode < 0;
	}

	public static final long toUnsignedInt(final int n) {
		// Reads the int as unsigned, for example -1 becomes 4294967295.
		return n & 0xFFFFFFFFl;
	}

	/** 管理线程(协助分派任务与超时时发送心跳) */
	private class WorkRunnable implements Runnable {
		private NetDevManager mManager;

		public WorkRunnable(NetDevManager manager) {
			mManager = manager;
		}

		@Override
		public void run() {
			// A cached pool: each MsgRunnable occupies a thread for its whole connection, so the
			// pool grows with the number of connected devices.
			ExecutorService fixedThreadPool = Executors.newCachedThreadPool();
			boolean doWhile = true;
			for (; doWhile;) {
				Iterator<Map.Entry<String, DevNode>> it = null;
				// The registry is iterated under the read lock, so addDev and delDev wait for
				// their write lock until the pass ends.
				mManager.mLocker.readLock().lock();
				it = mManager.mMapDev.entrySet().iterator();
				for (; it != null && it.hasNext();) {
					if (Thread.currentThread().isInterrupted()) {
						doWhile = false;
						break;
					}
					Map.Entry<String, DevNode> en = it.next();
					if (en == null)
						break;
					DevNode node = en.getValue();
					// A node is either reconnected or, when connected, checked for a heartbeat and
					// for pending commands. A second CmdRunnable is not started while isWorking is
					// set.
					if (node.needReconnect())
						fixedThreadPool.execute(new DevNode.MsgRunnable(node)); 	// 执行连接+消息处理
					else {
						if (node.needSendHeart())
							node.pushCmd(new DNCmd(DN_CMD_HARTBEAT)); 	// 发送心跳
						if (!node.isWorking() && node.needDoCmd())
							fixedThreadPool.execute(new CmdRunnable(node)); 	// 执行命令
					}
				}
				mManager.mLocker.readLock().unlock();
				try {
					// 线程同步
					synchronized (mEvent) {
						mEvent.wait(2000);
					}
				} catch (InterruptedException e) {
					// An interrupt during the wait, or during the iteration, ends the loop;
					// shutdown lets tasks already running finish.
					break;
				}
			}
			fixedThreadPool.shutdown();
			iLog(TAG, "WorkRunnable() exit");
		}

		/** 命令处理线程 */
		private class CmdRunnable implements Runnable {
			private DevNode mDevNode;

			CmdRunnable(DevNode node) {
				mDevNode = node;
				// The busy flag is set on the management thread before the task is submitted, so
				// the next pass sees the node as busy even if the task has not started yet.
				mDevNode.setWorking(true);
			}

			@Override
			public void run() {
				Thread.currentThread().setName(String.format("CmdRunnable(id = %s)", mDevNode.getDevID()));

				// Drains the queue until it is empty, the node goes offline or the thread is
				// interrupted; doCmd runs each command on this pool thread.
				for (; mDevNode.needDoCmd() && !Thread.currentThread().isInterrupted();) {
					mDevNode.doCmd(); 	// 执行命令
				}
				mDevNode.setWorking(false);
			}
		}
	}

	/** 维护设备数据命令 */
	public static class DNCmd {
		public int cmdCode;
		public int channelNo; 	/** 通道号 */
		/**
		 * Meaning depends on cmdCode: for OPEN_AV, param1 is the stream type and param2 the
		 * play-state callback; for IO control commands, param1 is the Integer IO code and param2
		 * the byte[] body.
		 */
		public Object param1; 	/** 通用参数1 */
		public Object param2; 	/** 通用参数2 */

		public DNCmd(int cmd) {
			cmdCode = cmd;
			channelNo = 0;
			param1 = null;
			param2 = null;
		}

		public DNCmd(int cmd, int channelIndex) {
			cmdCode = cmd;
			channelNo = channelIndex;
			param1 = null;
			param2 = null;
		}

		public DNCmd(int cmd, int channelIndex, Object param1) {
			cmdCode = cmd;
			channelNo = channelIndex;
			this.param1 = param1;
			param2 = null;
		}

		public DNCmd(int cmd, int channelIndex, Object param1, Object param2) {
			cmdCode = cmd;
			channelNo = channelIndex;
			this.param1 = param1;
			this.param2 = param2;
		}
	}

	/**
	 * Per-channel state shared between the command thread and the video, audio, replay-message and
	 * talk threads. avHandle and avDataThreadWork are their stop and finish signals, and owner
	 * gives access to the device's session, port pool and capacity reply.
	 */
	public static class AVChannel {
		public CBOnAVData onAVData = null; /** 音视频数据回调 */
		public CBPlayState onPlayState; 	/** 播放状态回调 */
		private CBPlayState replayState; 	/** 回放的播放状态回调, 启动命令执行时生效 */
		private int channelNo; 	/** 通道号 (UI序号) */
		private int streamType; 	/** 码流类型 (当前通道的码流) */
		/**
		 * The handle is one of the owner's ports for live video, or a replay client handle from
		 * avClientStart2; -1 means no video thread owns the channel, and stopAVDataDeal waits for
		 * that value.
		 */
		private int avHandle; 	/** 音视频通道 (已分配) */
		private boolean isTalk; 				/** 是否处在对讲中 */
		/**
		 * Set by VideoRunnable at start; clearing it ends the video, audio, replay-message and
		 * talk loops of this channel.
		 */
		private boolean avDataThreadWork; 		/** 音视频线程工作标识 */
		/**
		 * When it is greater than 0, replay frames are filtered until one reaches this time; the
		 * value is then reset to 0.
		 */
		private long seekReplayTime; 	/** 定位值 */
		private boolean replayPause; 			/** 播放暂停标识 */
		private DevNode owner;

		public AVChannel(DevNode node, int channelNo) {
			this.channelNo = channelNo;
			avHandle = -1;
			owner = node;
			streamType = 0;
			isTalk = false;
			avDataThreadWork = false;
		}

		public int getChannelNo() {
			return channelNo;
		}

		/**
		 * Reads the owner's capacity reply without the devType 3 override that DevNode applies;
		 * channels are created only after that reply is stored.
		 */
		public boolean isSuppAudio() {
			return owner.mCapacityResp.suportAudioIn != 0;
		}

		public boolean isSuppChat() {
			return owner.mCapacityResp.suportAudioOut != 0;
		}

		public boolean isSuppPTZ() {
			return owner.mCapacityResp.suportPTZ != 0;
		}

		public boolean isPanorama() {
			return owner.mCapacityResp.devType == 2;
		}

		public int panoramaMode() {
			return owner.mCapacityResp.panoramaMode;
		}

		public void cleanBuffer(long newReplayTime) {
			// Only with an open handle; without one the seek time is not recorded either.
			if (avHandle != -1) {
				AVAPIs.avClientCleanLocalBuf(avHandle);
				seekReplayTime = newReplayTime;
			}
		}

		private boolean sendCtrlMsg(int msgCode, byte[] msgBody) {
			// Without a handle, the message is not sent. A channel using port 0 shares the main
			// client handle and goes through sendIOMsg. For example, on a single-channel device
			// getMaxPortValue is 1, so every channel message takes that route.
			if (avHandle == -1)
				return false;
			if (avHandle == owner.mClientHandle)
				return owner.sendIOMsg(msgCode, msgBody);

			if (msgBody == null)
				msgBody = new byte[0];
			iLog(TAG, "sendCtrlMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, ch=%d, length=%d)", owner.getDevID(), avHandle, msgCode,
				this.getChannelNo(), msgBody.length);
			int ret = AVAPIs.avSendIOCtrl(avHandle, msgCode, msgBody, msgBody.length);

			if (NetDevManager.getInstance().sdkError(ret)) {
				eLog(TAG, ret, "sendCtrlMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, ch=%d, length=%d)", owner.getDevID(), avHandle, msgCode,
					this.getChannelNo(), msgBody.length);
				return false;
			}
			return true;
		}

		/**
		 * 启动音视频处理线程
		 * 
		 * @param nStreamType
		 *            码流类型
		 */
		public boolean startAVDataDeal(int nStreamType) {
			// Blocks until any running video thread on this channel has released its handle before
			// a new one is taken.
			stopAVDataDeal();
			// Returns -1 when every started port is busy.
			avHandle = owner.getFreePort();
			if (avHandle == -1)
				return false;
			iLog(TAG, "startAVDataDeal()  [%s], sid[%d], ch:%d, ioport:%d", owner.getDevID(), owner.mSessionID, this.getChannelNo(), avHandle);

			this.streamType = nStreamType;
			CppStruct.SMsgAVIoctrlAVStream avStream = new CppStruct.SMsgAVIoctrlAVStream();
			avStream.channel = this.getChannelNo();
			avStream.streamNo = (byte) streamType;
			avStream.sendAudio = (byte) (isSuppAudio() ? 1 : 0);

			// Sends message 511 with the stream request. On failure the port is returned to the
			// pool and the channel is reset, so a later open can start cleanly.
			if (!sendCtrlMsg(511, CppStruct.toBuffer(avStream))) {
				if (avHandle != -1)
					owner.recyclePort(avHandle);
				avHandle = -1;
				if (isTalk)
					isTalk = false;
				return false;
			}

			CppStruct.SMsgAVIoctrlSetStreamCtrlReq streamCtrl = new CppStruct.SMsgAVIoctrlSetStreamCtrlReq();
			streamCtrl.channel = this.getChannelNo();
			streamCtrl.streamNo = (byte) streamType;
			// Stream type 1 requests quality 2; any other type requests quality 1.
			streamCtrl.quality = (byte) ((streamType == 1) ? 2 : 1);
			// Queued rather than sent directly, so the command loop sends it later with code 800
			// on the main handle. VideoRunnable is then started with -1, which marks live video.
			owner.pushCmd(new DNCmd(DN_CMD_CONTROL_MSG, this.getChannelNo(), 800, CppStruct.toBuffer(streamCtrl)));

			(new Thread(new VideoRunnable(this, -1), String.format("VideoRunnable(id=%s, ch=%d)", owner.getDevID(), this.getChannelNo()))).start();
			return true;
		}

		/** 停止音视频处理线程 */
		public void stopAVDataDeal() {
			// Busy-waits in 50 ms steps after clearing the work flag. Only the video thread's exit
			// path sets avHandle back to -1, so the wait ends once that thread ends, and returns
			// at once if no handle is open.
			for (; avHandle != -1;) {
				if (avDataThreadWork) {
					avDataThreadWork = false;
				}
				msSleep(50);
			} 	// 等待直至音视频线程结束
		}

		/** 接收回放消息线程 */
		public static class ReplayMsgRunnable implements Runnable {
			static final int MSG_BUF_SIZE = 2 * 1024; 	// 数据缓冲区基础大小
			private AVChannel avChannel;

			public ReplayMsgRunnable(AVChannel avChannel) {
				this.avChannel = avChannel;
			}

			/**
			 * Reads IO control messages on the replay handle while the channel is working.
			 * Timeouts and other negative results loop again; -20010, -20015 and -20016 end it.
			 * Only a 795 reply with command 7 is acted on: onPlayState receives error type 1 once,
			 * and the loop ends.
			 */
			@Override
			public void run() 
			{
				int[] ioCtrlType = new int[1];
				byte[] msgBody = new byte[MSG_BUF_SIZE]; 	// 数据缓冲区(控制信息)

				boolean doWhile = true;
				int ret;
				for (; doWhile && !Thread.currentThread().isInterrupted() && avChannel.avDataThreadWork;) {
					ret = AVAPIs.avRecvIOCtrl(avChannel.avHandle, ioCtrlType, msgBody, MSG_BUF_SIZE, DevNode.TUTK_RECV_TIMEOUT);
					if (ret < 0)
					{
						switch (ret) {
							case -20010:
							case -20015:
							case -20016:
								eLog(TAG, ret, "ReplayMsgRunnable() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								break;
							default:
								continue;
						}
					} else
					{
						if (ioCtrlType[0] != 795) {
							iLog(TAG, "ReplayMsgRunnable.avRecvIOCtrl(unknow msgcode=%d) = %d, devID=%s, ch=%d", ioCtrlType[0], ret, avChannel.owner.getDevID(),
								avChannel.getChannelNo());
							continue;
						}
						// 录像控制消息(播放控制)
						CppStruct.SMsgAVIoctrlPlayRecordResp reObj = CppStruct.fromBuffer(msgBody, CppStruct.SMsgAVIoctrlPlayRecordResp.class);
						if (reObj == null) {
							Log.e(TAG, "run: resp is empty");
							continue;
						}
						if (reObj.command != 7) {
							iLog(TAG, "AVIOCTRL_RECORD_PLAY_START devid=%s, ch=%d, unknow msgcode: %d ", avChannel.owner.getDevID(), avChannel.getChannelNo(),
								reObj.command);
							continue;
						}
						if (avChannel.onPlayState != null) {
							avChannel.onPlayState.onError(1);
							avChannel.onPlayState = null; 	// 只需要调用一次
						}
					}
					// Reached only after a fatal error or a handled command-7 reply; the break in
					// the switch leaves just the switch.
					doWhile = false;
				}
				// Clearing the shared flag also stops the video and audio threads of this channel.
				avChannel.avDataThreadWork = false; 	// 标识回放结束
				iLog(TAG, "ReplayMsgRunnable() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
			}
		}

		/** 语音对讲线程 */
		private static class TalkRunnable implements Runnable {
			static final int MSG_BUF_SIZE = 2 * 1024; 	// 数据缓冲区基础大小
			private AVChannel avChannel;

			public TalkRunnable(AVChannel c) {
				avChannel = c;
			}

			@Override
			public void run() 
			{
				// The order is: post TALK_START, reserve a free IOTC channel on the session, send
				// 848 with the request to the device, then start an AV server on that IOTC channel
				// to carry the outgoing audio.
				int[] ioCtrlType = new int[1];
				byte[] ioCtrlBuf = new byte[MSG_BUF_SIZE];
				Intent intent = new Intent();
				CppStruct.SMsgAVIoctrlSpeakerReq speakerReq = new CppStruct.SMsgAVIoctrlSpeakerReq();
				sendMsgToHandler(WHAT_ON_TALK_START, avChannel.owner.getDevID(), intent);

				speakerReq.channel = IOTCAPIs.IOTC_Session_Get_Free_Channel(avChannel.owner.mSessionID);
				speakerReq.avChannel = (short) avChannel.channelNo;
				avChannel.sendCtrlMsg(848, CppStruct.toBuffer(speakerReq));
				// While set, AudioRunnable drops received audio and stopTalk has a flag to clear.
				avChannel.isTalk = true;

				int ret;
				boolean fTalk = true;
				int[] pnResend = new int[1];
				ret = AVAPIs.avServStart3(avChannel.owner.mSessionID, "", "", 10, 0, speakerReq.channel, pnResend);
				// When the AV server fails to start, talk is marked off and 849 is sent with the
				// same request; TALK_STOP is still posted below.
				if (sdkError(ret)) {
					eLog(TAG, ret, "avServStart3() error, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
					avChannel.isTalk = false;
					avChannel.sendCtrlMsg(849, CppStruct.toBuffer(speakerReq));
				} else
				{
					// Storing the handle lets sendTalkData start sending audio.
					avChannel.owner.mTalkHandle = ret;
					// Runs only while the channel's video thread keeps avDataThreadWork set;
					// stopTalk clears isTalk, and the end of live video also clears it.
					for (; fTalk && !Thread.currentThread().isInterrupted() && avChannel.avDataThreadWork && avChannel.isTalk;)
					{
						ret = AVAPIs.avRecvIOCtrl(avChannel.owner.mTalkHandle, ioCtrlType, ioCtrlBuf, MSG_BUF_SIZE, DevNode.TUTK_RECV_TIMEOUT);
						if (ret < 0)
						{
							switch (ret) {
								case -20010:
								case -20015:
								case -20016:
									eLog(TAG, ret, "TalkRunnable() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
									fTalk = false;
									break;
								default:
									continue;
							}
						} else {
							iLog(TAG, "avRecvIOCtrl(unknow msgcode=%d) = %d, devID=%s, ch=%d", ioCtrlType[0], ret, avChannel.owner.getDevID(), avChannel.getChannelNo());
						}
					}

					avChannel.isTalk = false;
					// 849 is sent only when the loop ended without a fatal connection error.
					if (fTalk) {
						avChannel.sendCtrlMsg(849, CppStruct.toBuffer(speakerReq));
					}
					if (avChannel.owner.mTalkHandle != -1) {
						AVAPIs.avServStop(avChannel.owner.mTalkHandle);
						avChannel.owner.mTalkHandle = -1;
					}
				}

				// TALK_STOP is posted on every path, including a failed server start.
				intent = new Intent();
				sendMsgToHandler(WHAT_ON_TALK_STOP, avChannel.owner.getDevID(), intent);
				iLog(TAG, "TalkRunnable() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
			}
		}

		/** 视频数据处理线程 */
		private static class VideoRunnable implements Runnable {
			static final int AV_BUF_SIZE = 1024 * 1024; // 帧数据缓冲区大小
			static final int FRAME_INFO_SIZE = 24; 	// 帧对应的信息大小
			private AVChannel avChannel;
			private int replayHandle; 	// 回放句柄(回放时存在)

			/**
			 * A value of -1 means live video; otherwise it is the replay index from the 795 reply,
			 * opened as a separate AV client.
			 */
			public VideoRunnable(AVChannel c, int replayAvHandle) {
				avChannel = c;
				replayHandle = replayAvHandle; 	// -1 为直播, 否则为回放的通道
			}

			@Override
			public void run() 
			{
				byte[] info = new byte[FRAME_INFO_SIZE]; 		// AVFRAMEINFO信息
				byte[] frameBuf = new byte[AV_BUF_SIZE]; 		// 帧数据缓冲区(1M)
				int[] actualFrameSize = new int[1]; 			// 帧数据真实大小
				int[] outFrameSize = new int[1]; 				// 帧数据预期大小
				int[] actualFrameInfoSize = new int[1]; 		// 帧信息真实大小
				int[] frameIdx = new int[1]; 					// 帧索引值
				CppStruct.SMsgAVIoctrlAVStream stream = new CppStruct.SMsgAVIoctrlAVStream(); 		// 音视频流通知数据结构
				short lastVieoCodec = 0;
				int lastUtcTime = 0; 		// 上一帧的UTC时间
				// True while frames are dropped until the next key frame (flags 1); it is set
				// again after a codec change or a seek.
				boolean output = true; 		// 等待关键帧
				long lastCheckTime = System.currentTimeMillis(); 	//最后接收到数据的时间戳

				boolean liveStream = (-1 == replayHandle);
				if (liveStream) 		/** 播放直播视频 */
				{	
					// The stream request is rebuilt here so that the same channel and stream can
					// be named in the 767 stop message.
					stream.channel = avChannel.getChannelNo();
					stream.streamNo = (byte) avChannel.streamType;
					stream.sendAudio = (byte) (avChannel.isSuppAudio() ? 1 : 0);
				}
				else 	/** 播放录像视频 */
				{ 							
					// Replay opens its own AV client on the session, using the device credentials
					// and the replay index. On failure, the error goes to sendErrToHandler and
					// onPlayState.onError(0), and the thread returns with avHandle untouched.
					int[] pnServType = new int[1];
					int[] pnResend = {1};
					int avHandle = AVAPIs.avClientStart2(avChannel.owner.mSessionID, avChannel.owner.getUser(), avChannel.owner.getPass(), 10,
						pnServType, replayHandle, pnResend);
					if (sdkError(avHandle)) {
						avChannel.owner.mManager.sendErrToHandler(avChannel.owner, getFuncName(), avHandle);
						eLog(TAG, avHandle, "avClientStart2: [%s], sid[%d],  user[%s], replay avindex:%d",
							avChannel.owner.getDevID(), avChannel.owner.mSessionID, avChannel.owner.getUser(), replayHandle);

						if (avChannel.onPlayState != null) 		/** 通知连接错误 */
							avChannel.onPlayState.onError(0);
						return;
					}
					else {
						avChannel.avHandle = avHandle; 	// 通道工作句柄
						avChannel.replayPause = false; 	// 正在播放
						avChannel.seekReplayTime = 0;
						avChannel.avDataThreadWork = true; 	// set before ReplayMsgRunnable starts: it ends at once while false
						(new Thread(new ReplayMsgRunnable(avChannel), String.format("ReplayMsgRunnable(id=%s, ch=%d)", avChannel.owner.getDevID(), avChannel.getChannelNo())))
							.start();
					}
				}
				// Set before the audio thread starts, because AudioRunnable ends at once while the
				// flag is false.
				avChannel.avDataThreadWork = true; 	// 标识播放开始
				(new Thread(new AudioRunnable(avChannel, liveStream ), String.format("AudioRunnable(id=%s, ch=%d)", avChannel.owner.getDevID(), avChannel.getChannelNo())))
					.start(); // 启动音频线程

				// 帧数据
				boolean doWhile = true; 	// 为false时表示连接异常断开
				for (; doWhile && !Thread.currentThread().isInterrupted() && avChannel.avDataThreadWork;)
				{
					int res = AVAPIs.avRecvFrameData2(avChannel.avHandle, frameBuf, AV_BUF_SIZE, actualFrameSize, outFrameSize, info,
						FRAME_INFO_SIZE, actualFrameInfoSize, frameIdx);

					if (res >= 0) {
						lastCheckTime = System.currentTimeMillis();
						// Any frame clears the heartbeat counter, so a device that is streaming is
						// not logged in again.
						avChannel.owner.resetHeart(); 	// 重置心跳
						CppStruct.FrameInfo finfo = CppStruct.fromBuffer(info, CppStruct.FrameInfo.class);
						if (finfo.cam_index != avChannel.getChannelNo()) { 	// 这帧的SDK通道号与音视频所用通道号不同,舍弃
							continue;
						}

						// Without a data callback, frames are received and discarded, but they
						// still keep the heartbeat alive.
						if (avChannel.onAVData != null)
						{
							if (!liveStream && avChannel.seekReplayTime > 0) 		// 定位后丢弃定位前的帧
							{
								// A frame is dropped while its UTC time is within 29 s of the last
								// kept frame, or earlier than the seek target. Example: target
								// 1000, last kept 980. Frame 1005 is dropped (25 < 30), and since
								// lastUtcTime is not updated, frame 1015 passes (35 ≥ 30, ≥ 1000).
								if (Math.abs(finfo.utctime - lastUtcTime) < 30 || finfo.utctime < avChannel.seekReplayTime)
									continue;
								avChannel.seekReplayTime = 0;
								output = true;
							}
							lastUtcTime = finfo.utctime;

							// Codec 78 announces H264 and codec 80 H265; any other new codec sends
							// no header but still waits for a key frame.
							if (lastVieoCodec != finfo.codec_id) { 	//当前帧数据与之前不同
								lastVieoCodec = finfo.codec_id;
								if (lastVieoCodec == 78)
									avChannel.onAVData.onHeadFrame(AVPlaySDK.QF_CODEC_H264_HI, 0, 0, 0, 0); 	// 通知后续解码帧格式
								else if (lastVieoCodec == 80)
									avChannel.onAVData.onHeadFrame(AVPlaySDK.QF_CODEC_H265, 0, 0, 0, 0);
								output = true;
							}

							if (output) {
								if (finfo.flags != 1) { 		// 当前并不是关键帧
									iLog(TAG, "VideoRunnable().avRecvFrameData2() = %d, devID=%s, ch=%d, org size=%d, not IPC_FRAME_FLAG_IFRAME", res,
										avChannel.owner.getDevID(), avChannel.getChannelNo(), actualFrameSize[0]);
									continue;
								}
								output = false;
							}

							// Live video passes the 32-bit timestamp as unsigned. Replay puts
							// utctime in the high 32 bits, for example utctime 1 and timestamp 5
							// give 4294967301.
							long lastTimeStamp = NetDevManager.toUnsignedInt(finfo.timestamp);
							if (!liveStream) 	// 回放时高32位为UTC时间
								lastTimeStamp = NetDevManager.toUnsignedInt(finfo.utctime) << 32 | NetDevManager.toUnsignedInt(finfo.timestamp);

							// Type 0 marks video, and flag 1 marks a key frame.
							if (avChannel.onAVData != null)
								avChannel.onAVData.onFrameData(frameBuf, res, 0, (finfo.flags == 1) ? 1 : 0, lastTimeStamp);
						}
					}
					else if (res == -20012) 		/** 暂无数据 */
					{
						// With no data for 20000 ms the stream ends, unless replay is paused, in
						// which case the timer just restarts. Otherwise the loop polls every 5 ms,
						// and an interrupted sleep ends it.
						if (System.currentTimeMillis() - lastCheckTime > DevNode.TUTK_RECV_VIDEO_TIMEOUT) 	/** 无数据超时 */
						{
							if (avChannel.replayPause) 	/**  当处在暂停播放时，不提示异常  */
							{
								lastCheckTime = System.currentTimeMillis(); 	/**  更新时间  */
								continue;
							}
							eLog(TAG, 0, "VideoRunnable().avRecvFrameData2(), devID=%s, ch=%d, 超时没数据",
								avChannel.owner.getDevID(), avChannel.getChannelNo());
							break;
						} else {
							if (!msSleep(5))
								break;
						}
					}
					else 	/** 其他错误 */
					{
						// -20010, -20015 and -20016 mark an abnormal end, which skips the stop
						// messages below. Every other code is logged, and reading continues.
						switch (res) 
						{
							case -20010:
							case -20015:
							case -20016:
								eLog(TAG, res, "VideoRunnable().avRecvFrameData2() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								doWhile = false;
								break;
							case -20014:
								iLog(TAG, "VideoRunnable().avRecvFrameData2() AV_ER_LOSED_THIS_FRAME, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								break;
							case -20013:
								iLog(TAG, "VideoRunnable().avRecvFrameData2() AV_ER_INCOMPLETE_FRAME, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								break;
							default:
								iLog(TAG, "VideoRunnable().avRecvFrameData2() = %d, devID=%s, org size=%d > %d", res, avChannel.owner.getDevID(), avChannel.getChannelNo(),
									actualFrameSize[0], AV_BUF_SIZE);
								break;
						}
					}

				}
				// Cleared here so that the audio and replay-message threads of this channel end as
				// well.
				avChannel.avDataThreadWork = false;

				if (liveStream) 	/** 直播停止*/
				{
					// After a requested stop, a timeout or an interrupt, 767 is sent and the
					// buffer cleaned; after a connection error neither is done.
					if (doWhile) 	/** 只有正常结束才需要通知 */
					{
						avChannel.sendCtrlMsg(767, CppStruct.toBuffer(stream));
						AVAPIs.avClientCleanBuf(avChannel.avHandle); 	//清除缓冲
					}
					// The port is returned before avHandle is reset, because the -1 value releases
					// any stopAVDataDeal waiter.
					if (avChannel.avHandle != -1)
						avChannel.owner.recyclePort(avChannel.avHandle);
					avChannel.avHandle = -1; 	// 清空标识
					// Ending live video also ends talk on this channel, since TalkRunnable loops
					// while isTalk is set.
					if (avChannel.isTalk) 	/** 停止对讲 */
						avChannel.isTalk = false;
				} 
				else 	/** 回放停止*/
				{
					if (doWhile) 		/** 只有正常结束才需要通知 */
					{
						// A normal replay end sends 794 with command 1 on the main handle; the
						// replay client is then closed with avClientStop.
						CppStruct.SMsgAVIoctrlPlayRecord reqObj = new CppStruct.SMsgAVIoctrlPlayRecord();
						reqObj.channel = avChannel.getChannelNo();
						reqObj.command = 1;
						avChannel.owner.sendIOMsg(794, CppStruct.toBuffer(reqObj));
					}
					if (avChannel.avHandle != -1) 	/** 关闭句柄 */
						AVAPIs.avClientStop(avChannel.avHandle);
					avChannel.avHandle = -1; 	// 清空标识
				}
				// Error type 0 marks a live end and 1 a replay end. doCmd clears the callback for
				// user-requested stops, so only ends nobody requested reach it.
				if(avChannel.onPlayState != null)
					avChannel.onPlayState.onError(liveStream ? 0 : 1);
				
				iLog(TAG, "VideoRunnable() exit, devID=%s, ch=%d, liveStream:%s", avChannel.owner.getDevID(), avChannel.getChannelNo(), liveStream);
			}
		}

		/**
		 * Reads audio from the same handle as the channel's video thread and stops when that
		 * thread clears avDataThreadWork; VideoRunnable starts it.
		 */
		private static class AudioRunnable implements Runnable {
			static final int AV_BUF_SIZE = 20 * 1024; // 音频数据缓冲区大小
			static final int FRAME_INFO_SIZE = 24; 	// 帧对应的信息大小
			private AVChannel avChannel;
			private boolean isLiveStream;

			public AudioRunnable(AVChannel c, boolean liveStream) {
				avChannel = c;
				isLiveStream = liveStream;
			}

			@Override
			public void run() {
				byte[] info = new byte[FRAME_INFO_SIZE]; 	// AVFRAMEINFO信息
				byte[] frameBuf = new byte[AV_BUF_SIZE]; 	// 帧数据缓冲区(20K)
				int[] actualFrameInfoSize = new int[1]; 	// 帧信息真实大小
				short lastAudioCodec = 0;

				for (; !Thread.currentThread().isInterrupted() && avChannel.avDataThreadWork;) {
					int res = AVAPIs.avRecvAudioData(avChannel.avHandle, frameBuf, AV_BUF_SIZE, info, FRAME_INFO_SIZE, actualFrameInfoSize);

					if (res >= 0) {
						CppStruct.FrameInfo finfo = CppStruct.fromBuffer(info, CppStruct.FrameInfo.class);
						if (finfo.cam_index != avChannel.getChannelNo())
							continue; 	// 证明接收到的数据不是本通道需要的帧数据,丢弃
						if (avChannel.onAVData == null)
							continue;
						// The header is sent only when the codec ID changes. flags bit 0 gives the
						// channel count, bit 1 the sample width, and the bits from 2 up the rate
						// index. Example: flags 14 gives mono, 16-bit, index 3 = 16000 Hz.
						if (lastAudioCodec != finfo.codec_id) {
							lastAudioCodec = finfo.codec_id;
							int adFmt;
							switch (finfo.codec_id) {
								case 136:
									adFmt = AVPlaySDK.QF_CODEC_AAC;
									break;
								case 137:
									adFmt = AVPlaySDK.QF_CODEC_G711U;
									break;
								case 138:
									adFmt = AVPlaySDK.QF_CODEC_G711A;
									break;
								case 140:
									adFmt = AVPlaySDK.QF_CODEC_PCM;
									break;
								case 143:
									adFmt = AVPlaySDK.QF_CODEC_G726;
									break;
								default:
									adFmt = AVPlaySDK.QF_CODEC_UNKNOW;
									break;
							}

							int channels = ((finfo.flags & 1) == 1) ? 2 : 1; 		// 单双声道
							int sampBits = (((finfo.flags >> 1) & 1) == 1) ? 16 : 8; 	// 采样位宽
							int sampRate;
							switch (finfo.flags >> 2) {
								case 3:
									sampRate = 16 * 1000;
									break;
								case 5:
									sampRate = 24 * 1000;
									break;
								case 6:
									sampRate = 32 * 1000;
									break;
								case 7:
									sampRate = 44100;
									break;
								case 8:
									sampRate = 48 * 1000;
									break;
								default:
									sampRate = 8000;
									break;
							}
							avChannel.onAVData.onHeadFrame(AVPlaySDK.QF_CODEC_UNKNOW, adFmt, sampRate, channels, sampBits); 	// 通知后续解码帧格式

						}

						if (!avChannel.isTalk) 	/** 对讲时丢弃接收到的数据 */
						{
							// Timestamps are built as for video: unsigned live timestamps, with
							// utctime in the high 32 bits during replay.
							long timeStamp = NetDevManager.toUnsignedInt(finfo.timestamp);
							if (!isLiveStream) { 	// 回放时高32位为UTC时间
								timeStamp = NetDevManager.toUnsignedInt(finfo.utctime);
								timeStamp = timeStamp << 32;
								timeStamp |= NetDevManager.toUnsignedInt(finfo.timestamp);
							}
							if (avChannel.onAVData != null)
								avChannel.onAVData.onFrameData(frameBuf, res, 1, 0, timeStamp);
						}
					} else if (res == -20012) {
						// -20012 is handled as for video: poll again after 5 ms, and leave if the
						// sleep is interrupted.
						if (!msSleep(5))
							break;
					} else {
						// The three fatal codes set res to 0 to leave the loop; every other error
						// is logged, and reading continues.
						switch (res) {
							case -20013:
								iLog(TAG, "AudioRunnable().avRecvAudioData() AV_ER_INCOMPLETE_FRAME, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								break;
							case -20014:
								iLog(TAG, "AudioRunnable().avRecvAudioData() AV_ER_LOSED_THIS_FRAME, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								break;
							case -20010:
							case -20015:
							case -20016:
								eLog(TAG, res, "AudioRunnable().avRecvAudioData() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
								res = 0;
								break;
							default:
								iLog(TAG, "AudioRunnable().avRecvAudioData() = %d, devID=%s, ch=%d, org size= > %d", res, avChannel.owner.getDevID(),
									avChannel.getChannelNo(), res, AV_BUF_SIZE);
								break;
						}
						if (res == 0)
							break;
					}
				}
				iLog(TAG, "AudioRunnable() exit, devID=%s, ch=%d", avChannel.owner.getDevID(), avChannel.getChannelNo());
			}
		}
	}
	/** 聚集了设备属性和连接属性的结构体*/
	public static class DevNode extends DevItem {
		/**
		 * Connect timeout in seconds: needReconnect aborts an attempt after TUTK_CONNECT_TIMEOUT ×
		 * 1000 ms, and sdkInit derives the LAN timeout from it.
		 */
		public static final int TUTK_CONNECT_TIMEOUT = 10; 			/** UDP连接超时 */
		public static final int TUTK_MAX_PORT_NUM = 16; 			/** 允许最大的端口数 */
		public static final int TUTK_RECV_TIMEOUT = 300; 			/** IO接收超时 */
		public static final int TUTK_RECV_VIDEO_TIMEOUT = 20000; 	/** 视频接收无数据超时 */
		/**
		 * needReconnect retries a failed or closed connection once 5 s have passed since the last
		 * attempt.
		 */
		public static final int TUTK_NOREADY_TIMEOUT = 5; 			/** 重连间隔(秒) */
		
		/**
		 * Index 0 holds the main client handle set by devConnect; indices from 1 are started from
		 * the capacity reply. -1 marks a slot that is not started.
		 */
		private int[] portList = new int[TUTK_MAX_PORT_NUM]; 		/** 端口列表 */ 
		private boolean[] portBusy = new boolean[TUTK_MAX_PORT_NUM]; /** 端口使用状态表(true忙 false闲) */
		private int lastErrCode; 	/** 最近的错误ID */
		private boolean isOnline; 		/** 是否在线 */
		private int mSessionID = INVALID_SESSION_ID; 	/** 会话ID */
		private int mFreeConnSID = INVALID_SESSION_ID; 	/** 连接中的会话ID, 连接超时时用于中断连接 */
		private int mClientHandle = -1; 					/** IOCtrl操作句柄 */
		private int mTalkHandle = -1; 						/** 对讲操作句柄 */
		/**
		 * Null until the first 2177 reply and kept across reconnects; the capability checks, port
		 * count and ODM check read it.
		 */
		private CppStruct.SMsgAVIoctrlGetCapacityResp mCapacityResp; 	/** 设备属性(支持的功能,通道数,等信息) */
		private CBOnTalk onTalk; 				/** 监控对讲回调 */
		private CBRemoteFileSearch onFileSearch; 	/** 录像文件搜索回调 */
		/**
		 * The next slot getFreePort tries first, so ports are handed out round-robin.
		 */
		private int portCursor; 				/** 端口指针 */
		/**
		 * True while MsgRunnable's receive loop runs; stopMsgDeal clears it to end the loop, and
		 * needReconnect stays false while it is set.
		 */
		private boolean msgThreadWork = false;		/** 消息线程工作状态 */
		/**
		 * Set by MsgRunnable during connect and by each CmdRunnable; while it is set, no second
		 * command runner starts and needReconnect only checks the connect timeout.
		 */
		private boolean mThreadWorking = false; 	/** 当前连接任务执行状态 */
		/**
		 * Channels are only appended, when a capacity reply reports more of them, and never
		 * removed.
		 */
		private List<AVChannel> chnlList = new ArrayList<NetDevManager.AVChannel>();
		private List<DNCmd> mCmdList = new ArrayList<DNCmd>();
		private ReentrantLock mCmdLock = new ReentrantLock(); 	/** 命令列表锁 */
		/**
		 * One replay per device; replayStop clears it so that late 795 replies are ignored.
		 */
		private WeakReference<AVChannel> replayChannel; 		/** 当前回放的通道 */
		private long mLastConnTime = 0; 		/** 最后连接时间 */
		private long mLastHeartTime = 0; 		/** 最后心跳时间 */
		/**
		 * Incremented for each heartbeat sent and reset by any received data; a value above 0 at
		 * the next 4 s check means the last heartbeat went unanswered.
		 */
		private int mHeartRequNum = 0;  		/** 已发送的心跳请求数量 */
		
		private NetDevManager mManager = NetDevManager.getInstance();
		private ReentrantLock portLock;

		public DevNode(DevItem dev) {
			setDevItem(dev);
			portLock = new ReentrantLock();
			// Fills every slot with -1 without stopping anything, because no handle exists yet.
			clearAllPort(false);
		}

		/**
		 * Copies only the identity and credential fields; connection state stays unchanged.
		 */
		private void setDevItem(DevItem dev) {
			this.setId(dev.getId());
			this.setDevID(dev.getDevID());
			this.setUser(dev.getUser());
			this.setPass(dev.getPass());
			this.setDevName(dev.getDevName());
		}

		public boolean isLoginFail() {
			return lastErrCode == ERR_QF_USER_PASSWORD;
		}

		public int getLastErrCode() {
			return lastErrCode;
		}

		public void setLastErrCode(int lastErrCode) {
			this.lastErrCode = lastErrCode;
		}


		/** 设备是否可操作
		 * 
		 * @return */
		public boolean isOnline() {
			return isOnline;
		}

		/** 是否准备工作完成(设备是否可操作,和属性是否有效) */
		public boolean isReady() {
			return isOnline && isValidDevice();
		}

		/**  设置设备的在线状态
		 *
		 *  设置成功后那就自动重置心跳了
		 * @param isOnline
		 *            在线<b>true</b> 离线<b>false</b>
		 */
		public void setOnline(boolean isOnline) {
			this.isOnline = isOnline;
			// Any online change clears the stored error and restarts the heartbeat timing.
			lastErrCode = ERR_QF_NO_ERROR;
			resetHeart();
		}

		/** 判断指定通道是否有音频设备
		 * 
		 * @param nChnl
		 *            从0开始
		 */
		public boolean isSuppAudio(int nChnl) {
			// devType 3 counts as supported regardless of the flags; nChnl is not used.
			if (mCapacityResp == null)
				return false;
			if (mCapacityResp.devType == 3)
				return true;
			return mCapacityResp.suportAudioIn != 0;
		}

		/** 判断是否支持对讲 */
		public boolean isSuppChat(int nChnl) {
			if (mCapacityResp == null)
				return false;
			if (mCapacityResp.devType == 3)
				return true;
			return mCapacityResp.suportAudioOut != 0;
		}

		/** 判断设备指定通道的的云台可用性
		 * 
		 * @param nChnl
		 *            设备通道
		 * @return true 可用
		 */
		public boolean isSuppPTZ(int nChnl) {
			if (mCapacityResp == null)
				return false;
			if (mCapacityResp.devType == 3)
				return true;
			return mCapacityResp.suportPTZ != 0;
		}

		/** 是否全景模式(或全景) */
		public boolean isPanorama(int nChnl) {
			// devType 2 means panorama and devType 3 never does; with no capacity reply the answer
			// is false.
			if (mCapacityResp == null)
				return false;
			if (mCapacityResp.devType == 3)
				return false;
			return mCapacityResp.devType == 2;
		}

		/** 获取指定通道模式(全景模式) */
		public int panoramaMode(int nChnl) {
			// Returns 1 when the capacity is unknown or devType is 3; otherwise 1 only when
			// panoramaMode is 1, and 0 for any other value.
			if (mCapacityResp == null)
				return 1;
			if (mCapacityResp.devType == 3)
				return 1;
			return mCapacityResp.panoramaMode == 1 ? 1 : 0;
		}

		/** 判断ODM是否匹配 */
		private boolean isDiffODM() {
			// False while the capacity is unknown, so a device that has never connected can still
			// be tried; isValidDevice, by contrast, requires the reply.
			return mCapacityResp != null && (mCapacityResp.odmID != smNetDev.odmFlag);
		}

		/** 判断设备是否能正常使用(连接正常 且 ODM相同) */
		public boolean isValidDevice() {
			return mCapacityResp != null && (mCapacityResp.odmID == smNetDev.odmFlag);
		}

		public CppStruct.SMsgAVIoctrlGetCapacityResp getmCapacityResp() {
			return mCapacityResp;
		}

		private void clearAllPort(boolean closePortList) {
			// With closePortList set, every started port except the main handle is stopped;
			// devClear stops the main handle separately.
			portLock.lock();
			portCursor = 0;
			for (int i = 0; i < portList.length; ++i) {
				// 关闭已开的端口,命令通道不在此关闭
				if (closePortList && (portList[i] != mClientHandle) && portList[i] != -1) {
					AVAPIs.avClientStop(portList[i]);
				}
				portList[i] = -1;
				portBusy[i] = false;
			}
			portLock.unlock();
		}

		private int getMaxPortValue() {
			// The port count is the channel count plus one, capped at 16. Example: 4 channels give
			// 5 ports (index 0 plus 1–4), 20 channels give 16, and 0 or 1 channel give only the
			// main handle.
			if (mCapacityResp.suportChannelNum <= 1)
				return 1;
			return Math.min((mCapacityResp.suportChannelNum + 1), TUTK_MAX_PORT_NUM);
		}

		/** 获取空闲的端口句柄 */
		public int getFreePort() {
			int portNum = getMaxPortValue();
			portLock.lock();
			for (int i = 0; i < portNum; ++i) {
				// Scans round-robin from the cursor, for example 3, 4, 0, 1, 2 with 5 ports and
				// cursor 3, skipping busy and unstarted slots. Slot 0 is the main client handle,
				// which a live stream can also take.
				int pc = (portCursor + i) % portNum; 	// 根据移动指针获取端口
				if (!portBusy[pc] && portList[pc] != -1) { 	// a port that failed to start is skipped
					portBusy[pc] = true;
					portCursor = pc + 1; 	// 下次获取从下一个开始
					portLock.unlock();
					return portList[pc];
				}
			}
			portLock.unlock();
			return -1;
		}

		public void recyclePort(int port) {
			portLock.lock();
			// Marks the first slot holding this handle as free; -1 and unknown handles change
			// nothing.
			if (port != -1) {
				for (int i = 0; i < portList.length; ++i) 	// 遍历回收端口
				{
					if (portList[i] == port) {
						portBusy[i] = false;
						break;
					}
				}
			}
			portLock.unlock();
		}

		AVChannel getAVChannel(int channelNo) {
			// Returns null for numbers at or beyond the number of channels created so far.
			if (channelNo >= chnlList.size())
				return null;
			return chnlList.get(channelNo);
		}

		public boolean isWorking() {
			return mThreadWorking;
		}

		public void setWorking(boolean working) {
			mThreadWorking = working;
		}


		/**
		 * 发送命令请求
		 * 
		 * <p>
		 * 发送相同请求用相反/打开与关闭式命令覆盖
		 * </p>
		 * */
		public boolean pushCmd(DNCmd nCmd) {
			// An offline node accepts only RELOGIN; everything else returns false without being
			// queued.
			if (!isOnline() && nCmd.cmdCode != DN_CMD_RELOGIN)
				return false; 	// 不在线时只接受登录命令
			mCmdLock.lock(); 	// 避免重复添加命令，例如视频开启命令重复 或 要关闭没打开的视频
			boolean append = true;
			for (Iterator<DNCmd> it = mCmdList.iterator(); it.hasNext();) {
				DNCmd cmd = it.next();
				// A queued command with the same code, channel and param1 (compared with ==) is
				// replaced by the new one. A queued opposite close, such as CLOSE_TALK on the same
				// channel when OPEN_TALK is pushed, is removed, and the open is then not added.
				if (cmd.cmdCode == nCmd.cmdCode && cmd.channelNo == nCmd.channelNo && cmd.param1 == nCmd.param1) {
					it.remove();
				} else if (cmd.cmdCode == (nCmd.cmdCode + DN_CMD_BASE_PAIR) && cmd.channelNo == nCmd.channelNo && cmd.param1 == nCmd.param1) {
					it.remove();
					append = false; 	// 此例为移除以前命令,不能添加新命令
				}
			}
			// The notify wakes the management thread, which then starts a command runner for this
			// node.
			if (append) {
				mCmdList.add(nCmd);
				synchronized (mManager.mEvent) {
					mManager.mEvent.notify();
				} 	// 通知有命令可以执行
			}
			mCmdLock.unlock();
			return true;
		}

		/** 判断是否需要处理命令 */
		public boolean needDoCmd() {
			// An offline node never runs commands, so its queue waits until devConnect clears it.
			if (!isOnline())
				return false;
			boolean need = false;
			mCmdLock.lock();
			need = !mCmdList.isEmpty();
			mCmdLock.unlock();
			return need;
		}

		/** 是否需要执行重连 需要间隔指定时间重试 (取消连接 -> 重连) */
		public boolean needReconnect() 
		{
			// No reconnect while online, after a password failure, on an ODM mismatch, or while
			// the receive loop is still running.
			if (isOnline() || isLoginFail() || isDiffODM() || msgThreadWork) {
				return false;
			}
			// During a connect, an attempt older than 10 s is aborted through its session ID;
			// false is returned while the connecting thread still holds the busy flag.
			if (isWorking()) 
			{
				if ((mFreeConnSID != INVALID_SESSION_ID) && (System.currentTimeMillis() - mLastConnTime >= TUTK_CONNECT_TIMEOUT * 1000)) 
				{
					IOTCAPIs.IOTC_Connect_Stop_BySID(mFreeConnSID);
				}
				return !isWorking();
			}
			else {
				// Otherwise a retry is due once 5 s have passed since the last attempt; RELOGIN
				// sets that time to 0, so its retry is immediate.
				long offset = System.currentTimeMillis() - mLastConnTime;
				return (offset >= TUTK_NOREADY_TIMEOUT * 1000);
			}
		}

		/** 是否需要发送心跳 */
		public boolean needSendHeart() 
		{
			// Checked every 4000 ms. If the previous heartbeat got no reply, RELOGIN is queued
			// instead. Example: heartbeat sent at t = 0 sets the counter to 1; with no data by t =
			// 4000, the node logs in again.
			if (!isOnline() || isWorking())
				return false;

			long curTimer = System.currentTimeMillis();
			if (curTimer - mLastHeartTime >= 4000)
			{ 	
				mLastHeartTime = curTimer; 
				if (mHeartRequNum > 0) 	/** 如果记录的心跳数大与0，证明心跳没回应 */
				{
					pushCmd(new DNCmd(DN_CMD_RELOGIN));					/** 心跳没回应, 重新登录 */
					iLog(TAG, "needSendHeart() DN_CMD_RELOGIN");
					return false;
				} 
				else 
				{
					return true;
				}
			}
			return false;
		}

		/** 重置心跳 */
		private void resetHeart() {
			mLastHeartTime = System.currentTimeMillis();
			mHeartRequNum = 0; /** 重置心跳请求数 */
		}

		/** 命令项处理 */
		public void doCmd() {
			if (!isOnline()) 
				return; 		/**  不在线命令没物理意义  */
			
			DNCmd cmd = null;
			
			mCmdLock.lock();
			if (!mCmdList.isEmpty())
			{
				// Leading heartbeats are discarded while more commands follow. [HB, HB, OPEN_AV]
				// runs only OPEN_AV, while [HB, OPEN_AV, HB] runs OPEN_AV and leaves the last HB
				// queued.
				do{
					cmd = mCmdList.remove(0); 		/**  获取第一项  */
				}while ((cmd.cmdCode == DN_CMD_HARTBEAT) && !mCmdList.isEmpty());			/**  心跳命令只在它是最后一条时执行  */
			}
			mCmdLock.unlock();
			if (cmd == null)
				return;

			switch (cmd.cmdCode) 
			{
			case DN_CMD_RELOGIN: 
				// Zeroing the connect time lets needReconnect start the new login as soon as
				// stopMsgDeal has closed the session.
				mLastConnTime = 0;
				if (isOnline()) 		/** 处理关闭连接 重发命令清空, 其他任务激活的线程需要自身判断是否需要继续(非在线断开) */
					stopMsgDeal(); 		/** 在阻塞的方法里有判断是否需要主动退出判断标识, 所以这里处理的对象是必须消息处理的对象 */
				break;
			case DN_CMD_HARTBEAT:/* 命令心跳 */
				CppStruct.SMsgAVIoctrlHeartbeatReq st = new CppStruct.SMsgAVIoctrlHeartbeatReq();
				// The counter is raised here and reset by any reply, which is how needSendHeart
				// detects an unanswered heartbeat.
				st.seqNo = (++mHeartRequNum);													/* 心跳序号 */
				st.timeStamp = (int) System.currentTimeMillis();
				sendIOMsg(2192, CppStruct.toBuffer(st));
				break;
			case DN_CMD_RECORD_SEARCH:/* 录像文件搜索需要特殊命令头 */
			case DN_CMD_REPLAY_START:/* 录像回放启动使用特殊命令头 */
			case DN_CMD_PTZ_CTRL:/* 发送云台控制命令 */
			case DN_CMD_CONFIG_GET:/* 获取配置 */
			case DN_CMD_CONFIG_SET:/* 配置设置 */
			case DN_CMD_CONTROL_MSG:/* 其他控制指令 */
				AVChannel replay = cmd.cmdCode == DN_CMD_REPLAY_START ? getAVChannel(cmd.channelNo) : null;
				if (replay != null) 	// only now: a stop queued before it clears the old callback, not this one
					replay.onPlayState = replay.replayState;
				// param1 must hold the Integer IO code and param2 the byte[] body; everything goes
				// out on the main client handle.
				sendIOMsg((Integer) cmd.param1, (byte[]) cmd.param2);
				break;
			default:
				AVChannel c = getAVChannel(cmd.channelNo);
				if (c == null)
					break;

				switch (cmd.cmdCode) {
				case DN_CMD_OPEN_AV: 			/* 启动视频处理线程 */
					// The play-state callback from openAVStream is set only now, just before the
					// threads start.
					c.onPlayState = (CBPlayState) cmd.param2;
					c.startAVDataDeal((Integer) cmd.param1);
					break;
				case DN_CMD_OPEN_TALK: 			/* 启动对讲处理线程 */
					// A talk thread is started only if the channel is not already talking.
					if (!c.isTalk)
						(new Thread(new AVChannel.TalkRunnable(c), String.format("TalkRunnable(id=%s, ch=%d)", getDevID(), cmd.channelNo))).start();
					break;
				case DN_CMD_CHANNEL_CONTROL_MSG:
					c.sendCtrlMsg((Integer) cmd.param1, (byte[]) cmd.param2);
					break;
				case DN_CMD_CLOSE_AV: 		/* 停止视频处理线程 */
					// The callback is cleared first, so a requested stop produces no onError.
					c.onPlayState = null; 	/* 不需要处理主动停止时的回调 */
					c.stopAVDataDeal();
					break;
				case DN_CMD_REPLAY_STOP: 	/* 停止回放处理线程 */
					c.onPlayState = null; 	/* 不需要处理主动停止时的回调 */
					c.stopAVDataDeal();
					break;
				case DN_CMD_CLOSE_TALK: 	/* 停止对讲处理线程 */
					c.isTalk = false; 		/* 对讲只需要改标识就可以 */
					break;
				}
			}
		}

		/** 获取会话状态信息*/
		public St_SInfoEx getSessionInfo() {
			// Needs an open session; returns null when the SDK check fails.
			if (mSessionID == INVALID_SESSION_ID)
				return null;

			St_SInfoEx ret = new St_SInfoEx();
			if (sdkError(IOTCAPIs.IOTC_Session_Check_Ex(mSessionID, ret)))
				return null;
			return ret;
		}

		private boolean sendIOMsg(int msgCode, byte[] msgBody) {
			// Needs the main client handle from devConnect; a null body is sent as zero length.
			if (mClientHandle == -1)
				return false;
			if (msgBody == null) {
				msgBody = new byte[0];
			}

			if (msgCode != 2192) 		/** 心跳时候不打印日志,会显示很多 */
				iLog(TAG, "sendIOMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, length=%d)", getDevID(), mClientHandle, msgCode,
					msgBody.length);

			int rc = AVAPIs.avSendIOCtrl(mClientHandle, msgCode, msgBody, msgBody.length);
			if (sdkError(rc)) {
				eLog(TAG, rc, "sendIOMsg.avSendIOCtrl(ID=%s, handle=%x, msgCode=0x%x, length=%d)", getDevID(), mClientHandle, msgCode,
					msgBody.length);
				return false;
			}
			return true;
		}

		private void sendTalkData(int channel, byte[] data) 
		{
			if (mTalkHandle == -1)
				return;

			// Each chunk carries a header with codec 138, flags 2 and the low 32 bits of the
			// current time in milliseconds.
			CppStruct.FrameInfo info = new CppStruct.FrameInfo();
			info.codec_id = 138;
			info.flags = 2;
			info.timestamp = (int) System.currentTimeMillis();
			byte[] infoData = CppStruct.toBuffer(info);

			int rc = AVAPIs.avSendAudioData(mTalkHandle, data, data.length, infoData, infoData.length);
			if (NetDevManager.getInstance().sdkError(rc)) {
				eLog(TAG, rc, "avSendAudioData(length=%d)", data.length);
			}
		}

		private boolean devConnect() {
			// Recorded first, so the connect timeout and the 5 s retry interval count from the
			// start of this attempt.
			mLastConnTime = System.currentTimeMillis();


			// An existing session is reused; a new one is reserved only when none is open.
			if (mSessionID == INVALID_SESSION_ID) 
			{
				int sid = IOTCAPIs.IOTC_Get_SessionID();
				if (sdkError(sid)) 
				{
					eLog(TAG, sid, "IOTC_Initialize2()");
					return false;
				}
				// Held only during the blocking connect, so that needReconnect can abort it after
				// the timeout.
				mFreeConnSID = sid;
				int ret = IOTCAPIs.IOTC_Connect_ByUID_Parallel(getDevID(), sid);
				mFreeConnSID = INVALID_SESSION_ID;

				if (sdkError(ret)) {
					// A failed connect frees the reserved session, and the error goes to the
					// Handler.
					IOTCAPIs.IOTC_Session_Close(sid); 	// frees the reserved session
					mManager.sendErrToHandler(this, getFuncName(), ret);
					eLog(TAG, ret, "IOTC_Connect_ByUID_Parallel(%s, %d)", getDevID(), sid);
					return false;
				}
				mSessionID = ret;
				String[] mode_type = {"P2P", "RELAY", "LAN", "UNKNOW"};
				St_SInfoEx stSInfo = getSessionInfo(); 	/*  打印用session信息 */
				// A negative mode is logged as UNKNOW; a mode of 4 or more is not logged.
				if ((stSInfo != null) && (stSInfo.Mode < mode_type.length)) {
					if (stSInfo.Mode < 0) {
						stSInfo.Mode = (byte) (mode_type.length - 1);
					}
					iLog(TAG, "startMsgDeal() sid=%d, uid: %s, remote:%s:%d, wan:%s:%d, Mode=%s, NAT[%d], " + "RemoteNAT[%d], Relaytype[%d]," + " IOTCVersion[%d.%d.%d.%d], ",
						mSessionID, getDevID(), new String(stSInfo.RemoteIP).trim(), stSInfo.RemotePort, new String(stSInfo.RemoteWANIP).trim(), stSInfo.RemoteWANPort,
						mode_type[stSInfo.Mode], stSInfo.LocalNatType, stSInfo.RemoteNatType, stSInfo.RelayType, (stSInfo.IOTCVersion >> 24) & 0xFF, (stSInfo.IOTCVersion >> 16) & 0xFF,
						(stSInfo.IOTCVersion >> 8) & 0xFF, stSInfo.IOTCVersion & 0xFF);
				}
			}
			mCmdLock.lock();
			// Commands queued before the connect, including the RELOGIN from addDev, are dropped.
			mCmdList.clear(); 			/** 新连接清除以前缓冲命令 */
			mCmdLock.unlock();
			int[] servType = new int[1];
			int[] resend = new int[1];
			// On failure the session is closed, so the next attempt starts fresh. A -20009 result
			// becomes ERR_QF_USER_PASSWORD, which stops reconnects until addDev clears the error.
			int avIdx = AVAPIs.avClientStart2(mSessionID, getUser(), getPass(), 10, servType, 0, resend);

			if (sdkError(avIdx)) {
				IOTCAPIs.IOTC_Session_Close(mSessionID);
				mSessionID = INVALID_SESSION_ID;
				mManager.sendErrToHandler(this, NetDevManager.getFuncName(), avIdx);
				NetDevManager.eLog(TAG, avIdx, "avClientStart2: [%s], sid[%d],  user[%s]", getDevID(), mSessionID, getUser());
				return false;
			}
			// The main handle also becomes port 0 of the pool.
			mClientHandle = avIdx;
			portList[0] = avIdx; 	/** 重建第0个端口 */

			return true;
		}

		/** 设备全重置 */
		private void devClear() {
			// Runs when MsgRunnable ends. The node is marked offline and a failed connect is
			// posted, then ports, the main handle and the session are closed. The invalid session
			// ID, set last, releases stopMsgDeal waiters.
			msgThreadWork = false; 	/** 重置消息处理线程 */
			setOnline(false); 		/** 重置在线状态*/
			Intent intent = new Intent();
			intent.putExtra("succ", false);
			NetDevManager.sendMsgToHandler(WHAT_ON_MSG_CONNECT, getDevID(), intent);
			clearAllPort(true);
			if (mClientHandle != -1) {
				AVAPIs.avClientStop(mClientHandle);
				mClientHandle = -1;
			}
			if (mSessionID != INVALID_SESSION_ID) {
				IOTCAPIs.IOTC_Session_Close(mSessionID);
				mSessionID = INVALID_SESSION_ID;
			}
		}

		/** 停止所有通道并等待消息处理线程结束 */
		private void stopMsgDeal() {
			// Channels are stopped first, then the receive loop is told to end, and the method
			// waits until devClear has closed the session; with no session it returns after
			// stopping the channels.
			for (int i = 0; i < chnlList.size(); ++i) {
				chnlList.get(i).stopAVDataDeal();
			}
			for (; mSessionID != INVALID_SESSION_ID;) {
				if (msgThreadWork) {
					msgThreadWork = false;
				}
				msSleep(50);
			} 	// 等待直至会话被释放
		}

		/**  消息处理 */
		private static class MsgRunnable implements Runnable {
			static final int MSG_BUF_SIZE = 2 * 1024; 	/** 数据缓冲区基础大小 */
			private DevNode devNode;

			public MsgRunnable(DevNode node) {
				devNode = node;
			}

			@Override
			public void run() 
			{
				int[] ioCtrlType = new int[1];
				byte[] msgBody = new byte[MSG_BUF_SIZE]; 		// 消息体
				int ret = 0;
				Thread.currentThread().setName(String.format("MsgRunnable(id = %s)", devNode.getDevID()));

				// Set during the connect so the management thread neither starts a command runner
				// nor treats the node as idle, while needReconnect can still abort an attempt that
				// runs too long.
				devNode.mThreadWorking = true;
				if (!devNode.devConnect()) 	// 获取连接句柄
				{
					// A failure restarts the 5 s retry interval from now.
					devNode.mLastConnTime = System.currentTimeMillis();
					devNode.mThreadWorking = false;
					return;
				} else {
					devNode.resetHeart();
				}
				devNode.mThreadWorking = false;

				// The loop is marked running before the capacity request, but the node goes online
				// only when the 2177 reply arrives.
				devNode.msgThreadWork = true;
				devNode.sendIOMsg(2176, null); 	// 请求设备属性, 应答为 2177
				boolean doWhile = true;
				for (; doWhile && devNode.msgThreadWork && !Thread.currentThread().isInterrupted();) 
				{
					ret = AVAPIs.avRecvIOCtrl(devNode.mClientHandle, ioCtrlType, msgBody, MSG_BUF_SIZE, DevNode.TUTK_RECV_TIMEOUT);
					// -20010, -20015 and -20016 leave the switch and end the loop; other negative
					// results, such as timeouts, keep reading.
					if (ret < 0) {
						switch (ret) {
							case -20010:
							case -20015:
							case -20016:
								eLog(TAG, ret, "MsgRunnable() exit, devID=%s", devNode.getDevID());
								break;
							default:
								continue;
						}
					} else {
						// Any received message resets the heartbeat counter, not only heartbeat
						// replies.
						devNode.resetHeart(); // 任何数据都表示心跳不断
						Intent intent = null;
						switch (ioCtrlType[0]) {
							case 2193:
								continue; // 不推送此消息 仅做心跳时间戳更新
							case 785:
							case 787:
							case 817:
							case 819:
							case 833:
							case 835:
							case 883:
							case 897:
							case 929:
							case 945:
							case 2071:
							case 2135:
							case 2179:
							case 2181:
							case 2183:
							case 2185:
							case 2187:
							case 2189:
							{
								// The first ret bytes are copied and posted as WHAT_ON_CFG with
								// the message code, and the Handler passes them to onCfgMsg.
								intent = new Intent();
								byte[] body = new byte[ret];
								System.arraycopy(msgBody, 0, body, 0, ret);
								intent.putExtra("msgType", ioCtrlType[0]);
								intent.putExtra("body", body);
								NetDevManager.sendMsgToHandler(WHAT_ON_CFG, devNode.getDevID(), intent);
								continue;
							}
							case 801:
								continue; // 不推送此消息
							case 2177: { 	// 设备属性
								// On an ODM mismatch the loop ends and devClear runs; isDiffODM
								// reads this stored reply, which keeps needReconnect from
								// retrying.
								devNode.mCapacityResp = CppStruct.fromBuffer(msgBody, CppStruct.SMsgAVIoctrlGetCapacityResp.class);
								if (devNode.isDiffODM()) 	// ODM不同, 断开连接
								{
									devNode.setLastErrCode(ERR_QF_ODM_DIFFERENT);
									break;
								}

								// The channel count is at least 1; AVChannel objects are appended
								// up to the reported count, and the camera count is updated.
								if (devNode.mCapacityResp.suportChannelNum == 0) {
									devNode.mCapacityResp.suportChannelNum = 1;
								}

								// 补齐通道
								for (int ch = devNode.chnlList.size(); ch < devNode.mCapacityResp.suportChannelNum; ch++) 
								{
									devNode.chnlList.add(new AVChannel(devNode, ch));
								}
								devNode.setCamNum(devNode.chnlList.size());

								// 设置端口
								int p = 1;
								// Ports from 1 are started only when port 1 is still -1, which
								// holds after clearAllPort. A failure stops the loop, and
								// getFreePort skips the slots left at -1.
								boolean needLoop = (devNode.portList[p] == -1); // 如果已启动就不执行该流程
								int pnNum = devNode.getMaxPortValue();
								for (; needLoop && p < pnNum; ++p) {
									int[] nType = new int[1];
									int[] nResend = new int[1];
									int avIdx = AVAPIs.avClientStart2(devNode.mSessionID, devNode.getUser(), devNode.getPass(), 10, nType, p, nResend);
									if (sdkError(avIdx)) {
										break;
									} else {
										devNode.portLock.lock();
										devNode.portList[p] = avIdx;
										devNode.portLock.unlock();
									}
								}
								devNode.resetHeart();
								// The node goes online only after channels and ports exist, so
								// commands and public calls are accepted only then.
								devNode.isOnline = true;
								intent = new Intent();
								intent.putExtra("succ", true);
								NetDevManager.sendMsgToHandler(WHAT_ON_MSG_CONNECT, devNode.getDevID(), intent);

								continue;
							}
							case 793: { 	// 录像文件搜索结果
								// The reply is read little-endian: a header first, then count
								// event records; reading stops early at a record that cannot be
								// read.
								StructUnpacker unpacker = JavaStruct.getUnpacker(new ByteArrayInputStream(msgBody), ByteOrder.LITTLE_ENDIAN);
								CppStruct.SMsgAVIoctrlListEventResp fileStruct = CppStruct.readObj(unpacker, CppStruct.SMsgAVIoctrlListEventResp.class);
								// The header is parsed even when the search callback has been
								// cleared, and such replies are then discarded.
								if (devNode.onFileSearch == null)
									continue;

								ArrayList<CppStruct.SAvEvent> list = new ArrayList<CppStruct.SAvEvent>();

								for (int i = 0; i < fileStruct.count; i++) {
									CppStruct.SAvEvent event = CppStruct.readObj(unpacker, CppStruct.SAvEvent.class);
									if (event == null)
										break;
									list.add(event);
								}
								devNode.onFileSearch.onFetch(list);
								// endflag 1 marks the last batch of the search.
								if (fileStruct.endflag == 1) {
									devNode.onFileSearch.onEnd(); 	// 末尾
								}
								continue;
							}
							case 795: { 	// 录像控制消息(启动播放结果)
								CppStruct.SMsgAVIoctrlPlayRecordResp reObj = CppStruct.fromBuffer(msgBody, CppStruct.SMsgAVIoctrlPlayRecordResp.class);
								if (reObj == null) {
									Log.e(TAG, "run: resp is empty");
									continue;
								}
								if (devNode.replayChannel == null) 	// 回放已停止
									continue;

								switch (reObj.command) {
									// For command 16, a non-negative result is the replay index
									// used to start VideoRunnable on the replay channel; a
									// negative result reports error type 0.
									case 16:
										if (reObj.result >= 0) {
											// 启动视频线程,使用一个端口
											(new Thread(new AVChannel.VideoRunnable(devNode.replayChannel.get(), reObj.result)
												, String.format("VideoRunnable(id=%s, ch=%d, replay)", devNode.getDevID(), devNode.replayChannel.get().getChannelNo()))).start();
										} else
										{
											eLog(TAG, reObj.result, "AVIOCTRL_RECORD_PLAY_START error devid=%s, ch=%d", devNode.getDevID(), devNode.replayChannel.get().getChannelNo());
											AVChannel c = devNode.replayChannel.get();
											if (c != null && c.onPlayState != null)
												c.onPlayState.onError(0);
										}
										break;
									// Command 7 reports error type 1 to the replay channel.
									case 7: {
										AVChannel c = devNode.replayChannel.get();
										if (c != null && c.onPlayState != null)
											c.onPlayState.onError(1);
										break;
									}
									default:
										iLog(TAG, "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP devid=%s, ch=%d, unknow msgcode: %d ", devNode.getDevID(),
											devNode.replayChannel.get().getChannelNo(), reObj.command);
										break;
								}
								continue;
							}
							default:
								iLog(TAG, "avRecvIOCtrl(unknow msgcode=0x%x) = %d, devID=%s", ioCtrlType[0], ret, devNode.getDevID());
								continue;
						}
					}
					// Reached only after a fatal receive error or an ODM mismatch.
					doWhile = false;
				}
				devNode.devClear(); 	// 重置完成就可以退出消息处理
				iLog(TAG, "MsgRunnable() exit, devID=%s", devNode.getDevID());
			}
		}

	}

	public interface CBOnDevSearch {
		public void onSearch(String DevID, String Status);
	} 	/** 搜索回调方法*/

	/**
	 * Delivered through the Handler, so both methods run on the main thread.
	 */
	public interface CBOnMessage {
		public void onConnect(String DevId, boolean succ); 			/** 连接上回调 需要在主线程操作*/

		public void onError(String DevId, String from, int errCode); 	/** 发生异常回调 需要在主线程操作*/
	}

	/**
	 * what is the IO control code of the reply, and body holds its raw bytes.
	 */
	public interface CBOnCfgMsg {
		public void onCfgMsg(String DevId, int what, byte[] body); 	/** 配置/事件消息回调 */
	}

	/**
	 * onTalkStart is always called with true, when TalkRunnable starts.
	 */
	public interface CBOnTalk {
		public void onTalkStart(boolean s); 	/** true 开始对讲*/

		public void onTalkStop();
	}

	/** 远程文件搜索回调*/
	public interface CBRemoteFileSearch {
		/**
		 * Called once per 793 reply with the events it contains; onEnd follows the reply that has
		 * endflag 1.
		 */
		public void onFetch(ArrayList<CppStruct.SAvEvent> list); 	/** 一次文件获取服务器返回的回调*/

		public void onEnd(); 	/** 搜索结束 */
	}

	// 播放状态回调
	public interface CBPlayState {
		/** @param errType 错误类型 */
		public void onError(int errType);
	}

	// 获取数据回调
	public interface CBOnAVData {
		/**
		 * For video, what is the codec and the rest are 0; for audio, what is QF_CODEC_UNKNOW and
		 * arg1–arg4 are format, sample rate, channels and bits.
		 */
		public void onHeadFrame(int what, int arg1, int arg2, int arg3, int arg4); /* 码流格式通知 */

		/**
		 * type is 0 for video and 1 for audio; flag is 1 for a video key frame; during replay ts
		 * holds utctime in its high 32 bits.
		 */
		public void onFrameData(byte[] data, int len, int type, int flag, long ts); /* 帧数据 */
	}
}
