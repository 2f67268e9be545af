/*
 * Service that keeps one TCP connection to the server and reads it on a background TcpReceiver
 * thread. Each frame is republished as an "action_socket_data" broadcast whose "json" extra holds
 * the frame's JSON text. reConnect runs when the service is started and after a connectivity
 * change while the app reports pber started. Each reConnect stops the previous receiver and closes
 * the socket before starting a new one. A frame is a two-byte FFFE header, a four-byte length and
 * that many UTF-8 bytes, parsed into SocketData4j so its cmd can update app state. Status
 * broadcasts such as "ready", "error" and "offline" use the same action and extra.
 */
package com.telmetia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.altario.app.util.DataUtil;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;
import com.telmetia.app.entity.SocketData4j;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.util.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * 重连接 
 */
public class ReConnectService extends Service {

	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private Context ctx ;
	/**
	 * Static and shared by every receiver; each new receiver overwrites it with its own socket.
	 */
	private static Socket mSocket;
	private TcpReceiver mTcpReceiver;
	private MyApplication mApp ;
	private SysConfig mSysConfig ;
	
	@Override
	public void onCreate() {
		this.ctx = this;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(reConnectionBroadcastReceiver, mFilter);
		mApp = (MyApplication)getApplication();
		mSysConfig = mApp.getSysConfig();
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		reConnect();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 广播接受者 网络状态变化, 重新连接
	 */
	BroadcastReceiver reConnectionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			Log.d("netChange", "网络状态已经改变");
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();
			MyApplication app = MyApplication.getInstance();
			// No active network: the user is marked offline and pber stopped, and the socket is
			// closed.
			if (info == null ) {
				DialogUtil.showToastCust(app, "网络断开,用户已离线!");
				sendBroadcasetMsg("offline",null);
				app.setPberStoped();
				SocketUtil.closeSocketTcp();
			} else if (info.isAvailable() && info.isConnected() && app.isPberStarted()) {
				DialogUtil.showToastCust(app, "正在重连...");
				reConnect();
			}
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(reConnectionBroadcastReceiver);
		if(mTcpReceiver != null){
			mTcpReceiver.stopRunning();
		}
		LogMe.e("ReConnectService", "------ReConnectService destroyed-------");
		SocketUtil.closeSocketTcp();
		super.onDestroy();
	}
	
	/**
	 * 	//启动socket 监听、通知  
	 */
	public synchronized void reConnect(){
	
		startSocketListener();
	}
	
	private void sendBroadcasetMsg(String cmd ,String msg){

		Intent intent = new Intent();
		
		Gson g = new Gson();
		SocketData4j bean = new SocketData4j();
		bean.cmd = cmd;
		bean.msg = msg;
		// The status travels as JSON under "json", the same key and action used for server frames;
		// msg may be null.
		intent.putExtra("json", g.toJson(bean));
		
		intent.setAction("action_socket_data");
		ctx.sendBroadcast(intent);
	}

	/**
	 * 启动socket接收线程
	 */
	public void startSocketListener() {
		// The old thread is only flagged. Closing the socket makes its next stream call throw, and
		// because it is no longer running it exits without broadcasting an error.
		if (mTcpReceiver != null) {
			mTcpReceiver.stopRunning();
			SocketUtil.closeSocketTcp();
		}
		mTcpReceiver = new TcpReceiver();
		mTcpReceiver.start();
	}

	public class TcpReceiver extends Thread {
		/**
		 * Boxed so null means never set; isRunning turns null into true, and volatile makes
		 * stopRunning from another thread visible.
		 */
		private volatile Boolean mIsRunning;
		private DataInputStream mDataInput;

		public boolean isRunning() {
			if (mIsRunning == null) {
				mIsRunning = true;
			}
			return mIsRunning;
		}

		public void stopRunning() {
			mIsRunning = false;
		}

