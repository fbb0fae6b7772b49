package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.seldevan.common.activity.ActLoginBase;
import com.seldevan.common.activity.AppManager;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.FirstPage;
import com.seldevan.cons.ShopStatus;
import com.seldevan.cons.ShopType;
import com.seldevan.ct.sample.ActSample;
import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.canteen.ActCanteen;
import com.seldevan.mer.filling.ActFillingPos;
import com.seldevan.mer.hr.ShopPerm;
import com.seldevan.mer.kitchen.ActKitchen;
import com.seldevan.mer.order.ActStat;
import com.seldevan.mer.payCode.ActPayCode;
import com.seldevan.mer.shop.stall.LogicStall;
import com.seldevan.pupil.ActPupilClas;
import com.seldevan.pupil.ActPupilMain;
import com.seldevan.supply.buy.LogicSupply;
import com.seldevan.wholesale.level.ActSalesman;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.seldevan.mer.buy.cashier.ActCashier;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.device.printer.DBPrinter;
import com.vellerix.mer.service.MyMqttService;
import com.vellerix.mer.service.Service1;
import com.vellerix.mer.service.ServiceLive;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 登录
 */
public final class LoginActivity extends ActLoginBase{
	
	/**
	 * The same extra key carries a URL string to ActWebView and a boolean auto-login flag to the
	 * next screen.
	 */
	public static final String INTENT_AUTO_LOGIN="A";
	
	@InjectView(id=R.id.al_v_main)
	private View vMain;
	
	@InjectView(id=R.id.al_course,click="onClickCallBack")
	private TextView tvCourse;
	
	@InjectView(id=R.id.al_regist,click="onClickCallBack")
	private TextView tvRegister;
	
	private ShopBean mShop=ShopBean.getIns();
	
	private boolean isExit=false;
	
	public void onClickCallBack(View v){
		switch (v.getId()) {
		case R.id.al_course:
			Intent it=new Intent(this,ActWebView.class);
			it.putExtra(INTENT_AUTO_LOGIN,AppContext.utils.URL_NEW_USER);
			startActivity(it);
			break;
		case R.id.al_regist:
			showDialogMarketter();
			break;
		}
	}
	
	@Override
	protected void loginSuc(boolean isAutoLogin) {
		checkShopStatus(isAutoLogin);
	}
	
	@Override
	protected void loginFail(JSONObject jo) {
		// A missing code reads as 0. Codes other than 23 and 26 give the user no feedback here.
		switch (BbgJSONUtil.getInt(jo, "code", 0)) {
		case 23:
			showDialogRegist();
			break;
		case 26:
			Toast.makeText(this,BbgJSONUtil.getString(jo, "msg"),0).show();
			break;
		}
	}
	
	@Override
	protected String getUrlLogin() {
		return "shop/login";
	}
	
