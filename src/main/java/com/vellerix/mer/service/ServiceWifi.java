/*
 * TCP counterpart of the Bluetooth service. In server mode a background thread listens on port
 * 54322 and registers each accepted socket as a buyer terminal. In client mode it connects to a
 * device found by address, initialises its kitchen terminal on success, and broadcasts the result
 * either way. startServer and onDestroy lock on the service, so a socket that opens after the
 * service is destroyed is closed at once. A port already in use sends a bind-exception broadcast
 * through both the global and the local broadcast channels.
 */
package com.vellerix.mer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceCtrl;
import com.vellerix.mer.device.DeviceWifi;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 不能多次startServer，需要做一下检测
 * */
public final class ServiceWifi extends ServiceTerm{
	public static final String ACTION_BIND_EXCEPTION 	="ACTION_BIND_EXCEPTION";//发送广播的action  端口被占用
    ServerSocket _wifiServerSocket =null;//wifi服务器
	/**
	 * Set before the thread starts, so a second call made before the socket exists is rejected;
	 * the finally block clears it.
	 */
	private volatile boolean _serverRunning =false;//服务器线程是否在运行
	private boolean _destroyed =false;//服务是否已销毁
	@Override
	protected	void connAsClient(final String addr){
		final DeviceBase device =DeviceCtrl.getInstance().get(addr);
		device.conn(new CallbackConn() {
			@Override
			public void suc() {
				_termCtrl.getTermKitchen(addr).init(ServiceWifi.this);
				// Both outcomes report device.isConn() rather than a fixed value, so receivers see
				// the device's actual state.
				sendNoticeOfConnStateChanged(addr, device.isConn());
			}
			@Override
			public void fail() {
				sendNoticeOfConnStateChanged(addr, device.isConn());
			}
		});
	}
	@Override
	protected	synchronized void startServer(){
        // Either flag alone blocks a restart: a thread still opening, or a socket still open.
        if(_serverRunning || (_wifiServerSocket !=null && !_wifiServerSocket.isClosed())){
        	log("openServerSocket-该服务器已打开，请勿重复打开");
        	return;
        }
        _serverRunning =true;
    	new Thread(){
	        @Override
	        public void run() {
	        	try {
					ServerSocket serverSocket =new ServerSocket(54322);
					// Publishing under the lock closes the race with onDestroy: if destroy already
					// ran, it found no socket to close, so it is closed here.
					synchronized(ServiceWifi.this){
						_wifiServerSocket =serverSocket;
						if(_destroyed){
							serverSocket.close();
							return;
						}
					}
			        sendNoticeOfServerStarted();
	        		while(true){//循环接收客户端连接
		                // accept blocks until a client connects; closing the socket from onDestroy
		                // makes it throw IOException, which ends the loop.
		                Socket sock =_wifiServerSocket.accept();
		                DeviceWifi device =new DeviceWifi(sock);
		                _termCtrl.addTermBuyer(ServiceWifi.this,device);
		                String addr =MyUtils.addBugPrintAddrNull(getClass(),device,"ServiceWifi-startServer-33");
		                sendNoticeOfConnStateChanged(addr, true);
	        		}
				} catch (BindException e) {e.printStackTrace();
					sendNoticeOfBindException();
				} catch (IOException e) {e.printStackTrace();
					if(_wifiServerSocket !=null){
						try {
							_wifiServerSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				} finally {
					// Clearing this lets startServer retry later, for example after the port was
					// busy.
					_serverRunning =false;
				}
	        }
    	}.start();
	}
	@Override
	public void onDestroy() {
		synchronized(this){
			_destroyed =true;
			if(_wifiServerSocket !=null){
				try {
					_wifiServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.onDestroy();
	}
	private void sendNoticeOfBindException(){
		MyUtils.addBugInfo(getClass(), 8, "");
		Intent intent =new Intent();
		intent.setAction(ACTION_BIND_EXCEPTION);
		// The same intent goes to global receivers here and to in-app receivers through
		// LocalBroadcastManager below.
		sendBroadcast(intent);
		// ActKitchen listens through the LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
