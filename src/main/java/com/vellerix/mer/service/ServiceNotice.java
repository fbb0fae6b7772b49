/*
 * Polls the server every 3 seconds for new pay-code orders, speaks a payment alert for them, and
 * hands each batch to registered watchers on the main thread. loginCheck runs after each login and
 * again once text-to-speech is ready. For shop types 1 to 3 it builds the query URL and starts the
 * polling thread once; any other type interrupts and drops the thread. The thread remembers the
 * newest order time it has seen, so later requests ask only for newer orders. A busy flag skips a
 * round while a request is still in flight, and clients add or remove watchers through the
 * LocalBinder.
 */
package com.vellerix.mer.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.payCode.BeanOrderPay;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceNotice extends Service{
	public interface OnOrderPayCodeNewWatcher{
		public void hasNewOrders(List<BeanOrderPay> beans);
	}
	private String tag ="ServiceNotice";
	private String _urlGetPayCodeOrdersNew;
	/**
	 * A HashSet ignores a watcher registered twice.
	 */
	private Set<OnOrderPayCodeNewWatcher> _watchersOrderPayCodeNew;
	private Thread _threadPayCode;
	private final IBinder binder =new LocalBinder();
	private TextToSpeech tts;
	public class LocalBinder extends Binder {
	    public ServiceNotice getService() {
	        return ServiceNotice.this;
	    }
		public void addOrderPayCodeNewWatcher(OnOrderPayCodeNewWatcher watcher) {
			_watchersOrderPayCodeNew.add(watcher);
		}
		public void removeOrderPayCodeNewWatcher(OnOrderPayCodeNewWatcher watcher) {
			_watchersOrderPayCodeNew.remove(watcher);
		}
	}
    @Override
    public IBinder onBind(Intent arg0) {
		Log.d(tag, "onBind");
        return binder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
		Log.d(tag, "onCreate");
		final ShopBean shop =ShopBean.getIns();
		_watchersOrderPayCodeNew =new HashSet<OnOrderPayCodeNewWatcher>();
		shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				loginCheck(shop);
			}
		});
		// Speech setup finishes asynchronously, so loginCheck is also called here to start polling
		// once alerts can be spoken; the login watcher covers later logins.
		tts =new TextToSpeech(this,new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
		            tts.setLanguage(Locale.CHINESE);
		            loginCheck(shop);
		        }
			}
		});
    }
    private void loginCheck(ShopBean shop){
		byte st =shop.getType();
		// For the one shop id compared here, loginCheck changes nothing: no URL is built and the
		// thread is left as it is.
		if(shop.getId() !=49547122L){
	    	switch(st){
	    	case 1:
	    	case 2:
	    	case 3:{
	    		// The URL ends in timeBegin= because the polling thread appends its last seen time
	    		// on each request; a running thread reads the new URL on its next round.
	    		_urlGetPayCodeOrdersNew ="qrcode/getNew1?fk="+ShopBean.getIns().getId()+"&editor="+ShopBean.getIns().getUid()+"&timeBegin=";
	    		if(_threadPayCode ==null){
	    			initThreadPayCode();
	    		}
	    	}break;
	    	default:
    			// The interrupt ends the thread at its next sleep, whether it lands during the
    			// sleep or earlier.
    			if(_threadPayCode !=null){
    				_threadPayCode.interrupt();
    			}
    			_threadPayCode =null;
	    		break;
	    	}
		}
    }
    /**
     * A Handler built without a looper uses the thread that constructs the service, so watchers
     * are called on that thread and not on the network thread.
     */
    private Handler _mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			List<BeanOrderPay> orders =(List<BeanOrderPay>) msg.obj;
			Iterator<OnOrderPayCodeNewWatcher> itr =_watchersOrderPayCodeNew.iterator();
			while (itr.hasNext()) {
				itr.next().hasNewOrders(orders);
			}
		}
    };
    private void initThreadPayCode(){
    	_threadPayCode =new Thread(){
    		// time holds the newest order time seen, and 0 means no orders have been fetched yet.
    		// busy is true while a request is outstanding.
    		volatile long time =0L;
    		volatile boolean busy;
    		@Override
            public void run() {
    			final String AlertText =getResources().getString(R.string.pay_suc_alert);
    			while(true){
    				// While busy, this round sends nothing but still sleeps 3 seconds.
    				if(!busy){
    				busy =true;
        			NetBbg.getBbgNoAuth(new StringBuilder(_urlGetPayCodeOrdersNew).append(time),
        					new Callback() {
								@Override
								public void onFailure(Call arg0, IOException arg1) {busy =false;}
								@Override
								public void onResponse(Call arg0, Response response) throws IOException {
									// The finally block clears busy even on an early return or a
									// JSON error, and onFailure clears it too, so polling never
									// stalls.
									try {
					        		String rs =response.body().string();
					        		if(!response.isSuccessful() || rs.length() ==0){
					        			return;
					        		}
					        		try {
										JSONArray ja =new JSONArray(rs);
										final int len =ja.length();
										// On the first fetch only orders with status 4 are
										// announced; later fetches announce every returned order.
										// So if the first reply holds three orders and one has
										// status 4, one alert is spoken.
										final boolean isNew =time ==0;
										final List<BeanOrderPay> listOrder =new ArrayList<>(len);
										final StringBuilder sbText =new StringBuilder();
										for(int i =0;i<len;i++){
											final JSONObject jo =BbgJSONUtil.getJSONObjectAt(ja, i);
											final BeanOrderPay order =new BeanOrderPay(jo);
											if(isNew){
												if(order.getStatus() ==4){
													// The "?" in the alert text is replaced by the
													// order's input fee as money.
													sbText.append(AlertText.replace("?",MyUtils.getMoneyNum(order.getFeeInput())));
												}
											}else{
												sbText.append(AlertText.replace("?",MyUtils.getMoneyNum(order.getFeeInput())));
											}
											// Orders are kept newest first, so element 0 always
											// holds the largest time.
											addToList(listOrder,order);
										}
										if(!listOrder.isEmpty()){
											final long timeMax =listOrder.get(0).getTime();
											// time only grows. For orders with times 100, 250 and
											// 180, the list becomes 250, 180, 100 and time becomes
											// 250.
											if(time<timeMax){
												time =timeMax;
											}
										}
										if(sbText.length() >0){
											speak(sbText);
										}
										// The message is sent even when the list is empty, so
										// watchers may get an empty list.
										final Message msgOrder= _mHandler.obtainMessage();
										msgOrder.obj =listOrder;
										_mHandler.sendMessage(msgOrder);
									} catch (JSONException e) {e.printStackTrace();}
									} finally {busy =false;}
								}
								// 按时间从新到旧插入
								void addToList(List<BeanOrderPay> listOrder,BeanOrderPay order){
									// The order goes in before the first entry with a smaller
									// time. An equal time lands after the existing ones: inserting
									// 180 into 250, 180, 100 gives 250, 180, 180, 100.
									final long time =order.getTime();
									final int len =listOrder.size();
									for(int i=0;i<len;i++){
										if(listOrder.get(i).getTime()<time){
											listOrder.add(i,order);
											return;
										}
									}
									listOrder.add(order);
								}
        					});
    				}
        			try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Interruption during the sleep, or an interrupt flag left set from
						// earlier, ends the thread here.
						return;
					}
    			}
            }
    	};
		_threadPayCode.start();    	
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(tag, "onUnbind");
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
		Log.d(tag, "onDestroy");
		if(_threadPayCode !=null){
			_threadPayCode.interrupt();
		}
		// The speech engine is stopped and released with the service, so speak must not be called
		// after onDestroy.
		tts.stop();
		tts.shutdown();
    }
    
    public final @SuppressLint("NewApi") void speak(CharSequence text){
		// QUEUE_ADD appends each alert after anything already queued, so consecutive payments are
		// all spoken in turn.
		tts.speak(text, TextToSpeech.QUEUE_ADD, null,null);//所有的音频内容队尾添加，不覆盖    
    }
}
