/*
 * Keeps polling for new orders on a background HandlerThread, every 47 seconds, and polls at once
 * when a push message reports a new order. The polling logic is picked from the current shop's
 * notice setting and type when the handler is built, and again after each login. onCreate
 * registers this service with the push receiver and builds the handler, so it must run before any
 * start command or push. handleMessage schedules the next poll only while a logic object is set,
 * so a null logic halts the cycle until a push or start command sends a new message.
 */
package com.vellerix.mer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.seldevan.common.util.MainDOBase;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.bgypsl.order.LogicOrderNew;
import com.seldevan.water.order.LogicWaterOrderNew;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.receiver.PushMessageReceiver;

public abstract class ServiceBase extends Service implements PushMessageReceiver.HandlerNewOrder {
	private ServiceHandler serviceHandler;
	private Looper serviceLooper;
	public interface IGetNew{
		public void rqGetNew();
	}	
	private final class ServiceHandler extends Handler {
		private IGetNew logic;
		public ServiceHandler(Looper looper) {
			super(looper);
			initIGetNew();
			ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
				@Override
				public void login() {
					initIGetNew();
				}
			});
		}
		/**
		 * Sets logic to null when the shop id needs no notice or the shop is TYPE_LEND. Otherwise
		 * it uses the water or BGYPSL order logic singleton, and any other type falls to the
		 * general order logic.
		 */
		void initIGetNew(){
			long sid =ShopBean.getIns().getId();
			if(!MyUtils.needNotice(sid)){
				logic =null;
				return;
			}
			switch(ShopBean.getIns().getType()){
				case ShopType.TYPE_WATER:
					logic =LogicWaterOrderNew.getIns(ServiceBase.this);
					break;
				case ShopType.TYPE_LEND:
					logic =null;
					break;
				case ShopType.TYPE_BGYPSL:
					logic =LogicOrderNew.getIns(ServiceBase.this);
					break;
				default:
					logic =com.seldevan.mer.order.LogicOrderNew.getIns(ServiceBase.this);
					break;
			}
		}
		@Override
		public void handleMessage(Message msg) {
			if(logic!=null){
				logic.rqGetNew();
				// The poll reschedules itself, so one message keeps a 47-second cycle going for as
				// long as logic stays non-null.
				serviceHandler.sendEmptyMessageDelayed(0, 47000);					
			}
		}
	}
	@Override
	public void handlerNewOrder(Long orderId,int orderType,Long orderCourId) {
		// Dropping pending what-0 messages first makes a push restart the cycle from now instead
		// of running a second cycle beside the first.
		serviceHandler.removeMessages(0);
		serviceHandler.sendEmptyMessage(0);
	}
    @Override
    public void onCreate() {
        super.onCreate();
		PushMessageReceiver.setHandlerNewOrder(this);
		DBFactory.getDBNetRequest(this);
        // 启动线程
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The first poll waits the full 47 seconds; after that handleMessage keeps the cycle
    	// running.
    	serviceHandler.sendEmptyMessageDelayed(0, 47000);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread and drops any poll still queued.
        serviceLooper.quit();
        super.onDestroy();
    }
}
