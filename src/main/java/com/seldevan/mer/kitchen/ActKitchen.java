/*
 * Drives a kitchen dispatch screen that shows one current goods item (abbreviation, amount, name,
 * special note and attribute rows) above a horizontal strip of queued goods kept by
 * DispatchAlgorith. Swipes on the abbreviation, media keys or volume keys move the selection. A
 * double tap or a rewind/fast-forward key prints the current item through KitchenPrintUtil, and
 * its success callback makes whatever the dispatcher's print() returns the new current item. Local
 * broadcasts add new orders, cancel or hurry an order, or report a Wi-Fi bind failure. init runs
 * in a fixed order: services, singletons, views and dispatcher, first selection, receivers, and
 * printing is enabled last.
 */
package com.seldevan.mer.kitchen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.UpdateManager;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.ActTerm;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.bean.DOOrderGoodsDispatch;
import com.vellerix.mer.device.DeviceCtrl;
import com.vellerix.mer.device.Term;
import com.vellerix.mer.device.TermBuyer;
import com.vellerix.mer.device.TermCtrl;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.service.ServiceBle;
import com.vellerix.mer.service.ServiceWifi;
import com.vellerix.mer.utils.NetUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.view.HorizontalListView;

/** 订单调度活动 */
public final class ActKitchen extends BaseAct {
	private UpdateManager updateManager;
	
	@InjectView(id = R.id.ad_lv_goods_attr)
	private ListView _lvAttr;
	@InjectView(id = R.id.ad_tv_name)
	private TextView _tvName;

	/**
	 * Holds a reference to _listAttr itself, so updateGoods refills that same list in place and
	 * then notifies the adapter; assigning a new list object would leave the adapter showing the
	 * old one.
	 */
	private AdapterDispatchAttr _adapterAttr;

	private List<BeanDispatchGoods.BeanDispatchGoodsAttr> _listAttr;

	@Inject
	private EventBus eventBus;
	private NetUtil _netUtil;
	private DBOrderGoodsDispatch _dbOrderGoodsDispatch;
	/**
	 * Created in initView; setCheckedGoods, the swipe and key handlers, the print callback and the
	 * broadcast handlers all read and move the selection through it.
	 */
	private DispatchAlgorith _dispatch;
	/**
	 * The item on screen; null when nothing is selected or when print() returned null, in which
	 * case the texts are blank and printing does nothing.
	 */
	private BeanDispatchGoods _goodsCur;
	private DeviceCtrl _deviceCtrl;

	@InjectView(id = R.id.ad_tv_goods_amount)
	private TextView _tvGoodsAmount;
	@InjectView(id = R.id.ad_tv_attr_special)
	private TextView _tvAttrSpecial;
	@InjectView(click = "onClickCallBack", id = R.id.ad_iv_back)
	private ImageView _ivBack;
	@InjectView(click = "onClickCallBack", id = R.id.ad_bt_top)
	private Button _btTop;
	@InjectView(id = R.id.ad_tv_goods)
	private TextView _tvGoods;
	@InjectView(click = "onClickCallBack", id = R.id.ad_bt_printer)
	private Button _btPrinter;
	@InjectView(click = "onClickCallBack", id = R.id.ad_bt_order)
	private Button _btOrder;
	@InjectView(click = "onClickCallBack", id = R.id.ad_bt_device)
	private Button _btDevice;
	private HorizontalListView _lvGoods;
	private Printer _printerKitchen;
	private Printer _printerLabel;
	private KitchenPrintUtil _printUtil;
	private PrintFormat _format;
	private Resources _resources;
	private boolean _canPrintAgain = true;

	// 打印机加载完成标识
	private boolean _initFinish = false;

