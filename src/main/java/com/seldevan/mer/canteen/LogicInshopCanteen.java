/*
 * Drives the in-shop canteen checkout: one shared instance loads today's unfinished orders, the
 * shop's order type, its desks and its pay-code settings, and binds its adapters to the current
 * ActCanteen. Key presses route to settle, which either builds a new order from the cart or
 * compares the cart with the order being edited. The order is then stored through DBOrderShop,
 * printed, and finished by showing a pay code or the second screen. With pay codes on, showPayCode
 * hands each order to a background looper thread that uploads unsynced orders and polls the server
 * for pay status, reporting back through a main-thread handler. _order holds the order under edit
 * and settleFinish clears it, so settle uses it to choose between a new order and an existing one.
 */
package com.seldevan.mer.canteen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.BeanOrderBase;
import com.seldevan.mer.buy.UtilUploadLocData;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.seldevan.mer.buy.desk.BeanDesk;
import com.seldevan.mer.buy.desk.LogicDesk;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.buy.goods.BeanOrderShop;
import com.seldevan.mer.buy.goods.DBOrderShop;
import com.seldevan.mer.buy.goods.NetUtilBuy;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.QrcodeGenUtil;
import com.vellerix.mer.widget.WdQrcodePay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogicInshopCanteen {
	final private SharedPref _sf = SharedPref.getIns();
	private QrcodeGenUtil _qrcodeUtil;
	private static LogicInshopCanteen ins;

	private final ShopBean _shop;
	private final DBOrderShop _dbOrderShop;
	private final LogicPrintCanteen _logicPrint;
	private final Keyboard keyboard;

	private final LogicPayCanteen _logicCanteenPay;
	private LogicGoodsCanteen _logicCanteenGoods;
	protected ActCanteen _actCanteen;
	private AdapterOrderCanteen _adapterOrders;
	private AdapterDesk _adapterDesk;
	/**
	 * 'L', 'M' or 'B', chosen in initShop from the low two bits of the shop tag; it is stamped on
	 * new orders and encoded into the pay-code prefix.
	 */
	private byte _orderType;
	/**
	 * _oidPayCodeCur is the local id of the order whose pay code was shown last; the poller
	 * compares against it before dismissing the dialog.
	 */
	private long _workerId,_sid, _oidPayCodeCur;
	private List<BeanOrderShop> _orders;
	/**
	 * Order currently loaded into the cart for editing; null means settle creates a new order.
	 */
	private BeanOrderShop _order;
	private BeanDesk _deskCur;
	private List<BeanDesk> _desks;
	/**
	 * _checkDesk makes a desk choice mandatory for new orders; _showPayCode decides whether a
	 * settled order shows a QR code or is stored with status 4 straight away.
	 */
	private boolean _checkDesk, _showPayCode;
	private WdQrcodePay _wqp;
	/**
	 * _qrcode holds the shared prefix plus the fields that do not depend on the order;
	 * _lenQrcodePre marks where each order's time and total are appended after cutting back to it.
	 */
	private int _lenQrcodePre;
	private StringBuilder _qrcode;
	private AlertDialog _dialogQrcode;
	private SecondScreen _secondScreen;
	private Handler _handlerMain, _handlerChild;
	private String _payStatusCancel,paySucAlertText;

	/**
	 * A click on the desk list keeps the desk returned by the adapter's setChecked as the desk for
	 * the next new order.
	 */
	private AdapterView.OnItemClickListener _itemClickListenerDesk = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			_deskCur = _adapterDesk.setChecked(position);
		}
	};
	/**
	 * Message codes for _handlerMain: REFRESH only redraws, while PAID also announces the amount;
	 * REFRESH is also the code used to hand orders to the worker handler.
	 */
	private final int MSG_WHAT_REFRESH = 0;
	private final int MSG_WHAT_PAID = 1;
	/**
	 * initShop runs again on each login, so these flags make sure only one goods watcher is
	 * registered and only one worker thread is started.
	 */
	private boolean _goodsWatcherAdded, _threadChildStarted;

	/**
	 * Private, so instances come only from getIns. The login watcher reloads shop data, rebinds
	 * the activity and refreshes the order list each time a login is reported. initToday runs
	 * first so that sn is loaded before any order is numbered.
	 */
	private LogicInshopCanteen(ActCanteen actCanteen) {
		_actCanteen = actCanteen;
		this.keyboard = new Keyboard(actCanteen, R.xml.keyboard_buy_inshop);
		this._logicCanteenPay = new LogicPayCanteen(actCanteen);
		final ShopBean shop = ShopBean.getIns();
		this._shop = shop;
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				initShop(actCanteen, shop);
				initActCanteen(_actCanteen);
				notifyOrdersChanged();
			}
		});
		this._dbOrderShop = DBOrderShop.getInstance(actCanteen);
		this._logicPrint = new LogicPrintCanteen(actCanteen, this, 'A');
		initToday();
		initActCanteen(actCanteen);
		initShop(actCanteen, _shop);
	}

	/**
	 * Reloads the order counter and schedules the next run at the next day start. The delay is the
	 * begin from getTodayBegin plus 86,400,000 ms minus now, so if that begin is midnight and the
	 * time is 22:00, the message fires after 7,200,000 ms. The Handler binds to the calling
	 * thread's looper, and each run creates the next Handler, so the cycle repeats daily.
	 */
	private void initToday() {
		this.sn = _sf.getSnShop();
		NetUtilBuy.getInstance(_actCanteen);// 初始化网络类
		// 次日零点重新初始化
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initToday();
				initOrders(_shop);
				UtilUploadLocData.upload();// 统计数据
			}
		};
		mHandler.sendEmptyMessageDelayed(0, MyUtils.getTodayBegin() + 86400000L - System.currentTimeMillis());
	}

	/**
	 * Loads unfinished orders from the local db and builds a fresh adapter over that list; the
	 * activity only sees the new adapter after initActCanteen binds it again.
	 */
	private void initOrders(ShopBean shop) {
		_orders = _dbOrderShop.getListUnFinishIn2Hours(shop.getIdloc());
		_adapterOrders = new AdapterOrderCanteen(_actCanteen, _orders, this);
	}

	/**
	 * Rebuilds the per-shop state. It is called at construction and on each login, so everything
	 * it creates replaces the objects built for the previous shop.
	 */
	private void initShop(final ActCanteen actCanteen, final ShopBean shop) {
		initOrders(shop);
		_logicCanteenGoods = new LogicGoodsCanteen(actCanteen, getCanteenMode());
		_workerId = shop.getUid();
		_sid = shop.getId();
		int tagLoc = shop.getTagLoc();
		// Only the low two bits of the tag choose the order type; any value that matches neither
		// desk constant falls back to 'B'.
		switch (tagLoc & 3) {
			case LocTagCt.DESK_SINGLE:
				_orderType = 'L';
				break;
			case LocTagCt.DESK_GROUP:
				_orderType = 'M';
				break;
			default:
				_orderType = 'B';
				break;
		}
		// Reset before desks are reloaded, so a shop without desks, or with an empty desk list,
		// never requires a desk.
		_checkDesk = false;
		// 加载房位
		if (com.seldevan.common.util.MyUtils.and(tagLoc, LocTagCt.DESK_GROUP) || com.seldevan.common.util.MyUtils.and(tagLoc, LocTagCt.DESK_SINGLE)) {
			_desks = LogicDesk.getIns(actCanteen).getDesks();
			_adapterDesk = new AdapterDesk(actCanteen, _desks);
			if (_desks.size() > 0) {
				_checkDesk = true;
			}
			if (!_goodsWatcherAdded) {
			_goodsWatcherAdded = true;
			// Only refreshAllGoods reacts: it reloads the desk list and pushes a new adapter to
			// the activity, and the other goods events are ignored here.
			LogicGoods.getIns().addGoodsWatcher(new LogicGoods.GoodsWatcher() {
				@Override
				public void addGoods(BeanGoods goods) {

				}

				@Override
				public void delGoods(BeanGoods goods) {

				}

				@Override
				public void setGoods(BeanGoods goods) {

				}

				@Override
				public void setGoodsSn(BeanGoods goods) {

				}

				@Override
				public void setGoodsCata(BeanGoods goods) {

				}

				@Override
				public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {

				}

				@Override
				public void refreshAllGoods() {
					_desks = LogicDesk.getIns(actCanteen).getDesks();
					_adapterDesk = new AdapterDesk(actCanteen, _desks);
					_actCanteen.notifyDeskChanged(_adapterDesk);
				}
			});
			}
		}

		//使用支付码的情况下
		if (com.seldevan.common.util.MyUtils.and(tagLoc, LocTagCt.PAY_CODE)) {
			this._adapterOrders.setUsePayCode(true);
			_payStatusCancel = actCanteen.getString(R.string.pay_status_pay_cancel);
			paySucAlertText = _actCanteen.getString(R.string.pay_suc_alert);
			_qrcodeUtil = QrcodeGenUtil.getIns();
			// 生成带公共部分的二维码
			_qrcodeUtil.getQrcodePre(actCanteen, 'b', new QrcodeGenUtil.Callback() {
				@Override
				public void suc(String qrcodePre) {
					String uid = Long.toString(shop.getUid());
					String sid = Long.toString(shop.getId());
					String sType = Byte.toString(_orderType);

					Log.d("LogicInshopCanteen", "getQrcodePre-uid = " + uid + "--sid = " + sid + "--stype = " + sType);

					// Each field is written after a tag as its length and then its digits. For
					// example, order type 'B' (byte 66), uid 123 and sid 45 append 10 2 66 11 3
					// 123 2 45, which gives 10266113123245.
					_qrcode = new StringBuilder(qrcodePre).append("10").append(sType.length()).append(sType).append("11")
							.append(uid.length()).append(uid).append(sid.length()).append(sid);
					_lenQrcodePre = _qrcode.length();
					// When PAY_LATER is set, no code is shown and dbAddOrder stores orders with
					// status 4 instead.
					_showPayCode = !com.seldevan.common.util.MyUtils.and(tagLoc, LocTagCt.PAY_LATER);
				}
			});
			if (!_threadChildStarted) {
				_threadChildStarted = true;
				initThreadChild();
			}
		} else {
			this._adapterOrders.setUsePayCode(false);
		}
	}

	/**
	 * Refills the same list object that was handed to the adapter in initOrders, then tells the
	 * adapter to redraw.
	 */
	void notifyOrdersChanged() {
		List<BeanOrderShop> orders = _dbOrderShop.getListUnFinishIn2Hours(_shop.getIdloc());
		_orders.clear();
		_orders.addAll(orders);
		_adapterOrders.notifyDataSetChanged();
	}

	/**
	 * Rebinds to a possibly recreated activity; the singleton outlives activities, so views from
	 * an old one are replaced here.
	 */
	void onResume(ActCanteen actCanteen) {
		initActCanteen(actCanteen);
		_logicCanteenGoods.onResume(actCanteen);
		_logicPrint.onResume(actCanteen);
	}

	/**
	 * Keeps the activity and reads its second screen and pay-code widget; both may be null, and
	 * the methods that use them check for that.
	 */
	void initActCanteen(ActCanteen actCanteen) {
		this._actCanteen = actCanteen;
		actCanteen.setAdapterOrder(_adapterOrders);
		actCanteen.setAdapterDesk(_adapterDesk, _itemClickListenerDesk);
		_secondScreen = actCanteen.getSecondScreen();
		_wqp = actCanteen.getWqp();
	}

	Keyboard getKeyboard() {
		return keyboard;
	}

	protected int getCanteenMode() {
		return CanteenMode.MODE_INSHOP;
	}

	protected BaseAdapter getAdapterMain() {
		return _logicCanteenGoods.getAdapterGoods();
	}

	protected BaseAdapter getAdapterCart() {
		return _logicCanteenGoods.getAdapterCart();
	}

	protected int getVisibilityCart() {
		return _logicCanteenGoods.getVisibilityCart();
	}

	/**
	 * Unregisters the goods and printer listeners.
	 */
	protected void destroy() {
		_logicCanteenGoods.removeWatcher();
		_logicPrint.unRegistEventPrinter();
	}

	/**
	 * Next order number, loaded from SharedPref by initToday and saved again by dbAddOrder after
	 * each insert.
	 */
	private int sn;

	protected void resetSn(int snNew) {
		sn = snNew;
	}

	/**
	 * Called when an order in the list is tapped. If another order is being edited, settleExist
	 * first settles or abandons that edit. Otherwise the cart switches to the tapped order, unless
	 * the goods logic refuses because the cart has goods; then a dialog offers to clear the cart.
	 */
	void changeOrder(final BeanOrderShop order, final int position) {
		if (_order != null) {// 正在结算旧单
			settleExist(order, position);
		} else if (_logicCanteenGoods.changeOrder(order)) {
			changeOrderSuc(order, position);
		} else {
			new AlertDialog.Builder(_actCanteen).setTitle(R.string.dialog_alert).setMessage(R.string.canteen_has_cart_goods)
					.setNegativeButton(R.string.clear_cart, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reset();
							changeOrderSuc(order, position);
						}
					}).setPositiveButton(R.string.known, null).create().show();
		}
	}

	/**
	 * Clears the cart before loading the target order, so this switch cannot be refused the way
	 * the plain changeOrder call can.
	 */
	private void changeOrderWhenHasOrder(BeanOrderShop order, int position) {
		reset();
		_logicCanteenGoods.changeOrder(order);
		changeOrderSuc(order, position);
	}

	private void changeOrderSuc(BeanOrderShop order, int position) {
		_order = order;
		_adapterOrders.setChecked(position);
	}

	/**
	 * Key codes not listed here are ignored.
	 */
	protected void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case WdBuyKeyboard.CODE_FINISH:
			settle();
			break;
		case WdBuyKeyboard.CODE_IN_SHOP:
			_logicCanteenGoods.clickInshop();
			break;
		case WdBuyKeyboard.CODE_TAKEN:
			_logicCanteenGoods.clickTaken();
			break;
		case 4009:
			_logicCanteenGoods.clickRemark();
			break;
		}
	}

	protected void settle() {
		if (_order == null) {// 创建新单
			settleNew();
		} else {// 编辑旧单
			settleExist(_order, -1);
		}
	}

	/**
	 * An empty cart repeats the first listed order: cloneForAddSame of that entry is inserted as a
	 * new order, and the toast appears only when there are no orders or the clone is null. A
	 * non-empty cart becomes a new order numbered with sn and stamped with the type, total and
	 * worker. It needs a chosen desk when _checkDesk is set.
	 */
	private void settleNew() {
		List<BeanOrderBaseWithGoods.ItemGoods> listGoods = _logicCanteenGoods.packGoods();
		if (listGoods.isEmpty()) {// 购物车无商品
			if (_orders.size() > 0) {
				BeanOrderShop orderSame = _orders.get(0).cloneForAddSame();
				if (orderSame != null) {
					dbAddOrder(orderSame);
					return;
				}
			}
			Toast.makeText(_actCanteen, R.string.abuy_t_no_goods, Toast.LENGTH_SHORT).show();
		} else {
			BeanOrderShop order = new BeanOrderShop(listGoods);
			// 购物车有商品
			if (_logicCanteenPay.packOrder(order)) {
				return;
			}
			if (_checkDesk) {
				if (_deskCur == null) {
					Toast.makeText(_actCanteen, R.string.desk_t_no, Toast.LENGTH_SHORT).show();
					return;
				}
				order.setDesk(_deskCur);
			}
			order.setInfoForAdd(_orderType, sn, _logicCanteenGoods.getTotal(), _workerId);

			dbAddOrder(order);
		}
	}

	/**
	 * Compares the cart with _order. An empty cart asks whether to cancel. A changed cart on the
	 * same order saves and prints the difference. A changed cart while switching asks whether to
	 * save or discard before switching, and the neutral button keeps the edit open. An unchanged
	 * cart reprints and finishes the same order, or simply switches.
	 */
	private void settleExist(final BeanOrderShop orderChangedNew, final int position) {// 根据差别，修改本地单，并打印修改单
		List<BeanOrderBaseWithGoods.ItemGoods> listGoods = _logicCanteenGoods.packGoods();
		if (listGoods.isEmpty()) {//购物车空，弹框说明取消该订单
			showDialogCancelOrder(orderChangedNew, position);
		} else {//购物车有内容，则看和该订单是否有差别
			final List<BeanOrderBaseWithGoods.ItemGoods> listAdd = new ArrayList<>();
			final List<BeanOrderBaseWithGoods.ItemGoods> listSet = new ArrayList<>();
			final List<BeanOrderBaseWithGoods.ItemGoods> listDel = new ArrayList<>();
			// setGoodsesNew fills the three lists with added, changed and removed items and
			// returns whether anything differs.
			if (_order.setGoodsesNew(listGoods, listAdd, listSet, listDel)) {// 订单有修改
				if (orderChangedNew == _order) {
					settleExistSuc(listAdd, listSet, listDel);
				} else {//订单有修改并准备切单
					new AlertDialog.Builder(_actCanteen).setTitle(R.string.dialog_alert)
							.setMessage(_order.getSn() + "号单内容有修改，是否保存修改并通知后厨？")
							.setNegativeButton(com.seldevan.common.R.string.unsave, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									changeOrderWhenHasOrder(orderChangedNew, position);
								}
							}).setPositiveButton(com.seldevan.common.R.string.save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									settleExistSuc(listAdd, listSet, listDel);
									changeOrderWhenHasOrder(orderChangedNew, position);
								}
							}).setNeutralButton(R.string.goods_detail_dt_modify, null).create().show();
				}
			} else {// 订单未修改
				if (orderChangedNew == _order) {
					printOrder(orderChangedNew);
					_adapterOrders.setChecked(-1);
					settleFinish(orderChangedNew);
				} else {
					changeOrderWhenHasOrder(orderChangedNew, position);
				}
			}
		}
	}

	/**
	 * Saves the new total and the item changes under one timestamp, prints the same changes for
	 * the kitchen, clears the list selection and finishes through settleFinish, which also clears
	 * _order.
	 */
	private void settleExistSuc(List<BeanOrderBaseWithGoods.ItemGoods> listAdd,
			List<BeanOrderBaseWithGoods.ItemGoods> listSet, List<BeanOrderBaseWithGoods.ItemGoods> listDel) {
		BeanOrderShop order = _order;
		int total = _logicCanteenGoods.getTotal();
		long time = System.currentTimeMillis();
		order.setTotal(total);
		_dbOrderShop.setOrder(order.getIdLoc(), total, time, listAdd, listSet, listDel);
		_logicPrint.print(order, time, listAdd, listSet, listDel);
		_adapterOrders.setChecked(-1);
		settleFinish(order);
	}

	/**
	 * Declining keeps _order but still switches when a target is given. Confirming notifies the
	 * kitchen and removes the current row, then switches to a different target, or clears _order
	 * when the target is null or is the cancelled order itself.
	 */
	private void showDialogCancelOrder(final BeanOrderShop orderChangedNew, final int position) {
		new AlertDialog.Builder(_actCanteen).setTitle(R.string.dialog_alert)
				.setMessage(_order.getSn() + "号单内容已清空，是否取消" + _order.getSn() + "号订单？")
				.setNegativeButton(R.string.od_dbt_not_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (orderChangedNew != null) {
							changeOrderWhenHasOrder(orderChangedNew, position);
						}
					}
				}).setPositiveButton(R.string.sobo_tab_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_logicPrint.cancelOrder(_order);// 取消订单通知后厨
						_adapterOrders.removeOrderCur();
						if (orderChangedNew != null && orderChangedNew != _order) {
							changeOrderWhenHasOrder(orderChangedNew, position);
						} else {
							_order = null;
						}
					}
				}).create().show();
	}

	// 仅新建订单入口
	protected void dbAddOrder(final BeanOrderShop order) {
		// sn is incremented before it is saved, so an order numbered 7 leaves 8 stored for the
		// next one; the clone path in settleNew advances it too.
		if (!_showPayCode) {// 不显示付款码时，直接设置订单状态
			order.setStatus((short) 4);
		}
		_dbOrderShop.insert(order);
		this._sf.saveSnShop(++sn);
		_adapterOrders.addOrder(order);
		printOrder(order);
		settleFinish(order);
	}

	void hideSecondScreen() {
		Log.d("LogicInshopCanteen", "hideSecondScreen-");
		if (_secondScreen != null) {
			Log.d("LogicInshopCanteen", "hideSecondScreen-2");
			_secondScreen.hidePics();
		}
	}

	void showSecondScreen() {
		if (_secondScreen != null) {
			_secondScreen.showPics();
		}
	}

	/**
	 * Clearing _order and _deskCur here means the next settle starts a new order and needs a fresh
	 * desk choice.
	 */
	private void settleFinish(BeanOrderBaseWithGoods order) {
		if (_showPayCode) {
			showPayCode(order);
		} else {
			showSecondScreen();
		}
		_order = null;
		_deskCur = null;
	}

	/**
	 * Acts only when the activity supplies a pay-code widget. The code is rebuilt by cutting
	 * _qrcode back to the prefix length and appending the order time and total; for example,
	 * prefix P, time 1700 and total 2500 give P17002500. The order then goes to the worker thread,
	 * which uploads it if needed and polls its status.
	 */
	void showPayCode(final BeanOrderBaseWithGoods order) {
		if (_wqp != null) {
			order.setPayStatus((byte) 2);// 显示付款码，标记订单付款状态
			_oidPayCodeCur = order.getIdLoc();// 取本地id备用
			if (_qrcode != null) {
				final int total = order.getTotal();
				_wqp.showQrcode(
						_qrcode.delete(_lenQrcodePre, _qrcode.length()).append(order.getOrderTime()).append(total).toString(),
						total);
				if (_handlerMain == null) {
					// Runs on the thread that first shows a pay code. It hides the code, refreshes
					// the list and, for a paid order, speaks the text with "?" replaced by its amount.
					_handlerMain = new Handler() {// 在主线程中创建
						@Override
						public void handleMessage(Message msg) {
							_wqp.setVisibility(View.GONE);
							_adapterOrders.notifyDataSetChanged();
							showSecondScreen();
							if (msg.what == MSG_WHAT_PAID) {
								BeanOrderBaseWithGoods paid = (BeanOrderBaseWithGoods) msg.obj;
								_actCanteen.speak(paySucAlertText.replace("?",com.seldevan.common.util.MyUtils.getMoneyNum(paid.getTotal())));
							}
						}
					};
				}
				Message msg = Message.obtain();
				msg.what = MSG_WHAT_REFRESH;
				msg.obj = order;
				_handlerChild.sendMessage(msg);
			}
		}
	}

	// 子线程中向server同步订单并查询支付状态
	private void initThreadChild() {
		// A single looper thread handles orders in the order they arrive; the 4 s sleep in
		// beginRefresh delays any order queued behind it.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				_handlerChild = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(Message msg) {
						BeanOrderBaseWithGoods order = (BeanOrderBaseWithGoods) msg.obj;
						if (order.getId() == 0) {// 未同步给server
							addOs(order);
						} else {
							beginRefresh(order);
						}
					}
				};
				Looper.loop();
			}

			// Posts the order with the worker and shop ids, and reads the server id from the data
			// field with 0 as the default. On success the id is saved locally and polling starts;
			// a reply that is not successful is closed and nothing is polled. An IO failure marks
			// pay status 3 locally and redraws the list.
			private void addOs(final BeanOrderBaseWithGoods order) {
				Map<String, Object> map = order.getRqMapCommon();
				map.put("wuid", _workerId);
				map.put("sid", _sid);
				try {
					Response response = NetBbg.postBbgOk("loc/addOs",map);
					if (response.isSuccessful()) {
						String rs = response.body().string();
						long oid = BbgJSONUtil.getLong(new JSONObject(rs), "data", 0L);
						order.setId(oid);
						// 更新线上id
						getDbOrder().setIdServer(order.getIdLoc(), oid);
						// 执行查询付款码
						beginRefresh(order);
					} else {
						response.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					order.setPayStatus((byte) 3);
					getDbOrder().updatePayStatus(order.getIdLoc(), 3);
					_handlerMain.sendEmptyMessage(MSG_WHAT_REFRESH);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 4s后开始查询支付状态
			void beginRefresh(BeanOrderBaseWithGoods order) {
				try {
					// This sleep blocks the worker looper; resetRefreshNum restarts the poll count
					// that canRefresh checks.
					sleep(4000);
					order.resetRefreshNum();
					getStatus(order, order.getIdLoc(), "loc/getPayStatus?id=" + order.getId() + "&ot="
							+ (int) order.getOrderType());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Polls asynchronously, and the reply body is read as a single pay status number. The
			// callbacks run on the HTTP client's thread, so each retry's sleep holds that thread
			// rather than the worker looper.
			void getStatus(final BeanOrderBaseWithGoods order, final long oidloc, final String url) {
				NetBbg.getBbgNoAuth(new StringBuilder(url), new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						refresh();
					}
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.isSuccessful()) {
							byte payStatus = Byte.parseByte(response.body().string());
							// 0 keeps polling. 2 closes the dialog if it belongs to this order,
							// saves the status and sends PAID so the amount is announced. 4 speaks
							// the cancel text and then falls through. Any status other than 0 and
							// 2 ends polling, and it is saved and redrawn only when it differs
							// from the order's current status.
							switch (payStatus) {
								case 0:
									refresh();
									return;
								case 2:
									if (oidloc == _oidPayCodeCur && _dialogQrcode != null) {// 当前收银界面，是该订单，则强制关闭弹框
										_dialogQrcode.dismiss();
									}
									order.setPayStatus(payStatus);
									getDbOrder().updatePayStatus(order.getIdLoc(), payStatus);
									_handlerMain.obtainMessage(MSG_WHAT_PAID, order).sendToTarget();
									return;
								case 4:
									_actCanteen.speak(_payStatusCancel);
									break;
							}
							if (order.getPayStatus() != payStatus) {
								order.setPayStatus(payStatus);
								_handlerMain.sendEmptyMessage(MSG_WHAT_REFRESH);
								getDbOrder().updatePayStatus(order.getIdLoc(), payStatus);
							}
						}
					}

					// 800ms后再次调用getStatus
					private void refresh() {
						Thread.currentThread();
						try {
							sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Polling stops once the status is 4 or above. When canRefresh reports the
						// limit is reached, the dialog is closed, an order still at status 2 is
						// marked 3, and the list redraws.
						if (order.getPayStatus() < 4) {
							if (order.canRefresh()) {
								getStatus(order, oidloc, url);
							} else {
								if (_dialogQrcode != null) {
									_dialogQrcode.dismiss();
								}
								if (order.getPayStatus() == 2) {
									order.setPayStatus((byte) 3);
									getDbOrder().updatePayStatus(order.getIdLoc(), 3);
								}
								_handlerMain.sendEmptyMessage(MSG_WHAT_REFRESH);
							}
						}
					}
				});
			}

		}.start();
	}

	/**
	 * Casts to BeanOrderShop, so callers must pass that type.
	 */
	protected void printOrder(BeanOrderBase order) {
		_logicPrint.print((BeanOrderShop) order);
	}

	LogicPrintCanteen getLogicPrint() {
		return _logicPrint;
	}

	protected void reset() {
		_logicCanteenGoods.reset();
	}

	protected DBOrderShop getDbOrder() {
		return _dbOrderShop;
	}

	/**
	 * Creates the single instance on first use; the activity argument matters only on the first
	 * call, and later activities attach through onResume.
	 */
	static LogicInshopCanteen getIns(ActCanteen ac) {
		if (ins == null) {
			ins = new LogicInshopCanteen(ac);
		}
		return ins;
	}
}
