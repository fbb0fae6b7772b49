/*
 * Point-of-sale screen for filling orders: the user picks a goods item in the grid, enters a
 * quantity on a custom keyboard, and settle() posts the order and opens a QR-code dialog for it.
 * Goods come from the LogicFilling singleton, and its watcher callbacks keep the grid and total in
 * step. The order list is taken from LogicFilling, or fetched once and stored back there. After a
 * scan-finish tap, a background looper thread polls the server and passes the bound user to
 * _handlerMain on the UI thread, which may then show coupons; rqSetPayStatus closes payment and
 * updates the order only after the server accepts.
 */
package com.seldevan.mer.filling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.PayStatus;
import com.seldevan.mer.buy.ActBuySetting;
import com.seldevan.mer.promo.coupons.AdpaterCouponsVerify;
import com.seldevan.mer.promo.coupons.BeanCoupons;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.KeyboardBuilder;
import com.vellerix.mer.utils.QrcodeGenUtil;
import com.vellerix.mer.widget.WdPayMethod;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFillingPos extends BaseAct {

	@InjectView(id = R.id.fap_wtb)
	private WdTopBar wtb;
	
	@InjectView(id=R.id.fap_et_num)
	private EditText _etMoney;

	@InjectView(id = R.id.fap_tv_unit)
	private TextView _tvUnit;

	@InjectView(id = R.id.fap_tv_total)
	private TextView _tvTotal;

	@InjectView(id = R.id.fap_gv_goods)
	private GridView _gvGoods;

	private AdapterGoodsPos _adapterGoods;
	/**
	 * Selected goods, which defaults to the first item when the list is non-empty; it stays set
	 * after being unchecked, so the text watcher also checks isChecked().
	 */
	private FillingGoodsDO _goodsCur;
	@InjectView(id = R.id.fap_lv_order)
	private ListView _lvOrder;

	/**
	 * Shared request body for addOrder: initMapRq refreshes fk and wid, and settle() puts num,
	 * total and gid into this same map for each order.
	 */
	private Map<String, Object> _mapRq = new HashMap<String, Object>();
	
	private LogicFilling _logicFilling = LogicFilling.getIns();

	private List<FillingGoodsDO> _listGoods;
	private List<FillingOrderDO> _listOrder;
	private AdapterOrder _adapterOrder;
	
	// child thread------------------
	private Handler _handlerChild, _handlerMain;
	/**
	 * Written on the UI thread and read by the polling loop on the child thread; setting it false
	 * ends the loop after its current attempt.
	 */
	private volatile boolean _refreshing;
	private final int MSG_WHAT_REFRESH = 0;
	// 二维码对话框
	private AlertDialog _dialogQrcode;
	private AdpaterCouponsVerify _adapterCoupons;

	private QrcodeGenUtil _qrcodeUtil = QrcodeGenUtil.getIns();
	/**
	 * Prefix plus a fixed suffix from initQrcodeCont; it is null until that callback runs, and
	 * until then dialogs show no QR image.
	 */
	private StringBuilder _qrcode;
	private int _lenQrcodePre, _widthRqCode;

	private MyTextWatcher _textWatcher = new MyTextWatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filling_act_pos);
		initView();
		initMapRq();
		// Re-reads the shop id and user id into _mapRq on each reported login, so later orders
		// carry the new values.
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				initMapRq();
			}
		});
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    // The QR bitmap side is 90% of the screen width; a 1080-pixel-wide screen gives 1080 * 90
	    // / 100 = 972.
	    _widthRqCode = dm.widthPixels * 90 / 100;
		initQrcodeCont();
		initThreadChild();
	}

	private void initView() {
		// Focus stays on the quantity field while the system keyboard is hidden; input comes from
		// the KeyboardBuilder keys below.
		_etMoney.requestFocus();
		MyUtils.unshowKeyboard(_etMoney);
		_etMoney.addTextChangedListener(_textWatcher);
		wtb.setTextLeft(R.string.main, new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ActFillingPos.this, ActMain.class));
			}
		});
		wtb.setTextRight(R.string.setting, new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ActFillingPos.this,
						ActBuySetting.class), 0);
			}
		});
		new KeyboardBuilder(this, new KeyboardBuilder.OnKeyboardListener() {
			public void onKey(int primaryCode, int[] keyCodes) {
				// Key code 4000 settles the order, and every other key goes to add().
				if (primaryCode == 4000) {
					settle();
				} else {
					add(true);
				}
			}
		}, R.xml.keyboard_stall, R.id.fap_keyboardview);
		// When init returns null the grid stays empty here; the watcher registered below fills it
		// through its init callback.
		List<FillingGoodsDO> goodses = _logicFilling.init(this);
		if (goodses != null) {
			showGoodsList(goodses);
		}
		_logicFilling.addGoodsWatcher(_goodsWatcher);
		initOrderList();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregisters the watcher, ends any polling loop and quits the child looper so its thread
    	// can finish.
    	_logicFilling.removeGoodsWatcher(_goodsWatcher);
    	_refreshing = false;
    	if (_handlerChild != null) {
    		_handlerChild.getLooper().quit();
    	}
    }
	
	private void initOrderList() {
		// Reuses the order list cached in LogicFilling; only a null cache triggers a network
		// fetch.
		_listOrder = _logicFilling.getListOrder();
		if (_listOrder == null) {
			rqGetOrderList();
		} else {
			showOrderList();
		}
	}
	
	private void showGoodsList(final List<FillingGoodsDO> goodses) {
		_listGoods = goodses;
		_adapterGoods = new AdapterGoodsPos(this, goodses);
		_gvGoods.setAdapter(_adapterGoods);
		if (goodses.size() > 0) {
			_goodsCur = goodses.get(0);
		}
		_gvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the checked item unchecks it and clears unit and total; tapping another
				// item moves the single checked mark there and recomputes the total from the
				// current quantity.
				FillingGoodsDO goods = goodses.get(position);
				if (goods.isChecked()) {
					goods.setChecked(false);
					_tvUnit.setText("");
					_tvTotal.setText("");
				} else {
					if (_goodsCur != null)
						_goodsCur.setChecked(false);
					goods.setChecked(true);
					_goodsCur = goods;
					_tvUnit.setText(goods.getUnit());
					showTotal(_etMoney.getText().toString());
				}
				_adapterGoods.notifyDataSetChanged();
			}
		});
	}

	private void showOrderList() {
		_adapterOrder = new AdapterOrder(this, _listOrder);
		_lvOrder.setAdapter(_adapterOrder);
		_lvOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press reopens the QR dialog for that order; showDialogQrcode refuses
				// orders already paid by a bound user.
				showDialogQrcode(_listOrder.get(position));
				return true;
			}
		});
	}

	private void rqGetOrderList() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int num = ja.length();
					// The fetched list replaces the empty placeholder and is cached in
					// LogicFilling, so reopening the screen skips the request.
					_listOrder = new ArrayList<FillingOrderDO>(num);
					for (int i = 0; i < num; i++) {
						_listOrder.add(new FillingOrderDO(BbgJSONUtil
								.getJSONObjectAt(ja, i)));
					}
					LogicFilling.getIns().setListOrder(_listOrder);
					showOrderList();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("filling/getOrderListShop")
						.append("?fk=").append(ShopBean.getIns().getId())
						.append("&day=").append(MyUtils.getTodayBegin() - 86400000L);
			}
		});
		// 请求返回前先显示空列表
		_listOrder = new ArrayList<FillingOrderDO>();
		showOrderList();
	}
	
	/**
	 * 商户变化，店员登录，等
	 */
	private void initMapRq() {
		_mapRq.put("fk", ShopBean.getIns().getId());
		_mapRq.put("wid", AppContext.uid);
	}

	private void settle() {
		String sTotal = _tvTotal.getText().toString();
		// An empty total means there is no checked goods or no valid quantity, because showTotal
		// and the unchecking paths clear it.
		if (sTotal.length() == 0) {
			toast(R.string.filling_pos_t_error);
			return;
		}
		// Total and quantity are captured before the request, so the response builds the order
		// from the values that were sent.
		final int total = MyUtils.getIntMoney((sTotal));
		final int num = MyUtils.tranStringToInt3(_etMoney);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// On success the input is cleared, the new order is appended to the shared
					// list and its QR dialog opens at once.
					_etMoney.setText("");
					JSONObject data = BbgJSONUtil.getJSONObject(jo,
							"data");
					FillingOrderDO order = new FillingOrderDO(data, num, _goodsCur, total);
					_listOrder.add(order);
					_adapterOrder.notifyDataSetChanged();
					showDialogQrcode(order);
				} else if (BbgJSONUtil.getInt(jo, "code", 0) == 681) {	// 价格变动
					// The server's price replaces the local one and the total is recomputed; the
					// dialog's confirm button then resubmits through settle() with the new total.
					_goodsCur.setPrice(BbgJSONUtil.getInt(jo, "data", 0));
					showTotal(_etMoney.getText().toString());
					showDialogPriceChange();
				}
			}

			@Override
			public String urlPath() {
				return "filling/addOrder";
			}

			@Override
			public Map<String, Object> request() {
				// Writes into the shared _mapRq rather than a new map, so num, total and gid stay
				// in it next to fk and wid.
				Map<String, Object> map = _mapRq;
				map.put("num", num);
				map.put("total", total);
				map.put("gid", _goodsCur.getId());
				return map;
			}
		});
	}
	
	private void showDialogPriceChange() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(new StringBuilder(getResources().getString(R.string.filling_pos_dm_price_changed)).append(_tvTotal.getText()))
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				settle();
			}
		})
		.create().show();
	}
	
	/**
	 * Shows a not-available toast and returns true; isClickAdd is not read.
	 */
	private boolean add(boolean isClickAdd) {
		Toast.makeText(this, "暂未开通，如有需要，请联系示例商城", Toast.LENGTH_SHORT).show();
		return true;
	}
	
	private void showDialogQrcode(final FillingOrderDO order) {
		// Only orders that are both paid and bound to a user are refused; paid orders without a
		// user still open the dialog.
		if (order.getPayStatus() == PayStatus.PAY_STATUAS_PAID && order.getUid() > 0) {
			toast(R.string.filling_pos_t_suc_already);
			return;
		}
		// Ends any poll still running for a previously shown order before the new dialog takes
		// over.
		_refreshing = false;
		final View vDialog = LayoutInflater.from(this).inflate(
				R.layout.buy_cashier_dialog_qrcode, null);
		((TextView) vDialog.findViewById(R.id.bcdq_tv_total))
				.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		final TextView tvScanAlert = (TextView) vDialog
				.findViewById(R.id.bcdq_tv_qrcode_alert);
		_dialogQrcode = new AlertDialog.Builder(this).setView(vDialog)
				.create();
		_dialogQrcode.show();

		// Only orders with no bound user get the QR code and the scan-finish button; other orders
		// go straight to the button handlers below.
		if (order.getUid() < 1) {
			final ImageView ivQrcode = (ImageView) vDialog
					.findViewById(R.id.bcdq_iv_qrcode);
			try {
				if (_qrcode != null) {
					// Trims the builder back to prefix plus suffix before appending this order's
					// id, so ids from earlier dialogs do not pile up.
					_qrcode.delete(_lenQrcodePre, _qrcode.length());
					ivQrcode.setImageBitmap(_qrcodeUtil.createQRCode(_qrcode.append(
							order.getId()).toString(), _widthRqCode));
				}
			} catch (WriterException e) {
				e.printStackTrace();
			}
			ivQrcode.setVisibility(View.VISIBLE);
			final TextView tvScanFinish = (TextView) vDialog
					.findViewById(R.id.bcdq_btv_scan_finish);
			tvScanFinish.setVisibility(View.VISIBLE);
			tvScanFinish.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tvScanAlert.setText(R.string.cashier_tv_alert_scan_finish);
					Message msg = Message.obtain();
					msg.what = MSG_WHAT_REFRESH;
					msg.obj = order;
					// Polling runs on the child thread; a message sent while another poll is
					// looping waits until that loop ends.
					_handlerChild.sendMessage(msg);
				}
			});
			// Recreated for each dialog, so the polling thread reports to the newest dialog's
			// views; it is built on the UI thread and so handles messages there.
			_handlerMain = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					tvScanAlert.setText(R.string.qrcode_scan_finish);
					ivQrcode.setVisibility(View.GONE);
					tvScanFinish.setVisibility(View.GONE);
					if (order.getCouponses() != null) {		// 会员，显示优惠券
						showDialogFeeSub(vDialog, order);
					}
				}
			};
		}

		vDialog.findViewById(R.id.bcdq_btv_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Cancel ends polling and refreshes the order list, leaving the order
						// unpaid.
						_refreshing = false;
						_dialogQrcode.dismiss();
						_adapterOrder.notifyDataSetChanged();
					}
				});
		vDialog.findViewById(R.id.bcdq_btv_pay_finish).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// With a bound user, payment closes directly; otherwise the user must
						// confirm first.
						if (order.getUid() > 0) {
							rqSetPayStatus(order, PayStatus.PAY_STATUAS_PAID, vDialog);
						} else {
							showDialogClickPayFinishWhenNoBindUser(order,
									vDialog);
						}
					}
				});
	}
	
	private void showDialogFeeSub(View vDialog, final FillingOrderDO order) {
		// Clears any earlier deduction, so the coupon sum starts from zero in this dialog.
		order.resetFeeSub();
		final View vSub = vDialog.findViewById(R.id.bcdq_v_fee_sub);
		final TextView tvFeeSub = (TextView) vDialog
				.findViewById(R.id.bcdq_tv_fee_sub);
		final TextView tvTotalPay = (TextView) vDialog
				.findViewById(R.id.bcdq_tv_total_need);
		_adapterCoupons = new AdpaterCouponsVerify((ListView) vDialog
				.findViewById(R.id.bcdq_lv_coupons), order.getCouponses(),
				new AdpaterCouponsVerify.OnCouponsChangeListener() {
					@Override
					public boolean onCheckedChanged(BeanCoupons coupons, boolean isCheckedPre) {
						// isCheckedPre true means the coupon is being unchecked: its money is
						// subtracted and false is returned; a new check is refused with a toast
						// when the order has no vip, otherwise the money is added, the deduction
						// row is shown and true is returned.
						if (isCheckedPre) {
							order.subFeeSub(coupons.getMoney());
							tvFeeSub.setText(new StringBuilder("-").append(
									MyUtils.getMoneyWithLabel(order
											.getFeeSub())));
							tvTotalPay.setText(MyUtils.getMoneyWithLabel(order
									.getTotalPay()));
							return false;
						}
						if (order.getVip() == null) {
							toast(R.string.coupons_t_use_after_vip);
							return false;
						}
						vSub.setVisibility(View.VISIBLE);
						order.addFeeSub(coupons.getMoney());
						tvFeeSub.setText(new StringBuilder("-").append(MyUtils
								.getMoneyWithLabel(order.getFeeSub())));
						tvTotalPay.setText(MyUtils.getMoneyWithLabel(order
								.getTotalPay()));
						return true;
					}
				});
	}

	/**
	 * 未绑定用户时于单击完成按钮
	 */
	private void showDialogClickPayFinishWhenNoBindUser(
			final FillingOrderDO order, final View v) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(
						R.string.cashier_dm_click_pay_finish_when_unbind_user)
				.setNegativeButton(com.seldevan.common.R.string.no, null)
				.setPositiveButton(R.string.cashier_dbt_pay_finish,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Drops any queued poll request and ends the running loop, so no
								// scan result arrives after payment is closed.
								_handlerChild.removeMessages(MSG_WHAT_REFRESH);
								_refreshing = false;
								rqSetPayStatus(order, PayStatus.PAY_STATUAS_PAID, v);
							}
						}).create().show();
	}
	
	private void rqSetPayStatus(final FillingOrderDO order, final int payStatus, View v) {
		// The pay method is read from the dialog's widget at tap time, and that same value is both
		// sent and stored on the order.
		final int payMethod = ((WdPayMethod) v.findViewById(R.id.bcdq_paymethod)).getPayMethod();
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo) || BbgJSONUtil.getInt(jo, "code", 0) == 786) {		// 786已经设置过成功状态了
					// The local status changes only when the server accepts or reports the status
					// as already set; on any other code the dialog stays open.
					order.setPayStatus(payStatus);
					order.setPayMethod(payMethod);
					_adapterOrder.notifyDataSetChanged();
					_dialogQrcode.dismiss();
				}
			}

			@Override
			public String urlPath() {
				return "filling/payFinish";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", order.getId());
				map.put("payStatus", payStatus);
				map.put("payMethod", payMethod);
				map.put("totalPay", order.getTotalPay());
				map.put("feeSub", order.getFeeSub());
				// Coupon ids are sent only when a deduction was applied and a coupon adapter has
				// been built.
				if (order.getFeeSub() > 0 && _adapterCoupons != null) {
					map.put("coupons", _adapterCoupons.getCouponsChecked());
				}
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	private void initThreadChild() {
		new Thread() {
			@Override
			public void run() {
				// Gives this thread its own looper, so _handlerChild handles scan-finish messages
				// one at a time off the UI thread.
				Looper.prepare();
				_handlerChild = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(Message msg) {
						FillingOrderDO order = (FillingOrderDO) msg.obj;
						Log.d("ActCashier", "id = " + order.getId() + "--" + new Date());
						StringBuilder url = new StringBuilder(
								"filling/refreshScanRs")
								.append("?oid=").append(order.getId())
								.append("&v=");
						_refreshing = true;
						JSONObject jo;
						// Polls once a second with v set to the attempt number (0, 1, 2, ...)
						// until the server reports success or _refreshing is cleared; on success
						// the user is stored on the order and the UI handler is notified.
						for (int i = 0; _refreshing; i++) {
							jo = NetBbg.getBbg(new StringBuilder(url).append(i));
							if (NetBbg.isSuc(jo)) {
								order.setUser(BbgJSONUtil.getJSONObject(jo,
										"data"));
								_handlerMain.sendEmptyMessage(0);
								return;
							}
							try {
								Thread.currentThread().sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				Looper.loop();
			}
		}.start();
	}
	
	private void showTotal(String snum) {
		// The snum argument is not read; the quantity is parsed again from _etMoney, and
		// Integer.MAX_VALUE or MIN_VALUE from tranStringToInt3 means no valid number, which clears
		// the total.
		int num = MyUtils.tranStringToInt3(_etMoney);
		if (num == Integer.MAX_VALUE || num == Integer.MIN_VALUE) {
			_tvTotal.setText("");
			return;
		}
		// Multiplies as long so a large quantity times price cannot overflow int; for example,
		// quantity 3 and price 250 pass 750 to tranInt8ToString.
		_tvTotal.setText(MyUtils.tranInt8ToString((long) num * _goodsCur.getPrice()));
	}
	
	/**
	 * Keeps the grid in step with LogicFilling: init rebuilds it, add and set refresh it, and a
	 * change to or removal of the selected goods recomputes or clears the total.
	 */
	private LogicFilling.FillingGoodsWatcher _goodsWatcher = new LogicFilling.FillingGoodsWatcher() {
		@Override
		public boolean init(List<FillingGoodsDO> goodses) {
			showGoodsList(goodses);
			return false;
		}
		@Override
		public void add(FillingGoodsDO goods) {
			_adapterGoods.notifyDataSetChanged();
		}
		@Override
		public void set(FillingGoodsDO goods) {
			_adapterGoods.notifyDataSetChanged();
			if (goods == _goodsCur) {
				showTotal(_etMoney.getText().toString());
			}
		}
		@Override
		public void del(FillingGoodsDO goods, int posi) {
			_adapterGoods.notifyDataSetChanged();
			if (goods == _goodsCur) {
				// Removing the selected goods unchecks it and clears unit and total, which also
				// stops settle().
				goods.setChecked(false);
				_tvUnit.setText("");
				_tvTotal.setText("");
			}
		}
	};
	
	private void initQrcodeCont() {
		_qrcodeUtil.getQrcodePre(this, 'c', new QrcodeGenUtil.Callback() {
			@Override
			public void suc(String qrcodePre) {
				// Built once when the prefix arrives; showDialogQrcode appends each order id after
				// _lenQrcodePre.
				_qrcode = new StringBuilder(qrcodePre).append("1010");
				_lenQrcodePre = _qrcode.length();
			}
		});
	}

	private class MyTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The total updates while typing only when the selected goods is still checked.
			if (_goodsCur != null && _goodsCur.isChecked())
				showTotal(s.toString());
		}
	}

}
