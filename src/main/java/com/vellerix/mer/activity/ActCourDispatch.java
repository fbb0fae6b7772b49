/*
 * Lets a shop assign orders to couriers with a custom on-screen keyboard. On start it loads the
 * shop's couriers from the server into a horizontal list, each with counts read from the local
 * courier-order table, while typing in the order field posts a contact search whose results fill
 * the order list below it. Picking an order and a courier, then pressing the keyboard's finish
 * key, runs sendOrder, which stores the pairing locally, refreshes that courier's counts and
 * resets both fields. The fields beanCourDispatch, courWorkerPosition and courOrder carry the
 * current selection between the listeners, the keyboard and sendOrder; a Handler shared with the
 * courier adapter drives printing.
 */
package com.vellerix.mer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterCourDispatch;
import com.vellerix.mer.adapter.AdapterOrder;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanCourDispatch;
import com.vellerix.mer.bean.BeanDOCourOrder;
import com.vellerix.mer.db.DBCourOrder;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.db.DBOrder;
import com.vellerix.mer.utils.KeyboardBuilder;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.view.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActCourDispatch extends BaseAct {
	/**
	 * mHandler has cases for HANDLER_PRINT and HANDLER_PRINT_MULTI; any other code reaches its
	 * default branch and does nothing.
	 */
	public static final int HANDLER_PRINT = 0;
	public static final int HANDLER_NEXT = 1;
	public static final int HANDLER_PRINT_SUC = 2;
	public static final int HANDLER_PRINT_MULTI = 3;
	@InjectView(id = R.id.acd_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.id_cd_lv)
	private HorizontalListView lvCourDispatch;
	@InjectView(click = "onClickCallBack", id = R.id.id_cd_et_order_no)
	private EditText etOrder;
	@InjectView(click = "onClickCallBack", id = R.id.id_cd_et_cour)
	private EditText etCour;
	@InjectView(id = R.id.id_cd_lv_order)
	private ListView lvOrder;

	private AdapterCourDispatch adapterCourDispatch;
	private AdapterOrder adapterOrder;
	private DBCourOrder dbCourOrder;
	private DBOrder dbOrder;
	private List<BeanCourDispatch> courDispatchList;
	private List<BeanDOCourOrder> orderList;
	/**
	 * Index into courDispatchList of the selected courier, kept in step with beanCourDispatch by
	 * the row click and the courier text watcher; sendOrder uses it to find the row view.
	 */
	private int courWorkerPosition;
	private BeanCourDispatch beanCourDispatch;
	/**
	 * Order that the next finish key dispatches; null makes sendOrder only warn. Set by an order
	 * row tap or by the last result of a search.
	 */
	private BeanDOCourOrder courOrder = null;
	/**
	 * Hint text for the order field, built from a string resource; sendOrder inserts the courier's
	 * mark at index 8 and trims it back each time.
	 */
	private StringBuilder hintOrder;
	/**
	 * Scratch list of couriers whose mark starts with the typed text; cleared on every edit of the
	 * courier field.
	 */
	private List<BeanCourDispatch> courListTemp = new ArrayList<BeanCourDispatch>();
	private UpdateManager updateManager;
	/**
	 * Orders of the courier being printed, loaded by print(); printSuc walks it to mark and report
	 * them.
	 */
	private List<BeanDOCourOrder> printOrderList = new ArrayList<BeanDOCourOrder>();
	private int printerCurrentPosition = 0;
	private int printerChangedNum = 0;
	private boolean isPrint;
	private BeanCourDispatch printCourDispatch;
	private int paperWidth;
	private int printCourDispatchPosition;
	private ShopBean mShop = ShopBean.getIns();
	private AlertDialog dialogPrintMulti;
	/**
	 * Counter bumped by each contact search so that only the latest request's reply is applied.
	 */
	private int searchSeq = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cour_dispatch);
		// getBooleanExtra defaults to true, so the update check runs when the extra is absent and
		// is skipped only when it is false.
		if (getIntent().getBooleanExtra(LoginActivity.INTENT_AUTO_LOGIN, true)) {
			updateManager = new UpdateManager(ActCourDispatch.this);
			updateManager.checkNewVersion(false);
		}
		init();
	}

	private void init() {
		initView();
		dbOrder = DBFactory.getDBOrder(ActCourDispatch.this);
		dbCourOrder = DBCourOrder.getInstance(ActCourDispatch.this);
		getShopWorker();// 取得店员

		hintOrder = new StringBuilder(getResources().getString(
				R.string.cd_order_suc_hint));

		// isPrint gates both print cases in mHandler and is fixed here for the life of the screen.
		isPrint = MyUtils.and(AppContext.printCont, 32);
		if (isPrint)
			initPrinter();
	}

	@SuppressLint("NewApi")
	
	private void initView() {
		wtb.setTextRight(R.string.main, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActCourDispatch.this, ActMain.class).putExtra(LoginActivity.INTENT_AUTO_LOGIN, false));
				
			}
		});
		// Keys of the custom keyboard reach _keyboardListener, which dispatches on finish and
		// switches focus between the two fields.
		new KeyboardBuilder(this, _keyboardListener, R.xml.keyboard_cour,
				R.id.id_cd_keyboardview);// 初始化键盘
		// 关闭系统键盘
		etCour.setShowSoftInputOnFocus(false);
		etOrder.setShowSoftInputOnFocus(false);
		etOrder.requestFocus();

		courDispatchList = new ArrayList<BeanCourDispatch>();
		// mHandler is already set here because field initialisers run before onCreate, so the
		// adapter never receives null.
		adapterCourDispatch = new AdapterCourDispatch(this,
				courDispatchList, mHandler);
		lvCourDispatch.setAdapter(adapterCourDispatch);
		lvCourDispatch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap only records the selection; nothing is sent until the finish key.
				beanCourDispatch = courDispatchList.get(position);
				courWorkerPosition = position;
			}
		});

		orderList = new ArrayList<BeanDOCourOrder>();
		adapterOrder = new AdapterOrder(orderList, context);
		lvOrder.setAdapter(adapterOrder);

		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping an order selects it, hides the list and shows the order as hint through
				// clearEtOrderFocus, then moves focus to the courier field so the next keys pick
				// the courier.
				courOrder = orderList.get(position);
				clearEtOrderFocus();
				etCour.requestFocus();
			}
		});

		etCour.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				courListTemp.clear();
				String temp = etCour.getText().toString().trim();
				if (!MyUtils.isEmpty(temp)) {
					log("etCour --temp = " + temp);
					for (int i = 0; i < courDispatchList.size(); i++) {
						BeanCourDispatch cour = courDispatchList.get(i);
						// Prefix match on the mark, and the first match in list order wins.
						// Example: with marks "12" then "123" in the list, typing 12 selects the
						// courier marked 12, typing 123 the other one.
						if (cour.getMark().startsWith(temp)) {
							courListTemp.add(cour);
						}
					}
					// No match leaves the previous selection untouched and only shows a toast.
					if (courListTemp.isEmpty()) {
						toast(R.string.cd_t_no_cour);
					} else {
						beanCourDispatch = courListTemp.get(0);
						courWorkerPosition = courDispatchList.indexOf(courListTemp.get(0));
						// Scrolls the horizontal list to the matched courier.
						lvCourDispatch.setSelection(courWorkerPosition);
					}
				}
			}
		});

		etOrder.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				log("onTextChanged --" + s + "--start = " + start + "--count = " + count + "--before = " + before);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				log("beforeTextChanged --" + s + "--start = " + start + "--count = " + count + "--after = " + after);
			}

			@Override
			public void afterTextChanged(Editable s) {
				String contact = etOrder.getText().toString();
				log("afterTextChanged --" + contact);
				// Every non-empty edit starts a new search, so fast typing sends one request per
				// character and searchSeq discards the stale replies. Clearing the field, as
				// sendOrder does, sends nothing.
				if (!MyUtils.isEmpty(contact)) {
					searchOrder(contact);
				}
			}
		});

		etOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					lvOrder.setVisibility(View.VISIBLE);
				} else {
					// Losing focus hides the order list and shows the selected order as the hint.
					clearEtOrderFocus();
				}
			}
		});
	}

	private void initPrinter() {
	}

	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.id_cd_et_cour:
			lvOrder.setVisibility(View.GONE);
			break;
		case R.id.id_cd_et_order_no:
			lvOrder.setVisibility(View.VISIBLE);
			break;
		}
	}

	/** 打印 */
	private void print() {
		// Uses the position stored from the HANDLER_PRINT message's arg1, so the multi-print
		// dialog reprints the same courier.
		printCourDispatch = courDispatchList.get(printCourDispatchPosition);
		printOrderList = dbCourOrder.getPrintOrderList(printCourDispatch.getCourWorkerId());
		printOrderList.isEmpty();
	}

	private void printSuc() {
		// ids is sized and filled from the same list in one pass, so its indices line up with
		// printOrderList.
		long[] ids = new long[printOrderList.size()];
		int i = 0;
		for (BeanDOCourOrder beanDOCourOrder : printOrderList) {
			// Each order gets status 19 locally first; the same status is then sent to the server
			// by batchSetStatus.
			dbOrder.update(beanDOCourOrder.getOidloc(), 19);
			ids[i++] = beanDOCourOrder.getOidloc();
		}
		// The courier's local dispatch rows are deleted only after the ids were collected from the
		// in-memory list.
		dbCourOrder.del(printCourDispatch.getCourWorkerId());
		batchSetStatus(ids);
	}

	/**
	 * A no-argument Handler created during construction binds to the main thread's Looper, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_PRINT:
				if (isPrint) {
					// arg1 carries the courier row position.
					printCourDispatchPosition = msg.arg1;
					print();
				}
				break;
			case HANDLER_PRINT_MULTI:
				// Needs an earlier print() to have filled printOrderList; with an empty list the
				// message is ignored.
				if (isPrint && !printOrderList.isEmpty()) {
					// The dialog is built once and reused, so repeat messages only reshow it when
					// it is hidden.
					if (dialogPrintMulti == null) {
						dialogPrintMulti = new AlertDialog.Builder(ActCourDispatch.this)
						.setTitle(R.string.dialog_alert)
						.setMessage(R.string.d_printer_processing)
						.setNegativeButton(R.string.known, null)
						.setPositiveButton(R.string.d_bt_printer_multi, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								print();
							}
						}).create();
						dialogPrintMulti.show();
					} else {
						if(!dialogPrintMulti.isShowing()){
							dialogPrintMulti.show();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/** 派送 */
	private void sendOrder() {
		if (courOrder == null) {
			if (etCour.hasFocus())
				etCour.requestFocus(View.FOCUS_UP);
			// Without a chosen order the list is shown again and nothing is stored.
			lvOrder.setVisibility(View.VISIBLE);
			toast(R.string.cd_t_no_order);
		} else {
			// Runs before the courier check, so the order field and search results are cleared
			// even when no courier is chosen.
			resetEtOrderNo();
			if (beanCourDispatch != null) {// 派送
				// Builds a hint naming the courier just used; inserting at index 8 needs the
				// resource string to be at least 8 characters long.
				hintOrder.insert(8, beanCourDispatch.getMark());// 更改hint提示
				etOrder.setHint(hintOrder);
				courOrder.setCourWorkerId(beanCourDispatch.getCourWorkerId());
				// The pairing is written before countAndSum so the refreshed counts include this
				// order.
				dbCourOrder.insertOrUpdate(courOrder);
				float[] nums = dbCourOrder.countAndSum(beanCourDispatch
						.getCourWorkerId());

				// ViewGroup.getChildAt indexes the rows currently attached, so courWorkerPosition
				// is offset by the first visible position; the row may not be attached.
				View vItem = lvCourDispatch.getChildAt(courWorkerPosition - lvCourDispatch.getFirstVisiblePosition());
				//重置打印按钮enbale
				resetBtEnable();
				// Only the selected courier's print button is enabled again after resetBtEnable
				// disabled all attached rows; when that row is scrolled out, its counts are not
				// updated here. nums[0] is the order count and nums[1] the goods count.
				if (vItem != null) {
					TextView tvNumGoods = (TextView) vItem.findViewById(R.id.id_icd_tv_num_goods);
					TextView tvNumOrder = (TextView) vItem.findViewById(R.id.id_icd_tv_num_order);
					View btPrint = vItem.findViewById(R.id.id_icd_bt_print);
					btPrint.setEnabled(true);
					tvNumGoods.setClickable(true);
					tvNumGoods.setText(MyUtils.parse(nums[1]));
					tvNumOrder.setText(MyUtils.parse(nums[0]));
				}

				// The order is also saved in the general order table under the shop's local id.
				dbOrder.insertOrUpdate(courOrder, mShop.getIdloc());
				if (etCour.hasFocus()) {
					etCour.clearFocus();
					etOrder.requestFocus();
				}
				etOrder.setText("");
				lvOrder.setVisibility(View.VISIBLE);
				// Removes characters at index 8 until the builder is 20 long or shorter; for
				// example a 5-character mark on a 20-character builder makes 25, and five
				// deletions at index 8 remove exactly that mark.
				while (hintOrder.length() > 20) {
					hintOrder.deleteCharAt(8);
				}
				pushCourOrder();
			} else {// 未选择外卖员时
				// With no courier, focus goes to the courier field and its text is cleared, while
				// courOrder stays set for the next try.
				if (etOrder.hasFocus())
					etCour.requestFocus();
				etCour.setText("");
				toast(R.string.cd_t_no_cour);
			}
		}
	}

	@Deprecated
	private void getShopWorker() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sbid", mShop.getId());
		map.put("job", 5);
		String url = MyProperUtil.getUrl(this, "get_shop_worker");
		DhNet dhNet = new DhNet(url, map);
		dhNet.doGet(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only a reply with code 120 fills the list; any other code leaves it empty with
				// no message.
				if (120 == JSONUtil.getInt(response.jSON(), "code")) {
					JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "data");
					int cid = 0;
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = JSONUtil.getJSONObjectAt(ja, i);
						cid = JSONUtil.getInt(jo, "uid");
						// Counts for each courier come from the local courier-order table, not
						// from the reply.
						float[] nums = dbCourOrder.countAndSum(cid);
						// Arguments are mark, courier id, goods total nums[1], order count nums[0]
						// cast to int, and 0.
						courDispatchList.add(new BeanCourDispatch(JSONUtil.getString(jo, "mark"), cid, nums[1], (int) nums[0], 0));
					}
					adapterCourDispatch.notifyDataSetChanged();
				}
			}
		});
	}

	/** 查询在线此顾客数据 */
	@SuppressWarnings("deprecation")
	private void searchOrder(String contact) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contact", contact);
		params.put("sbid", mShop.getId());
		params.put("offset", 0);
		params.put("pageSize", 5);
		// Each call takes a new number that the reply compares with the current counter. Example:
		// typing 1 then 13 sends requests 1 and 2, and if the reply to 1 arrives last it is
		// dropped because searchSeq is 2.
		final int seq = ++searchSeq;
		String url = MyProperUtil.getUrl(this, "search_order_by_contact_shop");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (seq != searchSeq) {
					return;
				}
				// Only code 112 replaces the list; other codes keep the old results.
				if (112 == JSONUtil.getInt(response.jSON(),"code")) {
					orderList.clear();
					// courOrder is reset so a search with no rows leaves nothing selected;
					// otherwise it ends as the last parsed order, which the finish key dispatches
					// without a tap.
					courOrder = null;
					JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "data");
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = JSONUtil.getJSONObjectAt(ja, i);
							courOrder = new BeanDOCourOrder(JSONUtil.getLong(jo, "orderId"), 
									JSONUtil.getInt(jo, "num"),
									JSONUtil.getString(jo, "name"), JSONUtil.getString(jo, "contact"), 
									JSONUtil.getLong(jo, "aid"), JSONUtil.getString(jo, "addrPre"), 
									JSONUtil.getString(jo, "addr"), new Date(JSONUtil.getLong(jo, "time")));
							orderList.add(courOrder);
						}
					} else {
						toast(R.string.cd_t_no_order);
					}
					adapterOrder.notifyDataSetChanged();
					// Scrolls to the last row, the one courOrder holds.
					lvOrder.setSelection(orderList.size() - 1);
				}
			}
		});
	}

	private void pushCourOrder() {
	}

	private void batchSetStatus(long[] ids) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The id array, shop id, status and editor id are wrapped into one JSON object and sent as
		// a single data string.
		map.put("ids", ids);
		map.put("sbid", mShop.getId());
		map.put("status", (byte) 19);
		map.put("editor", AppContext.uid);
		JSONObject json = new JSONObject(map);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data",json.toString());
		String url = MyProperUtil.getUrl(this, "batch_set_status");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				int intValue = JSONUtil.getInt(response.jSON(), "code");
				try {
					// Only on code 71 are ids read, and only those listed in data.sucList go to
					// batchSycnToRemote, not the whole batch that was sent.
					if (71 == intValue) {
						JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "data.sucList");
						long[] ids = new long[ja.length()];
						for (int i = 0; i < ids.length; i++) {
							ids[i] = ja.getLong(i);
						}
						dbOrder.batchSycnToRemote(ids);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void resetEtOrderNo() {
		// With an order chosen, the hint becomes its name, contact, optional address prefix and
		// address run together, and the search results are cleared; otherwise the default hint
		// returns.
		if (courOrder != null) {
			StringBuilder temp = new StringBuilder(courOrder.getName());
			temp.append(courOrder.getContact());
			if (courOrder.getAddrPre() != null)
				temp.append(courOrder.getAddrPre());
			temp.append(courOrder.getAddr());
			etOrder.setText("");
			etOrder.setHint(temp);
			orderList.clear();
			adapterOrder.notifyDataSetChanged();
		} else {
			etOrder.setHint(R.string.cd_order_hint);
		}
	}

	/**
	 * This resets the print button of every currently attached courier row.
	 */
	private void resetBtEnable() {
		for (int i = 0; i < lvCourDispatch.getChildCount(); i++) {
			lvCourDispatch.getChildAt(i)
					.findViewById(R.id.id_icd_bt_print).setEnabled(false);
		}
	}

	/**
	 * Used both when the order field loses focus and when an order row is tapped.
	 */
	private void clearEtOrderFocus() {
		etOrder.clearFocus();
		lvOrder.setVisibility(View.GONE);
		resetEtOrderNo();
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActCourDispatch", msg);
	}

	private KeyboardBuilder.OnKeyboardListener _keyboardListener = new KeyboardBuilder.OnKeyboardListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			switch (primaryCode) {
			// In this class the finish key is the only caller of sendOrder.
			case KeyboardBuilder.CODE_FINISH:
				sendOrder();
				break;
			case KeyboardBuilder.CODE_ORDER_NO:
				if (etCour.hasFocus()) {
					etCour.clearFocus();
					etOrder.requestFocus();
				}
				break;
			// Switches focus to the courier field; falling into default afterwards changes
			// nothing.
			case KeyboardBuilder.CODE_COUR:
				if (etOrder.hasFocus()) {
					etOrder.clearFocus();
					etCour.requestFocus();
				}
			default:
				break;
			}
		}
	};
}