	private void showDialogMarketter(){
		
		final View v=LayoutInflater.from(this).inflate(R.layout.dialog_et,null);
		final EditText etMno=(EditText)v.findViewById(R.id.det);
		etMno.setHint(R.string.lg_dm);
		final AlertDialog dialog=new AlertDialog.Builder(this)
		.setTitle(R.string.lg_d_mno)
		.setView(v)
		.setPositiveButton(R.string.confirm,null)
		.setNegativeButton(R.string.lg_dbt_bbg,null)
		.create();
		dialog.show();
		
		// These listeners are attached after show() because getButton returns null before that.
		// Setting them here instead of in the builder keeps the dialog open on an empty number or
		// a failed lookup. It is dismissed only on code 24.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mno=etMno.getText().toString().trim();
				if("".equals(mno)){
					showDialogMnoNull();
				}else{
					rqGetMarketterId(mno,dialog);
				}
			}
		});
		
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyUtils.call(LoginActivity.this, "13800000001");
			}
		});
	}
	
	private void showDialogMnoNull(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.lg_t_mno)
		.setPositiveButton(R.string.lg_bt_bbg2,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.call(LoginActivity.this, "13800000002");
			}
		})
		.setNegativeButton(R.string.lg_bt_bbg1,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.call(LoginActivity.this, "13800000001");
			}
		})
		.create()
		.show();
	}
	
	private void rqGetMarketterId(final String mno,final AlertDialog dialogMarketter){
		Map<String ,Object> map=new HashMap<String, Object>();
		map.put("username",mno);
		String url=MyProperUtil.getUrl(this, "get_marketter_id");
		new DhNet(url,map).doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				switch (BbgJSONUtil.getInt(response.jSON(), "code", 0)) {
				case 24:
					dialogMarketter.dismiss();
					// With no uid the full registration screen opens, otherwise the next step. The
					// marketer id from "data" defaults to 0 when absent.
					Class<?> c=AppContext.uid==null?ActRegist.class:ActRegistNext.class;
					Intent intent=new Intent(LoginActivity.this,c);
					intent.putExtra("uid",AppContext.uid);
					intent.putExtra("1",BbgJSONUtil.getLong(response.jSON(), "data", 0L));
					LoginActivity.this.startActivityForResult(intent, 0);
					break;
				default:
					Toast.makeText(LoginActivity.this, BbgJSONUtil.getString(response.jSON(),"message"), 0).show();
					break;
				}
			}
		});
	}
	
	private void showDialogRegist(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.lg_dm_regist)
		.setNegativeButton(R.string.cancel,null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogMarketter();
			}
		})
		.create()
		.show();
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	/**
	 * The order matters. printCont and the stall and level data are set up before the next screen
	 * is created. finish() removes the login screen from the back stack.
	 */
	private void gotoNextAct(boolean isAutoLogin){
 		
		SharedPref spf=SharedPref.getIns();
		AppContext.printCont=spf.getPrintCont();
		if(mShop.getPrinterSn()!=null){
 			// This forces bit 0 on when a printer serial exists and keeps the other stored bits.
 			AppContext.printCont|=1;//打印订单
			DBPrinter.getIns(this).insertCloud(DBAccount.getIns());
 		}
		
		if(mShop.isStore()){
			LogicStall.getIns().initDbStall(this);//初始化摊位数据
		}
		
		switch (mShop.getType()) {
		case ShopType.TYPE_WATER:
		case ShopType.TYPE_WHOLESALER:
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
		case ShopType.TYPE_STORE_MAIN:
		case ShopType.TYPE_STORE_LOW:
		case ShopType.TYPE_INNER_MAKER:
			LogicLevel.initIns(this);//初始化logicLevel
			break;
		default:
			break;
		}
		
		//开启订单推送服务
		if(MyUtils.needNotice(mShop.getId())){
			Intent intentService=new Intent(this,Service1.class);
			startService(intentService);
		}
		Intent intent;
		// The shop type decides only when firstPage matches none of these cases. Push registration
		// runs only for firstPage 3 and for the ActMain fallback, except type 67.
		switch (mShop.getFirstPage()) {
		case FirstPage.FIRST_PAGE_SAMPLE:
			intent=new Intent(this,ActSample.class);
			break;
		case FirstPage.FIRST_PAGE_PURCHASE:
			intent=LogicSupply.createPurchaseIntent(this);
			break;
		case FirstPage.FIRST_PAGE_SHOP_BUY:
			initNotify();
			if(mShop.isStore()){
				intent=new Intent(this,ActBuy.class);
			}else{
				intent=new Intent(this,ActCanteen.class);
			}
			break;
		case FirstPage.FIRST_PAGE_SHOP_COUR_DISPATCH:
			intent=new Intent(this,ActCourDispatch.class);
			break;
		case FirstPage.FIRST_PAGE_BIT_DISPATCH:
			intent=new Intent(this,ActKitchen.class);
			break;
		case FirstPage.FIRST_PAGE_BIT_DISPATCH_COUR:
			intent =new Intent(this,ActDispatchCour.class);
			break;
		case FirstPage.FIRST_PAGE_SALE:
			intent =new Intent(this,ActSalesman.class);
			break;
		case FirstPage.FIRST_PAGE_COMMON_CASHIER:
			intent =new Intent(this,ActCashier.class);
			break;
		case FirstPage.FIRST_PAGE_PUPIL_CLAS:
			intent =new Intent(this,ActPupilClas.class);
			break;
		case FirstPage.FIRST_PAGE_SHOP_PHONE:
			intent =new Intent(this,ActPhone.class);
			break;
		case FirstPage.FIRST_PAGE_PAY_CODE:
			intent =new Intent(this,ActPayCode.class);
			break;
		case FirstPage.FIRST_PAGE_STATISTICS:
			intent =new Intent(this,ActStat.class);
			break;
		default:
			switch (mShop.getType()) {
			case ShopType.TYPE_PUPIL:
				intent=new Intent(this,ActPupilMain.class);
				break;
			case ShopType.TYPE_FILLING_STATION:intent=new Intent(this,ActFillingPos.class);
				break;
			default:
				if(mShop.getType()!=ShopType.TYPE_LEND){
					initNotify();
				}
				intent=new Intent(this,ActMain.class);
				break;
			}
			break;
		}
		if(MyUtils.needNotice(mShop.getId())){
			startService(new Intent(this,MyMqttService.class));
		}
		intent.putExtra(INTENT_AUTO_LOGIN,isAutoLogin);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Status 2 together with permission 32 asks before continuing. vMain is hidden so the login
	 * form does not show behind the dialog. The rest button and cancelling both go straight on;
	 * the normal button first asks the server to change the status.
	 */
	private void checkShopStatus(final boolean isAutoLogin){
		if(mShop.getStatus()==ShopStatus.STATUS_REST&&mShop.hasPerm(ShopPerm.PERM_STATUS)){
			vMain.setVisibility(View.INVISIBLE);
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.dm_rest)
			.setNegativeButton(R.string.dbt_rest,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gotoNextAct(isAutoLogin);
				}
			})
			.setPositiveButton(R.string.dbt_normal, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rqSetStatus(isAutoLogin);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					gotoNextAct(isAutoLogin);
				}
			})
			.create()
			.show();
		}else{
			gotoNextAct(isAutoLogin);
		}
	}
	
	private void rqSetStatus(final boolean isAutoLogin){
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("id",mShop.getId());
		map.put("status",(byte)1);
		map.put("editor", mShop.getWid());
		map.put("st",mShop.getType());
		// Navigation continues only when the server reports success and the follow-up dialog calls
		// back; a failure shows the login form again, with the reason.
		NetBbg.postBbgUi("shop/setStatus", map, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(NetBbg.isSuc(msg)){
					mShop.setStatus(1);
					MyUtils.showDialogSendMsgOpen(LoginActivity.this, new CallbackBbg() {
						
						@Override
						public void suc(Object o) {
							gotoNextAct(isAutoLogin);
						}
					});
					
				}else{
					vMain.setVisibility(View.VISIBLE);
					if(msg.obj==null){
						toast(R.string.t_no_net);
					}else{
						Toast.makeText(LoginActivity.this,BbgJSONUtil.getString((JSONObject)msg.obj, "msg"),0).show();
					}
				}
			}
		});
	}
	
	private void  initNotify(){
		
		//启动推送
		if(MyUtils.needNotice(mShop.getId())&&SharedPref.getIns().isOrderNotice()){
			registJpush(0);
		}
		
	}
	
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				isExit=false;
				break;
			}
		}
	};
	
	/**
	 * A second back press within 2000 ms closes every activity and kills the process. mHandler
	 * clears isExit after that delay, so a later press starts the count again.
	 */
	private void exit(){
		if(!isExit){
			isExit=true;
			toast(R.string.t_login_out);
			mHandler.sendEmptyMessageDelayed(0, 2000);
		}else{
			AppManager.getAppManager().finishAllActivity();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	/**
	 * Retries run while num is below 9, so there are at most nine attempts (num 0 to 8). Code 0
	 * ends the chain. Code 6002 retries at once if the network is up, otherwise after 60 seconds.
	 * Any other code, or no connection at all, waits 60 seconds before the next try.
	 */
	private void registJpush(final int num){
		if(num<9){
			if(NetBbg.isConnected(this)){
				TagAliasCallback mAliasCallback = new TagAliasCallback() {
					@Override
					public void gotResult(int code, String alias,
							Set<String> tags) {
						switch (code) {
						case 0:
							//注册成功
							break;
							
						case 6002:
							if(NetBbg.isConnected(getApplicationContext())){
								registJpush(num+1);
							}else{
								new Handler(){//延迟一分钟后再注册
									@Override
									public void handleMessage(Message msg) {
										registJpush(num+1);
									}
								}.sendEmptyMessageDelayed(0, 60000);
							}
							break;
						default:
							new Handler(){//延迟一分钟后再注册
								@Override
								public void handleMessage(Message msg) {
									registJpush(num+1);
								}
							}.sendEmptyMessageDelayed(0, 60000);
							break;
						}
					}

				};
				String alias=AppContext.utils.getJpushAlias(mShop.getId());
				JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, mAliasCallback);
			}else{
				new Handler(){//延迟一分钟后再注册
					@Override
					public void handleMessage(Message msg) {
						registJpush(num+1);
					}
				}.sendEmptyMessageDelayed(0, 60000);
			}
		}
	}
	
	private void setServiceLivePermission(){
		// The notification listener setting exists from API 18. The settings screen opens only
		// when the listener list is readable and does not contain ServiceLive.
		if(Build.VERSION.SDK_INT>=18){
			try {
				String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
				System.out.println( "dev 已经允许使用通知权的应用:" + flat);
				if(flat != null && !flat.contains(ServiceLive.class.getName())) {
					Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
					startActivity(intent);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	@Override
	protected void toast(int id) {
		Toast.makeText(this,id,Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void log(String s) {
		Log.d("LoginActivity", s);
	}
	
}
