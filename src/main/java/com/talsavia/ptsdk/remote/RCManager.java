/*
 * Keeps the list of connected remote controllers and routes what they send. Network events arrive
 * from RCServer's threads through ReceiverCallBack: accepted channels and successful outbound
 * connects add a controller keyed by IP, and data packets go to translate, which hands control
 * input to RCProcessor and answers system and command messages. A heartbeat thread drains each
 * controller's HP every two seconds and drops one that runs out. Once the UI is in the background
 * with no controllers left, that thread stops the server. startServer must run before any call
 * that posts to the server, since those dereference mRCServer.
 */
package com.talsavia.ptsdk.remote;

import android.os.Environment;
import android.os.Message;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.UIHandler;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.device.RemoteController;
import com.talsavia.ptsdk.utils.FileTransfer;
import com.talsavia.ptsdk.utils.GLScreenShot;
import com.talsavia.ptsdk.utils.LogUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RCManager {
	private static final String TAG = "RCManager";
	private static RCManager mRCManager = null;
	/**
	 * Both limits are 20000; at 2000 per heartbeat tick, a controller set to this value survives
	 * ten ticks without a heartbeat reply.
	 */
	private static final int MAX_CONTROLLOR_FRONT_HP = 20 * 1000;
	private static final int MAX_CONTROLLOR_BACKGROUND_HP = 20 * 1000;
	
	private ControllerListener mControllerListener;
	private CopyOnWriteArrayList<RemoteController> mControllers = new CopyOnWriteArrayList<RemoteController>();
	private HeartbeatThread mHeartbeatThread;
	private RCProcessor mRCProcessor = null;
	/**
	 * Read by the heartbeat thread to decide whether to stop, and by translate to decide whether
	 * to answer system messages.
	 */
	private boolean mUIFront = false;
	private RCServer mRCServer;
	
	private static final int SERVER_PORT = 18899;
	
	private class HeartbeatThread extends Thread {
		private static final String TAG = "HeartbeatThread";
		/** 还活着吗？Are you alive?*/
		private volatile boolean mRunning = true;
		
		public HeartbeatThread() {
			super("PTHB");
		}
		
		@Override
		public void run() {
			// The loop only sees die() after the current sleep ends, so a stop request takes
			// effect up to two seconds later.
			while(mRunning) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// With the UI in the background and nobody connected there is nothing to serve, so
				// the loop ends and the exit path below stops the server.
				if(!mUIFront && mControllers.size() == 0) {
					break;
				}
				
				for(RemoteController rc : mControllers) {
					// Example: a controller whose heartbeat set HP to 10000 goes 8000, 6000, 4000,
					// 2000, 0 and drops below zero on the sixth tick without a reply, about 12
					// seconds.
					rc.mHP -= 2000;
					if(rc.mHP < 0) {
						removeRC(rc.mAddr.getAddress());
						LogUtils.printSimpleLog(TAG, String.format("Client[%s] no response long time, remove it. Connected(%d)", rc.mAddr.getAddress(), mControllers.size()));
						// Only one controller is removed per tick, and the break also skips the
						// decrement for controllers after it in the list during this tick.
						break;
					}
				}
			}
			
			LogUtils.printSimpleLog(TAG, "HeartbeatThread die");
			// Cleared before stopServer so that stopServer's die() call is skipped and a later
			// startHeartbeat can create a fresh thread.
			mHeartbeatThread = null;
			stopServer();
		}
		
		public void die() {
			mRunning = false;
		}
	}
	
	private class ReceiverCallBack implements RCServer.CallBack {
		@Override
		public void onReceive(Packet packet) {
			LogUtils.printSimpleLog(TAG, "Received data from " + packet.mPipe.toString());
			translate(packet);
		}
		
		@Override
		public void onStatusChanged(int status, Object obj) {
			switch(status) {
			// An outbound connect falls through to the accept case only when the channel really
			// connected.
			case TCP_STATUS_CONNECTED:
				if(!((SocketChannel)obj).isConnected()) {
					break;
				}
			case TCP_STATUS_ACCEPTED:
				startHeartbeat();
				InetAddress ip = ((SocketChannel)obj).socket().getInetAddress();
				addRC(ip, (SocketChannel)obj);
				break;
			// Only logs: removeRC drops the controller before posting the disconnect that is
			// reported here, so nothing is left to remove.
			case TCP_STATUS_DISCONNECTED:
				SocketChannel sc = (SocketChannel)obj;
				LogUtils.printSimpleLog(TAG, "Client disconnected: " + sc.socket().getInetAddress());
				break;
			}
		}
	}

	private RCManager() {
		mRCProcessor = RCProcessor.getInstance();
	}
	
	public static RCManager getInstance() {
		if(mRCManager == null) {
			mRCManager = new RCManager();
		}
		
		return mRCManager;
	}
	
	public int getRCCount() {
		return mControllers.size();
	}
	
	/**
	 * Either way every connected controller's HP is refilled to 20000, giving each one a fresh
	 * ten-tick window.
	 */
	public void setUIStatus(boolean isFront) {
		mUIFront = isFront;
		if(isFront) {
			setControllorHP(MAX_CONTROLLOR_FRONT_HP);
		} else {
			setControllorHP(MAX_CONTROLLOR_BACKGROUND_HP);
		}
	}
	
	private void setControllorHP(int hp) {
		for(RemoteController rc : mControllers) {
			rc.mHP = hp;
		}
	}
	
	public void registerControllerListener(ControllerListener listener) {
		mControllerListener = listener;
	}
	
	public void unregisterControllerListener() {
		mControllerListener = null;
	}
	
	public interface ControllerListener {
		public void onControllerAdded();
		public void onControllerRemoved();
	}
	
	private void removeAllRC() {
		// removeRC modifies mControllers, so iterate over a copy
		for(RemoteController rc : new ArrayList<RemoteController>(mControllers)) {
			removeRC(rc.mAddr.getAddress());
		}
	}
	
	/**
	 * Posts the TCP disconnect to the send thread before dropping the entry, then notifies the
	 * listener and shows a toast.
	 */
	private void removeRC(InetAddress ip) {
		RemoteController rc = getRC(ip);
		// removed already, e.g. by the heartbeat
		if(rc == null) {
			return;
		}
		mRCServer.postDisconnectTCP(rc.mSocketChannel);
		mControllers.remove(rc);
		if(mControllerListener != null) {
			mControllerListener.onControllerRemoved();
		}
		
		String info = String.format("客户端 [%s] 已断开", ip);
		LogUtils.printSimpleLog(TAG, "Rc is removed ["+ip+"], connected: " + mControllers.size());
		showToast(info);
	}
	
	private void addRC(InetAddress ip, SocketChannel sc) {
		// the phone connected again: its old connection is stale
		if(isExistsRC(ip)) {
			removeRC(ip);
		}
		mControllers.add(new RemoteController(-ip.getAddress()[3], sc));
		if(mControllerListener != null) {
			mControllerListener.onControllerAdded();
		}
		
		showToast(String.format("新客户端(%s) 已连接", sc.socket().getInetAddress()));
		String log = String.format("New Client connected [%s]. Connected(%d)", ip, mControllers.size());
		LogUtils.printSimpleLog(TAG, log);
	}
	
	/**
	 * Returns null rather than an empty array when no controller is connected; otherwise ids
	 * follow list order.
	 */
	public int[] getCurrentIds() {
		int[] ids = null;
		if(mControllers.size() == 0) {
			return null;
		} else {
			ids = new int[mControllers.size()];
			for(int i = 0; i < mControllers.size(); i++) {
				ids[i] = mControllers.get(i).mId;
			}
		}
		
		return ids;
	}
	
	/**
	 * Toasts go through the UI handler because the callers run on receive, send or heartbeat
	 * threads.
	 */
	private void showToast(String info) {
		Message msg = Message.obtain();
		msg.what = UIHandler.MSG_SHOW_TOAST;
		msg.obj = info;
		GlobalData.mUIHandler.sendMessage(msg);
	}
	
	/**
	 * Returns the first controller whose address matches, or null; addRC removes any entry for the
	 * same IP before adding a new one.
	 */
	private RemoteController getRC(InetAddress ip) {
		RemoteController rc = null;
		
		for(RemoteController one : mControllers) {
			if(one.mAddr.getAddress().equals(ip)) {
				rc = one;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Starts the heartbeat first, so an idle server is still shut down once the UI is in the
	 * background; a second call only logs and keeps the running server.
	 */
	public void startServer() {
		startHeartbeat();
		if(mRCServer != null) {
			LogUtils.printSimpleLog(TAG, "Network service has started");
		} else {
			LogUtils.printSimpleLog(TAG, "start Network service");
			mRCServer = new RCServer(SERVER_PORT, new ReceiverCallBack());
			mRCServer.startReceiver();
			mRCServer.startSender();
		}
	}
	
	/**
	 * Sends a UDP disconnect command to each controller's IP on the server port; the controllers
	 * stay on the list.
	 */
	public void notifyAllRCDisconnect() {
		for(Iterator<RemoteController> iterator = mControllers.iterator(); iterator.hasNext(); ) {
			RemoteController one = iterator.next();
			Packet packet = Packet.create(Packet.Pipe.TYPE_UDP, new InetSocketAddress(one.mAddr.getAddress(), SERVER_PORT), MessageHelper.createCmdDisconnectEvent());
			mRCServer.postSendData(packet);
		}
	}
	
	private void startHeartbeat() {
		if(mHeartbeatThread == null) {
			mHeartbeatThread = new HeartbeatThread();
			mHeartbeatThread.start();
		}
	}
	
	/**
	 * Runs on the send thread; the resulting channel is reported as TCP_STATUS_CONNECTED and added
	 * like an accepted client.
	 */
	public void connectServer(SocketAddress addr) {
		mRCServer.postConnectTCP(addr);
	}
	
	public void connectServer(String addr) {
		InetSocketAddress ia = new InetSocketAddress(addr, SERVER_PORT);
		
		connectServer(ia);
	}
	
	/**
	 * Only signals the heartbeat; that thread then tears down the server itself after its current
	 * sleep.
	 */
	public void forceStopServer() {
		if(mHeartbeatThread != null) {
			mHeartbeatThread.die();
		}
	}
	
	/**
	 * Controllers are removed while mRCServer is still set, because removeRC posts their
	 * disconnects through it.
	 */
	private void stopServer() {
		if(mRCServer != null) {
			removeAllRC();
			mRCServer.destory();
			mRCServer = null;
			LogUtils.printSimpleLog(TAG, "Network service stopped");
			
			if(mHeartbeatThread != null) {
				mHeartbeatThread.die();
			}
		}
	}
	
	private boolean isExistsRC(InetAddress ip) {
		for(RemoteController one : mControllers) {
			if(one.mAddr.getAddress().equals(ip)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The file path arrives in the screenshot callback, which starts a separate thread for the
	 * transfer instead of using the caller's thread.
	 */
	private void sendShotScreen(final InetAddress addr) {
		GLScreenShot gls = GLScreenShot.getInstance();
		gls.setSaveType(GLScreenShot.SAVE_TYPE_FILE);
		gls.registerCallback(new GLScreenShot.CallBack() {
			@Override
			public void onFinished(Object obj) {
				final String filePath = (String)obj;
				LogUtils.printSimpleLog(TAG, "Caputred: " + filePath);
				
				Thread thread = new Thread("PTSST") {
					@Override
					public void run() {
						FileTransfer ft = new FileTransfer(FileTransfer.MODE_SERVER);
						ft.sendFile(addr, filePath);
					}
				};
				thread.start();
			}
		});
		gls.shotScreen();
	}
	
	/**
	 * Runs on the calling receive thread; when the resource file is missing it still calls
	 * sendFile, with a null path.
	 */
	private void sendMobileResource(final InetAddress addr) {
		File file = new File(Environment.getDataDirectory()+"/data/"+AppConfig.mPackageName+"/ptsdk/m.z");
		FileTransfer ft = new FileTransfer(FileTransfer.MODE_CLIENT);
		if(file.exists()) {
			ft.sendFile(addr, file.getAbsolutePath());
		} else {
			LogUtils.printWarningLog(TAG, "Mobile Resource "+ file.getAbsolutePath()+" not found");
			ft.sendFile(addr, null);
		}
	}
	
	/*
	 * 只有UI在前台时才回应客户端的系统消息，包括心跳包、SysInfo消息等
	 */
	private void translate(Packet packet) {
		// rc is null for a sender that is not on the list, such as one removed after a heartbeat
		// timeout or a UDP scanner that never opened TCP.
		RemoteController rc = getRC(packet.mPipe.getIp());
		byte[] data = packet.mBytes;
		LogUtils.printSimpleLog(TAG, "Translate bytes len: " + data.length);
		if(MessageHelper.isControlMessage(data)) {
			mRCProcessor.process(rc, data);
		} else if(MessageHelper.isSystemMessage(data)) {
			if(mUIFront) {
				if(MessageHelper.isSysScanEvent(data)) {
					if(!AppConfig.mMobileSupport) {
						return;
					}
					// The reply reuses the incoming packet and its pipe, so the info goes back to
					// the scanner over the transport it used.
					packet.mBytes = MessageHelper.createSysInfoEvent(GlobalData.mResX, GlobalData.mResY, "TestHostName", AppConfig.mGameName, AppConfig.mPackageName);
					mRCServer.postSendData(packet);
				} else if(MessageHelper.isSysHeartEvent(data)) {
					if(rc != null) {//否则证明该设备在心跳超时后被移除
						// A heartbeat refills only 10000 HP, half the value setUIStatus gives, and
						// the same packet is echoed back as the reply.
						rc.mHP = 10 * 1000;
						mRCServer.postSendData(packet);
					}
				} else if(MessageHelper.isSysInfoEvent(data)) {
					
				}
			}
		} else if(MessageHelper.isCmdMessage(data)) {
			// Command messages are handled whatever the UI state, unlike system messages.
			if(MessageHelper.isCmdShotScreenEvent(data)) {
				sendShotScreen(packet.mPipe.getIp());
			} else if(MessageHelper.isCmdReqResourceEvent(data)) {
				LogUtils.printSimpleLog(TAG, "CMD: Request Resource");
				sendMobileResource(packet.mPipe.getIp());
			} else if(MessageHelper.isCmdReqDisconnectEvent(data)) {
				removeRC(packet.mPipe.getIp());
			} else if(MessageHelper.isCmdReqExitAppEvent(data)) {
				GrapeManager.getInstance().exitGame();
			}
			
		}
	}

}
