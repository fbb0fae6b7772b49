/*
 * Runs a cashier screen where an amount is typed on a custom keyboard, posted as an offline order,
 * and shown as a QR code for the customer to scan. Today's orders come from the LogicCashier cache
 * or, when that is empty, from the server, and they feed the list adapter; long-pressing a row
 * reopens its QR dialog. After "scan finish" is tapped, a background looper thread polls the
 * server once a second until it returns data, then signals the main-thread handler to update the
 * open dialog. The _refreshing flag is shared by both threads: clearing it ends any running poll
 * loop, and opening a new dialog or destroying the screen clears it.
 */
package com.seldevan.mer.buy.cashier;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActCashier extends BaseAct {
	@InjectView(id = R.id.bca_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.bca_lv_order)
	private ListView _lvOrder;
	@InjectView(id = R.id.fbs_v_total)
	private View _vTotal;
	@InjectView(id = R.id.fbs_tv_total)
	private TextView _tvTotal;
	@InjectView(id = R.id.fbs_et_money)
	private EditText _etMoney;
	@InjectView(id = R.id.fbs_paymethod)
	private WdPayMethod wdPayMethod;

	/**
	 * Base request map holding the shop id and user id. initMapRq fills it at creation and again
	 * after each login, and settle adds the amount and pay method to this same map.
	 */
	private Map<String, Object> _mapRq = new HashMap<String, Object>();

	private List<BeanPayOfflineOrder> _listOrder;
	private AdapterPayOfflineOrder _adapterOrder;

	private Handler _handlerMain;// 主线程处理刷新结果
	private AlertDialog _dialogQrcode;

	/**
	 * QR content buffer made of the prefix fetched in initQrcodeCont plus a fixed suffix;
	 * _lenQrcodePre marks where the order id starts, so the id can be cut off and replaced for
	 * each order.
	 */
	private StringBuilder _qrcode;
	private int _widthRqCode, _lenQrcodePre;

	private final int MSG_WHAT_REFRESH = 0;

	private Handler _handlerChild;// 子线程处理刷新事件
	/**
	 * Volatile because the poll loop on the child thread reads it while main-thread clicks clear
	 * it.
	 */
	private volatile boolean _refreshing;

	private QrcodeGenUtil _qrcodeUtil = QrcodeGenUtil.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_cashier_act);

		initView();
		initMapRq();

		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				initMapRq();
			}
		});

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The QR bitmap side is 90% of the screen width; for example, a screen 1080 px wide gives
		// 972 px.
		_widthRqCode = dm.widthPixels * 90 / 100;

		initQrcodeCont();
		// The child handler is assigned on the new thread, so it stays null until that thread
		// runs; onDestroy checks for null for this reason.
		initThreadChild();
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared first so a running poll loop stops, since quitting the looper does
		// not end a handleMessage call already in progress.
		_refreshing = false;
		if (_handlerChild != null)
			_handlerChild.getLooper().quit();
		super.onDestroy();
	}

	private void initView() {
		// Only the custom keyboard feeds the field; focus is kept on it so its keys land there.
		MyUtils.unshowKeyboard(_etMoney);
		_etMoney.requestFocus();
		_etMoney.addTextChangedListener(_textWatcher);

		wtb.setTextLeft(R.string.main, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActCashier.this, ActMain.class));
			}
		});
		wtb.setTextRight(R.string.setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		new KeyboardBuilder(ActCashier.this, new KeyboardBuilder.OnKeyboardListener() {
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				// The finish key submits the order; every other key code goes to add(true).
				if (primaryCode == KeyboardBuilder.CODE_FINISH)// 结算键
					settle();
				else
					add(true);
			}
		}, R.xml.keyboard_stall, R.id.bca_keyboardview);

		initOrderList();
	}

	private void initOrderList() {
		_listOrder = LogicCashier.getIns().getList();
		if (_listOrder == null) {
			// No cached list exists yet, so today's orders are requested; a successful response
			// stores the list in the cache and binds it.
			rqGetOrderList();
		} else {
			showOrderList();
		}
	}

	private void showOrderList() {
		_adapterOrder = new AdapterPayOfflineOrder(this, _listOrder);
		_lvOrder.setAdapter(_adapterOrder);
		_lvOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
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
					int size = ja.length();
					// The list is sized to the returned array and stored in LogicCashier, so
					// reopening the screen skips this request.
					List<BeanPayOfflineOrder> list = _listOrder = new ArrayList<BeanPayOfflineOrder>(size);
					for (int i = 0; i < size; i++)
						list.add(new BeanPayOfflineOrder(BbgJSONUtil.getJSONObjectAt(ja, i)));
					LogicCashier.getIns().setList(list);
					showOrderList();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("qrcode/getOfflineOrderList").append("?fk=").append(ShopBean.getIns().getId())
						.append("&day=").append(MyUtils.getTodayBegin());
			}
		});
		_listOrder = new ArrayList<BeanPayOfflineOrder>();
		showOrderList();
	}

	private void initMapRq() {
		_mapRq.put("fk", ShopBean.getIns().getId());
		_mapRq.put("wid", AppContext.uid);
	}

	private MyTextWatcher _textWatcher = new MyTextWatcher();

	private void settle() {
		String sMoney = _etMoney.getText().toString();
		// Empty input and an amount that converts to zero both get the same toast, and nothing is
		// sent.
		if (sMoney.length() == 0) {
			toast(R.string.abuy_fs_t_money_null);
			return;
		}
		final int money = MyUtils.getIntMoney(sMoney);
		if (money == 0) {
			toast(R.string.abuy_fs_t_money_null);
			return;
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// On success the input is cleared, and the watcher's running sum, term start
					// and term list are reset, so the next sale starts from zero.
					_etMoney.setText("");
					_textWatcher.index = 0;
					_textWatcher.total = 0;
					_textWatcher.prices = new float[0];
					BbgJSONUtil.getLong(jo, "data", 0L);
					// The order's id, sn and time are read from the response object itself; the
					// total is the amount that was sent, and the pay method starts at 0.
					final BeanPayOfflineOrder order = new BeanPayOfflineOrder(jo, money,
							0);
					_listOrder.add(order);
					_adapterOrder.notifyDataSetChanged();
					showDialogQrcode(order);
				}
			}

			@Override
			public String urlPath() {
				return "qrcode/addPayOfflineOrder";
			}

			@Override
			public Map<String, Object> request() {
				// Reuses the shared map, so fk and wid from initMapRq are sent along with total
				// and payMethod.
				Map<String, Object> map = _mapRq;
				map.put("total", money);
				map.put("payMethod", wdPayMethod.getPayMethod());
				return map;
			}
		});
	}

	private boolean add(boolean isClickAdd) {
		Toast.makeText(ActCashier.this, "暂未开通，如有需要，请联系示例商城", Toast.LENGTH_SHORT).show();
		return true;
	}

	
	private void showDialogQrcode(final BeanPayOfflineOrder order) {
		// Stops any poll loop still running for an earlier dialog.
		_refreshing = false;

		final View vDialog = LayoutInflater.from(this).inflate(R.layout.buy_cashier_dialog_qrcode, null);
		((TextView) vDialog.findViewById(R.id.bcdq_tv_total)).setText(MyUtils.getMoneyWithLabel(order.getTotal()));

		final TextView tvScanAlert = (TextView) vDialog.findViewById(R.id.bcdq_tv_qrcode_alert);
		final ImageView ivQrcode = (ImageView) vDialog.findViewById(R.id.bcdq_iv_qrcode);
		try {
			// Before the prefix callback arrives, _qrcode is null and the dialog opens without an
			// image. Truncating to _lenQrcodePre drops the previous order id, so only this order's
			// id follows the prefix.
			if (_qrcode != null) {
				_qrcode.delete(_lenQrcodePre, _qrcode.length());
				ivQrcode.setImageBitmap(_qrcodeUtil.createQRCode(_qrcode.append(order.getId()).toString(), _widthRqCode));
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}

		_dialogQrcode = new AlertDialog.Builder(this).setView(vDialog).create();
		_dialogQrcode.show();

		final TextView tvScanFinish = (TextView) vDialog.findViewById(R.id.bcdq_btv_scan_finish);
		tvScanFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvScanAlert.setText(R.string.cashier_tv_alert_scan_finish);
				Message msg = Message.obtain();
				msg.what = MSG_WHAT_REFRESH;
				msg.obj = order;
				// The first poll runs 5 seconds after the tap, on the child thread.
				_handlerChild.sendMessageDelayed(msg, 5000L);
			}
		});

		vDialog.findViewById(R.id.bcdq_btv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops a poll that has not started and ends one in progress before the order is
				// marked with status 5.
				_handlerChild.removeMessages(MSG_WHAT_REFRESH);
				_refreshing = false;
				rqSetPayStatus(order, 5, vDialog);
			}
		});

		vDialog.findViewById(R.id.bcdq_btv_pay_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// uid is set from the list data or by a successful poll; without it, the user must
				// confirm before the order is marked with status 8.
				if (order.getUid() > 0)// 连网刷新或者连网查询到用户uid
					rqSetPayStatus(order, 8, vDialog);
				else
					showDialogClickPayFinishWhenNoBindUser(order, vDialog);
			}
		});

		// Recreated for each dialog on the main thread, so a poll result updates the views of the
		// most recently opened dialog.
		_handlerMain = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				tvScanAlert.setText(R.string.qrcode_scan_finish);
				ivQrcode.setVisibility(View.GONE);
				tvScanFinish.setVisibility(View.GONE);
			}
		};
	}

	private void showDialogClickPayFinishWhenNoBindUser(final BeanPayOfflineOrder order, final View v) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.cashier_dm_click_pay_finish_when_unbind_user)
				.setNegativeButton(com.seldevan.common.R.string.no, null)
				.setPositiveButton(R.string.cashier_dbt_pay_finish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {// 已支付
						_handlerChild.removeMessages(MSG_WHAT_REFRESH);
						_refreshing = false;
						rqSetPayStatus(order, 8, v);
					}
				}).create().show();
	}

	private void rqSetPayStatus(final BeanPayOfflineOrder order, final int payStatus, View v) {
		// The pay method comes from the selector inside this dialog, not from the one on the main
		// screen.
		final int payMethod = ((WdPayMethod) v.findViewById(R.id.bcdq_paymethod)).getPayMethod();
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				// A response code of 786 is handled like success: the order is updated locally,
				// the list is refreshed and the dialog is closed.
				if (NetBbg.isSuc(jo) || BbgJSONUtil.getInt(jo, "code", 0) == 786) {
					order.setPayStatus(payStatus);
					order.setPayMethod(payMethod);
					_adapterOrder.notifyDataSetChanged();
					_dialogQrcode.dismiss();
				}
			}

			@Override
			public String urlPath() {
				return "qrcode/setOfflineOrderStatus";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", order.getId());
				map.put("payStatus", payStatus);
				map.put("payMethod", payMethod);
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	private void initThreadChild() {
		// Dedicated looper thread that processes poll messages one at a time.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				_handlerChild = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(final Message msg) {
						final BeanPayOfflineOrder order = (BeanPayOfflineOrder) msg.obj;
						Log.i("ActCashier", "id = " + order.getId() + "--" + new Date());

						// Each attempt appends an increasing v value to the same base URL: v=0,
						// then v=1, and so on.
						StringBuilder url = new StringBuilder("qrcode/refreshOfflineOrder").append("?id=").append(order.getId())
								.append("&v=");
						_refreshing = true;
						for (int i = 0; _refreshing; i++) {
							JSONObject jo = NetBbg.getBbg(new StringBuilder(url).append(i));
							// A non-empty JSON object means the server has a result. An empty one
							// means the loop waits one second and retries for as long as
							// _refreshing stays true.
							if (jo.length() > 0) {
								order.setUid(BbgJSONUtil.getLong(jo, "uid", 0L));
								_handlerMain.sendEmptyMessage(MSG_WHAT_REFRESH);
								break;
							} else {
								try {
									Thread.currentThread();
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				Looper.loop();
			}
		}.start();
	}

	private void initQrcodeCont() {
		// The result arrives asynchronously; until suc runs, showDialogQrcode shows no image.
		_qrcodeUtil.getQrcodePre(this, 'c', new QrcodeGenUtil.Callback() {
			@Override
			public void suc(String qrcodePre) {
				_qrcode = new StringBuilder(qrcodePre).append("1010");
				_lenQrcodePre = _qrcode.length();
			}
		});
	}

	/**
	 * Keeps a running sum of an expression such as 12+3.5+ typed into the amount field and shows
	 * it in _tvTotal. index is where the current term starts, prices holds each term closed by a
	 * plus, and total is their sum.
	 */
	private class MyTextWatcher implements TextWatcher {
		int index;
		float total;
		float[] prices = new float[0];

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Handles deletion. When the removed character is not a plus, the display shows total
			// plus what remains of the current term; for example, deleting 5 from 12+35 shows 12 +
			// 3 = 15.
			if (count > after) {
				if (s.charAt(start + after) != '+') {
					if (index < start + after) {// 新输入+且未结束
						_tvTotal.setText(MyUtils.round2(total + Float.parseFloat(s.subSequence(index, start + after).toString())));
					} else {// 未新输入+
						_tvTotal.setText(MyUtils.round2(total));
					}
				} else {
					// Deleting a plus that closed a term takes that term back out of total and
					// prices. It then scans left for the previous plus so index points to the
					// start of the reopened term, or to 0 if there is none; deleting the plus from
					// 12+ leaves total 0 and index 0.
					if (index >= start + after) {// 删除+
						total -= prices[prices.length - 1];
						prices = Arrays.copyOf(prices, prices.length - 1);
						for (int i = start - count; i > 0; i--) {
							if (s.charAt(i) == '+') {
								index = i + 1;
								return;
							}
						}
						index = 0;
					} else {
						log("beforeTextChanged-index < start + after");
					}
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {// 每次输入字符都会调用
			// Inserting a non-plus character reparses the current term from index and shows total
			// plus that term; for 12+3 the display shows 12 + 3 = 15.
			if (count > before) {
				if (s.charAt(start + before) != '+') {
					try {
						float price = Float.parseFloat(s.subSequence(index, start + count).toString());
						_tvTotal.setText(MyUtils.round2(total + price));
					} catch (NumberFormatException e) {// 删除无法解析的字符
						// A term that does not parse, such as a lone dot, loses its last
						// character.
						_etMoney.getText().delete(s.length() - 1, s.length());
						e.printStackTrace();
					}
				} else {
					// A plus closes the current term. For 12 followed by a plus, 12 is appended to
					// prices, total becomes 12 and index moves past the plus to 3. An empty term,
					// as with two pluses in a row, counts as 0.
					if (index <= start + before) {
						String term = s.subSequence(index, start + before).toString();
						float price = term.length() == 0 ? 0f : Float.parseFloat(term);
						prices = Arrays.copyOf(prices, prices.length + 1);
						prices[prices.length - 1] = price;
						total += price;
						index = start + count;
						log("onTextChanged-index = " + index);
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
}