		public void run() {
			try {
				//get ip_port 
				String ip_port = mApp.getSysConfig().getBdr_ip_port_default();//ip_port_default
				LogMe.d("ReconnectService","=======reConnect==="+"ip_port"+ip_port);
				// Expects "host:port". A missing colon or a non-numeric port throws into the outer
				// catch, which broadcasts "error".
				String[] arr = ip_port.split(":");
				String ip =  arr[0];
				int port = Integer.parseInt(arr[1]);
				
				mSocket = SocketUtil.initTcpSocket(ip, port);
				// With a null socket no "ready" is sent, and getInputStream below throws into the
				// outer catch.
				if(mSocket != null ){
					sendBroadcasetMsg("ready",null);
				}
				Gson g = new Gson();
				LogMe.d("===========listening socket=============="+"mSocket："+mSocket);
				mDataInput = new DataInputStream(mSocket.getInputStream());
				while (isRunning()) {
					try {
						// Reads only when bytes are already buffered, so an idle loop keeps
						// rechecking isRunning instead of blocking.
						if (mDataInput.available() > 0) {
							byte[] buffer = new byte[2];// 消息类型
							int len = mDataInput.read(buffer, 0, 2);
							if (len == -1) {
								continue;
							}
							// Completes a one-byte short read so the two-byte header is always
							// whole.
							if (len == 1) {
								mDataInput.readFully(buffer, 1, 1);
							}
							String heard = DataUtil.getHexString(buffer);
							// A frame without this header is skipped two bytes at a time, and the
							// next bytes are read as a new header.
							if ("FFFE".equals(heard)) {

								buffer = new byte[4];// 数据内容长度
								mDataInput.readFully(buffer, 0, 4);
								int dataLength = DataUtil.bytes4ToInt(buffer);
								// The IOException reaches the inner catch and ends the loop.
								if (dataLength < 0) {
									throw new IOException("invalid data length: " + dataLength);
								}
								// Capacity is capped at 8192, and each read asks for at most the
								// remaining bytes; for example, 20000 bytes arrive in reads of at
								// most 8192, 8192 and 3616.
								ByteArrayOutputStream bufferJson = new ByteArrayOutputStream(Math.min(dataLength, 8192));
								byte[] chunk = new byte[8192];
								int sumLen = 0;
								int readLen = 0;
								while (sumLen < dataLength) {
									readLen = mDataInput.read(chunk, 0, Math.min(chunk.length, dataLength - sumLen));
									if (readLen == -1) {
										throw new EOFException();
									}
									bufferJson.write(chunk, 0, readLen);
									sumLen = sumLen + readLen;
								}
								String data = new String(bufferJson.toByteArray(), "UTF-8");
								LogMe.d("data=======" + data);
								// 转换对象 ，发送广播

								SocketData4j bean = g.fromJson(data, SocketData4j.class);
								setGlobalData(bean);
								
								Intent intent = new Intent();
								intent.putExtra("json", data);
								intent.setAction("action_socket_data");
								// Broadcasts the raw JSON text, not the parsed bean, after the app
								// state has been updated.
								mApp.sendBroadcast(intent);
							}
						}
						// Because of this continue, the break below runs only after an exception,
						// so any read or parse failure ends the loop.
						continue;

					} catch (Exception e) {
						e.printStackTrace();
						// A receiver that was stopped has lost its socket on purpose.
						if (isRunning()) {
							sendBroadcasetMsg("error","连接服务器失败！请检查服务器状态！");
						}
					}
					break;
				}
				// Whoever stops a receiver closes its socket; the shared one may be a newer receiver's.
				if (isRunning()) {
					SocketUtil.closeSocketTcp();
				}
				LogMe.e("-==TcpReceiver=======OVER==========");

			} catch (Exception e) {
				e.printStackTrace();
				LogMe.e("-==TcpReceiver================="+e.getMessage());
				sendBroadcasetMsg("error","连接服务器失败！");
			}
		}
		
		private void setGlobalData(SocketData4j bean){
			
			// PBJ_STOP and logout have the same effect: pber is marked stopped.
			if("PBJ_STOP".equals(bean.cmd)){
				mApp.setPberStoped();
			}else if("logout".equals(bean.cmd)){
				mApp.setPberStoped();
			}
			
			// The creator id is stored only when the frame carries a list and a non-empty
			// creatorId.
			if(bean.list != null &&  Validator.isNotEmpty(bean.creatorId)){
				mApp.setCurrSportCreatorId(bean.creatorId);
			}
		}

	}
}
