/*
 * Chooses from the start intent whether the service acts as a terminal-link server or client. It
 * calls startServer or connAsClient, which subclasses implement, and gives them helpers that
 * broadcast connection changes and server start. The terminal controller is taken in onCreate, so
 * it is ready before any start command reaches a subclass.
 */
package com.vellerix.mer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vellerix.mer.device.TermCtrl;

public abstract class ServiceTerm extends Service {
	/**
	 * Set again on every start command that carries an intent.
	 */
	protected boolean _isServer;
	protected TermCtrl _termCtrl;
	public static final int  HANELER_WHAT_MSG 			=0;//单纯发一段信息
	public static final int  HANELER_WHAT_CONN_SUC 		=1;//蓝牙，连接成功，监听并实现
	public static final int  HANELER_WHAT_CONN_ERROR 	=2;//蓝牙，连接失败，监听并实现
	public static final char OPT_ADD_ORDER 				='2';//去做，新订单
	public static final char OPT_CANCEL_ORDER 			='3';//去做，订单被取消
	public static final char OPT_SET_ORDER 				='4';//叫号单，服名和电话去取单
	public static final char OPT_URG_ORDER 				='5';//叫号单，加急
	/**
	 * NOTICE_CONN_STATUS and INTENT_EXTRA_IS_SERVER share the key "A", but one goes in broadcasts
	 * and the other in start intents, so they never meet in one intent.
	 */
	public static final String NOTICE_CONN_STATUS 		="A";//发送广播。通知连接成功还是失败
	public static final String NOTICE_ADDR 				="G";//发送广播。连接的地址
	public static final String INTENT_EXTRA_IS_SERVER 	="A";//请求startService的时候，附加参数：是否是服务器，true，服务器，false，客户端
	public static final String INTENT_EXTRA_ADDR 		="B";//请求startService的时候，附加参数：客户端连接的时候，需要的地址信息
	public static final String ACTION_CONN_CHANGED 		="ACTION_CONN_CHANGED";//发送广播的action
	public static final String ACTION_SERVER_STARTED 	="ACTION_SERVER_STARTED";//发送广播的action  服务器开启了
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        _termCtrl =TermCtrl.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent, as on a sticky restart, leaves the role unchanged and starts nothing.
    	if(intent ==null){
    		return super.onStartCommand(intent, flags, startId);
    	}
    	// A missing extra defaults to false, so the service starts as a client.
    	_isServer =intent.getBooleanExtra(INTENT_EXTRA_IS_SERVER, false);
    	if(_isServer){
    		startServer();
    	}else{
    		// addr is null when the intent carries no address extra.
    		final String addr =intent.getStringExtra(INTENT_EXTRA_ADDR);
    		connAsClient(addr);
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    protected abstract	void connAsClient(String addr);
    protected abstract	void startServer();
    protected	void log(String msg){Log.i("ServiceWifi",msg);}
	protected	void sendNoticeOfConnStateChanged(String addr,boolean isConn){
		log("sendNoticeOfConnAccept-isConn = "+isConn);
		Intent intent =new Intent();
		intent.setAction(ACTION_CONN_CHANGED);
		// Receivers of ACTION_CONN_CHANGED read a boolean status under NOTICE_CONN_STATUS and the
		// remote address under NOTICE_ADDR.
		intent.putExtra(NOTICE_CONN_STATUS, isConn);
		intent.putExtra(NOTICE_ADDR,addr);
		sendBroadcast(intent);
	}
	protected	void sendNoticeOfServerStarted(){
		Intent intent =new Intent();
		intent.setAction(ACTION_SERVER_STARTED);
		sendBroadcast(intent);
	}
}
