/*
 * Runs UDP and TCP servers on one port and splits the work across threads. Two receive threads
 * loop on their server's receive and pass each packet to the CallBack; a packet without bytes is
 * the notice of a newly accepted TCP channel. All sends, TCP connects and disconnects are posted
 * to one handler thread, so they run one at a time in posting order. startSender must run before
 * any post method, since those use the handler it creates.
 */
package com.talsavia.ptsdk.remote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.talsavia.ptsdk.utils.LogUtils;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

public class RCServer {
	private static final String TAG = "RCServer";
	private UDPServer mUDPServer = null;
	private TCPServer mTCPServer = null;
	private CallBack mCallBack = null;
	private ReceiveThread mUDPReceiveThread = null;
	private ReceiveThread mTCPReceiveThread = null;
	private HandlerThread mSendThread = null;
	private RCThreadHandler mSendThreadHandler = null;
	
	public RCServer(int port, CallBack callback) {
		mUDPServer = new UDPServer(port);
		mTCPServer = new TCPServer(port);
		mCallBack = callback;
	}
	
	/**
	 * Clears the loop flags and stops the send looper, then waits a second so the threads can
	 * leave their loops before the servers they use are destroyed.
	 */
	public void destory() {
		stopReceiver();
		stopSender();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mUDPServer.destory();
		mTCPServer.destory();
	}
	
	public void postConnectTCP(final SocketAddress addr) {
		mSendThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				SocketChannel socketChannel = mTCPServer.connect(addr);
				mCallBack.onStatusChanged(CallBack.TCP_STATUS_CONNECTED, socketChannel);
			}
		});
	}
	
	public void postDisconnectTCP(final SocketChannel sc) {
		mSendThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mTCPServer.disconnect(sc);
				mCallBack.onStatusChanged(CallBack.TCP_STATUS_DISCONNECTED, sc);
			}
		});
	}
	
	/**
	 * Unlike the overload, this destroys the whole TCP server and reports no status.
	 */
	public void postDisconnectTCP() {
		mSendThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mTCPServer.destory();
			}
		});
	}

	public void startSender() {
		if(mSendThread == null) {
			// Uses the urgent-audio priority, higher than that of default threads.
			mSendThread = new HandlerThread("PTST", Process.THREAD_PRIORITY_URGENT_AUDIO);
			mSendThread.start();
			mSendThreadHandler = new RCThreadHandler(mSendThread.getLooper());
		}
	}
	
	public void stopSender() {
		if(mSendThread != null) {
			mSendThread.quit();
			mSendThread = null;
		}
	}

	public void startReceiver() {
		if(mUDPReceiveThread == null) {
			mUDPReceiveThread = new ReceiveThread("PTURT", mUDPServer);
			mTCPReceiveThread = new ReceiveThread("PTTRT", mTCPServer);
			mUDPReceiveThread.start();
			mTCPReceiveThread.start();
		}
	}
	
	/**
	 * A cleared flag cannot stop a thread blocked in receive, so each server's wakeup is called
	 * after it; the loop exits once receive returns.
	 */
	public void stopReceiver() {
		if(mUDPReceiveThread != null) {
			mUDPReceiveThread.mRunning = false;
			mUDPReceiveThread = null;
			mUDPServer.wakeup();
		}
		
		if(mTCPReceiveThread != null) {
			mTCPReceiveThread.mRunning = false;
			mTCPReceiveThread = null;
			mTCPServer.wakeup();
		}
	}

	public void postSendData(Packet.Pipe pipe, byte[] data) {
		Message msg = Message.obtain();
		msg.what = RCThreadHandler.MSG_SEND_DATA;
		msg.obj = Packet.create(pipe, data);
		mSendThreadHandler.sendMessage(msg);
	}
	
	public void postSendData(Packet packet) {
		Message msg = Message.obtain();
		msg.what = RCThreadHandler.MSG_SEND_DATA;
		msg.obj = packet;
		mSendThreadHandler.sendMessage(msg);
	}

	/**
	 * A packet whose type has no server, including type zero, is dropped without a log.
	 */
	private void sendData(Packet packet) {
		if(packet == null) {
			LogUtils.printWarningLog(TAG, "No available connection");
			return;
		} 
		
		if(packet.mPipe.mType == Packet.Pipe.TYPE_UDP && mUDPServer != null) {
			mUDPServer.send(packet);
		} else if(packet.mPipe.mType == Packet.Pipe.TYPE_TCP && mTCPServer != null) {
			mTCPServer.send(packet);
		}
	}

	private class RCThreadHandler extends Handler {
		private static final int MSG_SEND_DATA = 1;
		
		public RCThreadHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SEND_DATA:
				sendData((Packet)msg.obj);
				break;
			}
		}
	};
	
	private class ReceiveThread extends Thread {
		private volatile boolean mRunning = true; //还活着吗？Am I still alive ? 
		private NetServer mNetServer = null;
		
		public ReceiveThread(String name, NetServer netServer) {
			super(name);
			mNetServer = netServer;
		}
		
		@Override
		public void run() {
			LogUtils.printSimpleLog(TAG, getName() + ": Receiver thread started!!");
			while(mRunning) {
				// receive may return null; such rounds are skipped and the loop checks the flag
				// again.
				Packet packet = mNetServer.receive();
				if(packet != null && mCallBack != null) {
					if(packet.mBytes != null) {
						mCallBack.onReceive(packet);
					} else {
						mCallBack.onStatusChanged(CallBack.TCP_STATUS_ACCEPTED, packet.mPipe.mAddr);
					}
				}
			}
			
			LogUtils.printSimpleLog(TAG, getName() + ": Receiver thread exited!!");
		}

	}
	
	/**
	 * CONNECTED reports a channel from postConnectTCP, ACCEPTED one accepted by the TCP server,
	 * and DISCONNECTED one closed through postDisconnectTCP; obj is the SocketChannel in each
	 * case.
	 */
	public interface CallBack {
		public static final int TCP_STATUS_CONNECTED = 1;
		public static final int TCP_STATUS_ACCEPTED = 2;
		public static final int TCP_STATUS_DISCONNECTED = 3;
		public void onReceive(Packet packet);
		public void onStatusChanged(int status, Object obj);
	}
}
