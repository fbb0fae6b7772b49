package com.vellerix.mer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterOrder;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanDOCourOrder;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user type a phone number on a custom on-screen keyboard. Each edit searches this shop's
 * orders by contact; a list row or key 4006 dials.
 */
public final class ActPhone extends BaseAct {
	@InjectView(id = R.id.id_p_et)
	private EditText etPhone;
	@InjectView(id = R.id.id_p_lv)
	private ListView lvOrders;
	@InjectView(id = R.id.ap_wtb)
	private WdTopBar wtb;

	private AdapterOrder adapterOrder;
	private BeanDOCourOrder courOrder = null;
	private List<BeanDOCourOrder> orderList;
	private List<BeanDOCourOrder> orderHistoryList;
	private UpdateManager updateManager;
	private int searchSeq = 0;

	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_phone);
		// The "A" extra defaults to true, so the update check runs unless the caller passes false.
		if (getIntent().getBooleanExtra(LoginActivity.INTENT_AUTO_LOGIN, true)) {
			updateManager = new UpdateManager(this);
			updateManager.checkNewVersion(false);
		}
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		new KeyboardBuilder(this, _keyboardListener, R.xml.keyboard_phone,
				R.id.id_p_keyboardview);
		orderList = new ArrayList<BeanDOCourOrder>();
		adapterOrder = new AdapterOrder(orderList, this);
		orderHistoryList = new ArrayList<BeanDOCourOrder>();
		lvOrders.setAdapter(adapterOrder);
		lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped order becomes the selection that keys 4006 and 4007 dial later.
				courOrder = orderList.get(position);
				MyUtils.call(ActPhone.this, courOrder.getContact());
			}
		});

		// The system soft keyboard is suppressed because input comes from the KeyboardBuilder
		// view.
		etPhone.setShowSoftInputOnFocus(false);
		etPhone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				String contact = etPhone.getText().toString();
				// Clearing the field sends no request, so the list keeps showing the last result.
				if (MyUtils.notEmpty(contact)) {
					searchOrder(contact);
				}
			}
		});

		wtb.setTextRight(R.string.main, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActPhone.this, ActMain.class);
				intent.putExtra(LoginActivity.INTENT_AUTO_LOGIN, false);
				startActivity(intent);
			}
		});
	}

	/**
	 * Asks for the first page, at most 5 orders, for this contact in the current shop. Every
	 * keystroke posts a new search, and each 112 reply replaces the list.
	 */
	private void searchOrder(String contact) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contact", contact);
		params.put("sbid", mShop.getId());
		params.put("offset", 0);
		params.put("pageSize", 5);

		final int seq = ++searchSeq;
		String url = MyProperUtil.getUrl(this, "search_order_by_contact_shop");
		DhNet net = new DhNet(url, params);
		NetTask task = new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (seq != searchSeq) {
					return;
				}
				int code = JSONUtil.getInt(response.jSON(), "code");
				switch (code) {
					// Only code 112 is handled. Any other code leaves the list and the selected
					// order untouched.
					case 112: {
						orderList.clear();
						// A new result clears the selection, so key 4006 dials the typed number
						// until a row is tapped.
						courOrder = null;

						JSONArray ja = JSONUtil.getJSONArray(response.jSON(),
								"data");
						if (ja.length() > 0) {
							JSONObject jo = null;
							for (int i = 0; i < ja.length(); i++) {
								jo = JSONUtil.getJSONObjectAt(ja, i);
								BeanDOCourOrder order = new BeanDOCourOrder(JSONUtil.getLong(
										jo, "orderId"),
										JSONUtil.getInt(jo, "num"),
										JSONUtil.getString(jo, "name"),
										JSONUtil.getString(jo, "contact"),
										JSONUtil.getLong(jo, "aid"),
										JSONUtil.getString(jo, "addrPre"),
										JSONUtil.getString(jo, "addr"),
										new Date(JSONUtil.getLong(jo, "time")));
								orderList.add(order);
							}
						} else {
							Toast.makeText(ActPhone.this, R.string.cd_t_no_order,
									Toast.LENGTH_SHORT).show();
						}

						adapterOrder.notifyDataSetChanged();
						lvOrders.setSelection(orderList.size() - 1);
					}
						break;
				}
			}
		};
		net.doPost(task);
	}

	private KeyboardBuilder.OnKeyboardListener _keyboardListener = new KeyboardBuilder.OnKeyboardListener() {
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			switch (primaryCode) {
				case KeyboardBuilder.CODE_LAST:
					if (!orderList.isEmpty()) {
					}
					break;

				case KeyboardBuilder.CODE_NEXT:
					if (!orderList.isEmpty()) {
					}
					break;

				// call the selected order's contact, otherwise the typed number
				case KeyboardBuilder.CODE_PHONE:

					// A selected order takes precedence over whatever is typed in the field.
					if (courOrder != null) {
						MyUtils.call(ActPhone.this, courOrder.getContact());
					} else {
						String phone = etPhone.getText().toString();
						if (MyUtils.isPhonenum(phone)) {
							MyUtils.call(ActPhone.this, phone);
						} else {
							// An invalid number only marks the field and shows a toast; no call is
							// placed.
							etPhone.setSelected(true);
							Toast.makeText(ActPhone.this, R.string.phone_num_illegal,
									Toast.LENGTH_SHORT).show();
						}
					}
					break;

				case KeyboardBuilder.CODE_SMS:
					if (courOrder != null) {
						MyUtils.call(context, courOrder.getContact());
					}
					break;
			}
		}
	};

	@Override
	protected void toast(int msgId) {
		Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActPhone", msg);
	}
}