	/**
	 * Expects msg.obj to be an ArrayList of DOOrderGoodsDispatch; the rows are written to the
	 * database before addNewOrder runs.
	 */
	private Handler _netHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			 List<DOOrderGoodsDispatch> goodsListTmp = (ArrayList<DOOrderGoodsDispatch>) msg.obj;
			_dbOrderGoodsDispatch.batchInsertOrUpdate(goodsListTmp);
			addNewOrder();
		}
	};
	private View.OnTouchListener _onTouchListener = new View.OnTouchListener() {

		// 手势检测用变量
		private float downX;
		// Uptimes of the last two ACTION_DOWN events, oldest first; both start at 0, so the very
		// first tap can never count as a double tap.
		private long[] mHits = new long[2]; // 用于检测快速点击

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// Shifts the older time out and stores the new one last; downs at 10000 and 10300
				// ms differ by 300 < 500, so the current item prints.
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				if (mHits[mHits.length - 1] - mHits[0] < 500) {
					eventPrint();
				}
				downX = event.getX();
			}
			if (MotionEvent.ACTION_UP == event.getAction()) {
				float upX = event.getX();
				// A horizontal move of more than 15 px counts as a swipe: down at x=200 and up at
				// x=150 goes to the next item, the opposite direction to the previous. Zeroing the
				// newest hit makes the next tap compare against 0, so a tap right after a swipe is
				// not taken as a double tap.
				if (downX - upX > 15) {
					// 清除快速点鼠标检测变量
					mHits[mHits.length - 1] = 0;
					eventRight();
				} else if (upX - downX > 15) {
					// 清除快速点鼠标检测变量
					mHits[mHits.length - 1] = 0;
					eventLeft();
				}
			}
			// Returns true so the view keeps the gesture and receives the matching ACTION_UP.
			return true;
		}
	};
	/**
	 * 商品列表监听器 每项点击都会做为当前选择项执行业务逻辑
	 */
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			setCheckedGoods(position);
		}
	};
	/**
	 * The goods and printer type passed in are not used; the dispatcher alone decides what becomes
	 * current after a print.
	 */
	private KitchenPrintUtil.CallbackPrintSuc _callbackPrint = new KitchenPrintUtil.CallbackPrintSuc() {
		@Override
		public void printSuc(BeanDispatchGoods goodsCur, int printerType) {
			eventPrintThen();
		}
	};

	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TermBuyer.ACTION_BBG_DISPATCH.equals(intent.getAction())) {
				handlerBbgDispatch(intent);
			} else if (ServiceWifi.ACTION_BIND_EXCEPTION
					.equals(intent.getAction())) {
				showDialogOfBindException();
			}
		}

		// The operation byte defaults to 0. OPT_ADD_ORDER returns before the address, order id and
		// terminal extras are read; operations other than cancel and urge do nothing.
		private void handlerBbgDispatch(Intent intent) {
			byte opt = intent.getByteExtra(TermBuyer.EXTRA_TAG, (byte) 0);
			log("onReceive-opt = " + opt);
			if (opt == TermBuyer.OPT_ADD_ORDER) {
				// 新商品入厨房播通知单通知
				addNewOrder();
				return;
			} 
			String macAddr = intent.getStringExtra(TermBuyer.EXTRA_ADDR);
			// Missing extras give an orderId of -1 and a termSn of 66, which are passed on
			// unchanged.
			long orderId = intent.getLongExtra(TermBuyer.EXTRA_ORDER_ID, -1);
			int termSn = intent.getIntExtra(TermBuyer.EXTRA_TYPE_TERM,
					66);
			switch (opt) {
			case TermBuyer.OPT_CANCEL_ORDER: {
				// 订单取消
				cancelOrder(orderId, termSn, macAddr);
			}
				break;
			case TermBuyer.OPT_URG_ORDER: {
				// 催单
				urgOrder(orderId, termSn, macAddr);
			}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dispatch);
		// The version check runs unless the launching intent sets extra "A" to false; a missing
		// extra counts as true.
		if (getIntent().getBooleanExtra("A", true)
				) {
			updateManager = new UpdateManager(this);
			updateManager.checkNewVersion(false);
		}
		init();
	}

	private void init() {
		// Services start before any view exists; the rest of init needs the singletons fetched
		// here.
		startServer();
		_resources = this.getResources();
		
		
		log("onCreate");
		_dbOrderGoodsDispatch = DBOrderGoodsDispatch.getInstance(this);
		_netUtil = NetUtil.getInstance();
		_deviceCtrl = DeviceCtrl.getInstance();
		initView();
		// Needs the dispatcher built in initView; does nothing while the dispatcher is empty.
		setCheckedGoods(0);
		registerReceiver();
		// The success callback is empty; this registration is undone in onDestroy.
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
			@Override
			public void suc(Object rs) {
			}
		});
		_printUtil = KitchenPrintUtil.getInstance(this);
		// Set only after _printUtil is assigned; eventPrint shows a toast instead of printing
		// while this is false.
		_initFinish = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must use the same LocalBroadcastManager as registerReceiver, since a locally registered
		// receiver can only be removed there.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		UsbUtil.getIns().unregisterReceiver(this);
	}
	/** 订单调度视图初始化 */
	private void initView() {
		_lvGoods = (HorizontalListView) findViewById(R.id.ad_lv_goods);
		// Must exist before init calls setCheckedGoods(0).
		_dispatch = new DispatchAlgorith(this, _lvGoods);
		_lvGoods.setOnItemClickListener(_onItemClickListener);
		_listAttr = new ArrayList<BeanDispatchGoods.BeanDispatchGoodsAttr>();
		_adapterAttr = new AdapterDispatchAttr(this, _listAttr);
		_lvAttr.setAdapter(_adapterAttr);
		_tvGoods.setOnTouchListener(_onTouchListener);

		// 布局完成后将商品简称视图设为正方形并按高度调整字号
		ViewTreeObserver observer = _tvGoods.getViewTreeObserver();
		// The listener is never removed, so on every layout pass the abbreviation view is made as
		// wide as it is tall and its text size becomes dip2px of that height times 0.74.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int height = _tvGoods.getHeight();
				_tvGoods.setWidth(height);
				_tvGoods.setGravity(Gravity.CENTER);
				_tvGoods.setTextSize(MyUtils.dip2px(_resources, height) * 0.74f);
			}
		});
	}
	
	// 服务器启动
	private void startServer(){
		// A term that is not Wi-Fi connected counts as BLE, so one of each starts both services
		// and an empty list starts neither.
		List<Term> listTerm = TermCtrl.getInstance(this).getListBuyer();
		// 查看设备配置 若存在设备 则需要 启动服务
		if (listTerm.size() > 0) {
			// 查看设备类型,若配置了wifi设备,则启动WIfi服务,若配置了ble设备,则启动蓝牙设备服务.
			boolean hasWifiClient = false;
			boolean hasBleClient = false;
			for (Term term : listTerm) {
				if (term.isWifiConn()) {
					hasWifiClient = true;
				} else {
					hasBleClient = true;
				}
			}
			// One Intent is reused: setClass retargets it, and both services receive extra "A" set
			// to true.
			Intent intent = new Intent();
			intent.putExtra("A",
					true);
			if (hasWifiClient) {
				intent.setClass(this, ServiceWifi.class);
				startService(intent);
			}
			if (hasBleClient) {
				intent.setClass(this, ServiceBle.class);
				startService(intent);
			}
		}
		return;
	}
	/** 注册内存广播 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(TermBuyer.ACTION_BBG_DISPATCH);
		filter.addAction(ServiceWifi.ACTION_BIND_EXCEPTION);
		// A local registration keeps broadcasts from other apps out on every API level; TermBuyer
		// and ServiceWifi send these actions through the LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);
	}

	/** 点击控件回调 */
	public void onClickCallBack(View view) {
		// Back returns to ActMain, top selects the first goods, device opens ActTerm flagged for
		// buyer connections, order opens ActKitchenOrder, and printer opens printer settings.
		switch (view.getId()) {
		case R.id.ad_iv_back: {
			startActivity(new Intent(this, ActMain.class));
			break;
		}
		case R.id.ad_bt_top: {
			setCheckedGoods(0);
			break;
		}
		case R.id.ad_bt_device: {
			Intent intent = new Intent(this, ActTerm.class);
			intent.putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, true);
			startActivity(intent);
			break;
		}
		case R.id.ad_bt_order: {
			startActivity(new Intent(this, ActKitchenOrder.class));
			break;
		}
		case R.id.ad_bt_printer: {
			gotoPrinterSet();
			break;
		}
		}
	}

	/** 监听按住处理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i("KeyEventTest", "" + keyCode);
		boolean result = true;
		// Rewind and fast-forward print, play/pause and next go to the previous item, and volume
		// keys and previous go to the next item. These keys return true, so the volume does not
		// change on this screen; all others fall through to the base class.
		switch (keyCode) {
			// 完成印签
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
			eventPrint();
		}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_NEXT: {
			eventLeft();
		}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
			eventRight();
		}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** 印签功能 */
	private void eventPrint() {
		// Nothing happens without a current item; the finish time is stamped before the print
		// request is sent.
		if (_goodsCur != null) {
			if (_initFinish) {
				_goodsCur.setTimeFinish();
				_printUtil.printOrder(this, _goodsCur, AppContext.printCont,_callbackPrint);
			} else {
				toast(R.string.t_printer_init_unfinish);
			}
		}
	}
	private void eventPrintThen() {
		// A null result blanks the display instead of keeping the old item.
		_goodsCur = _dispatch.print();
		updateGoods();
	}
	/** 进入印签机设置功能 */
	private void gotoPrinterSet() {
		startActivity(new Intent(this, ActPrinter.class));
	}

	/** 进入前一个商品功能 */
	private void eventLeft() {
		int posi = _dispatch.moveLeft();
		// -1 means the selection is already first; it stays and only a toast appears.
		if (posi > -1) {
			setCheckedGoods(posi);
		} else {
			toast(R.string.ad_t_first_one);
		}
	}

	/** 进入下一个商品功能 */
	private void eventRight() {
		int posi = _dispatch.moveRight();
		if (posi > -1) {
			setCheckedGoods(posi);
		} else {
			toast(R.string.ad_t_last_one);
		}
	}

	// 选中商品 并更新选项属性列表
	private void setCheckedGoods(int postion) {
		// With an empty dispatcher _goodsCur keeps its old value and nothing is redrawn.
		if (_dispatch.notEmpty()) {
			_goodsCur = _dispatch.setPosiCur(postion);
			updateGoods();
		}
	}
	/** 更新商品视图 */
	private void updateGoods() { 
		// Cleared first and refilled only when there is a current item; the notify at the end
		// covers both branches.
		_listAttr.clear();
		if (_goodsCur != null) {
			_tvGoods.setText(_goodsCur.getAbbr());
			_tvGoodsAmount.setText(""+_goodsCur.getAmount());
			_tvName.setText(_goodsCur.getName());
			// The special note is shown only for a non-empty value and hidden otherwise.
			if(MyUtils.notEmpty(_goodsCur.getAttrSpecial())){
				_tvAttrSpecial.setText(_goodsCur.getAttrSpecial());
				_tvAttrSpecial.setVisibility(View.VISIBLE);
			}else{
				_tvAttrSpecial.setVisibility(View.GONE);
			}
			 
			_listAttr.addAll(_goodsCur.getListAttr());
		} else {
			// Without a current item every text is blanked; the special note keeps its previous
			// visibility.
			_tvGoods.setText("");
			_tvGoodsAmount.setText("");
			_tvAttrSpecial.setText("");
			_tvName.setText(""); 
		}
		_adapterAttr.notifyDataSetChanged();
	} 	
	// 新订单添加
	private void addNewOrder(){	
		_dispatch.addNewOrder();
		// Only an empty selection jumps to the first item, so new arrivals leave an existing
		// selection alone.
		if(_goodsCur == null){
			setCheckedGoods(0);
		}
	}
	private void cancelOrder(long orderId, int termSn, String macAddr) {
		// The returned char leads the reply; char plus String concatenates, so '1' with orderId 42
		// gives "1342".
		char rs = _dispatch.cancel( orderId, termSn, macAddr);
		write(macAddr, rs+"3"+orderId);
	}

	private void urgOrder(long orderId, int termSn, String macAddr) {
		_dispatch.urg( orderId, termSn, macAddr);
		// For orderId 42 the urge reply is "1542".
		write(macAddr, "15"+orderId);
	}

	private boolean write(String addr, String cont) {
		boolean isWrite = true;
		try {
			cont.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			isWrite = false;
			e.printStackTrace();
		}

		return isWrite;
	}

	/** 显示服务绑定失败窗口 */
	private void showDialogOfBindException() {
		// The confirm button has no listener and only closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.at_d_msg_wifi_server_error)
		.setPositiveButton(R.string.confirm, null).create().show();
	}

	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActKitchen", msg);
	}
}
