/*
 * Collects a new shop's details after account registration and submits them for the user id that
 * ActRegist stored in AppContext.uid. apply() checks the shop name and phone number, disables the
 * submit button and builds the request map, turning spinner and radio choices into server codes.
 * marketterOpenShop() then posts the map. Reply code 778 shows a success alert, and confirming it
 * clears AppContext.uid and closes the screen; any other code re-enables the button and shows the
 * server's message. Longitude and latitude are sent only after a location fix has been saved.
 */
package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class ActRegistNext extends BaseAct implements ShopType {
	@InjectView(id = R.id.arn_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.act_register_next_name)
	private EditText etShopName;
	@InjectView(id = R.id.act_register_next_contact)
	private EditText etContact;
	@InjectView(id = R.id.act_register_next_addr)
	private EditText etAddr;
	@InjectView(id = R.id.act_register_next_latitude)
	private TextView tvLatitude;
	@InjectView(id = R.id.act_register_next_longitude)
	private TextView tvLongitude;
	@InjectView(id = R.id.arn_et_descr)
	private EditText etDescr; // 商家经营范围

	@InjectView(id = R.id.arn_rb_mode_shop)
	private RadioButton rbModeShop;
	@InjectView(id = R.id.arn_rb_mode_store)
	private RadioButton rbModeStore;
	@InjectView(id = R.id.arn_rb_mode_stall)
	private RadioButton rbModeStall;
	@InjectView(id = R.id.arn_rb_cour_mode_immediate)
	private RadioButton rbCourModeImmediate;
	@InjectView(id = R.id.arn_rb_cour_mode_team)
	private RadioButton rbCourModeTeam;

	@InjectView(id = R.id.arn_cb_online)
	private CheckBox cbOnline;
	@InjectView(id = R.id.arn_cb_inshop)
	private CheckBox cbInshop;
	@InjectView(id = R.id.arn_cb_taken)
	private CheckBox cbTaken;

	@InjectView(click = "onClickCallBack", id = R.id.act_register_next_apply)
	private Button btApply;

	/**
	 * Order-type section. It is hidden while stall mode is checked and shown again on any spinner
	 * selection.
	 */
	@InjectView(id = R.id.arn_v_order_type)
	private View vOrderType;
	/**
	 * Courier-method section, visible only while the online checkbox is checked.
	 */
	@InjectView(id = R.id.arn_v_cour_method)
	private View vCourMethod;
	@InjectView(id = R.id.act_register_next_type)
	private Spinner spType;
	private InputMethodManager imm = null;

	/**
	 * Intent key for the merchant id. ActRegist forwards its own value under this key, and 0 is
	 * sent when the extra is absent.
	 */
	static final String INTENT_EXTRA_MID = "1";

	/**
	 * Positions in the shop_type array shown by the spinner; getType() turns them into server type
	 * codes.
	 */
	private final int POSI_TYPE_RETAILER = 0;
	private final int POSI_TYPE_CATER = 1;
	private final int POSI_TYPE_FRESH = 2;
	private final int POSI_TYPE_AGENT_WORK = 3;

	/**
	 * Counts the no-network retries that mHandler handles; it is reset on any other transfer
	 * result.
	 */
	private int netRequestCount = 0;
	/**
	 * Decides whether getPosition() reads the location and subscribes to updates; it is true from
	 * the start.
	 */
	private boolean isUploadLocation = true;
	/**
	 * Counts how many times getPosition() found neither the GPS nor the network provider enabled;
	 * the value is only logged.
	 */
	private int location = 0;
	private LocationManager locationManager;
	private String locationProvider;
	/**
	 * Boxed, so null means no fix has been saved yet. savePosition() sets both coordinates
	 * together, which is why apply() tests longitude alone.
	 */
	private Double longitude;
	private Double latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist_next);
		InjectUtil.inject(this);
		initView();
		// Used by apply() to show the keyboard on an empty shop-name field.
		imm = ((InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	private void initView() {
		ArrayAdapter<String> shopTypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.shop_type));

		spType.setAdapter(shopTypeAdapter);
		// Catering is preselected, so a spinner the user never touches sends type 1.
		spType.setSelection(POSI_TYPE_CATER);
		spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				vOrderType.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		rbModeStall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				vOrderType.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});

		cbOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				vCourMethod.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void onClickCallBack(View v) {
		switch (v.getId()) {
			case R.id.act_register_next_apply: {
				apply();
			}
				break;
		}
	}

	private void apply() {
		String shopName = etShopName.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces is rejected as well.
		if ("".equals(shopName)) {
			etShopName.requestFocus();
			imm.showSoftInput(etShopName, 0);
			toast(R.string.t_shop_name_null);
		} else {
			String contact = etContact.getText().toString().trim();
			if (!MyUtils.isPhonenum(contact)) {
				toast(R.string.phone_num_illegal);
			} else {
				// Disabled until a reply arrives. A non-778 reply or exhausted retries re-enable it;
				// on 778 the screen finishes.
				btApply.setClickable(false);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("uid", AppContext.uid);
				// Merchant id from the intent, or 0 when the extra is missing.
				map.put("mid", getIntent().getLongExtra(INTENT_EXTRA_MID, 0));
				map.put("name", shopName);
				map.put("tel", contact);

				map.put("type", getType());
				map.put("courMethod", getCourMethod());
				map.put("mode", getMode());

				String addr = etAddr.getText().toString().trim();
				// Optional fields are left out of the map entirely when blank, rather than sent
				// empty.
				if (addr.length() > 0) {
					map.put("addr", addr);
				}

				String busScope = etDescr.getText().toString().trim();
				if (busScope.length() > 0) {
					map.put("descr", busScope);
				}
				if (longitude != null) {
					map.put("lng", longitude);
					map.put("lat", latitude);
				}

				marketterOpenShop(map);
			}
		}
	}

	/**
	 * Maps the spinner position to a server type code, with 2 as the default. Example: position 3
	 * (agent work) gives 64 and position 1 gives 1. Position 0, or any unlisted position, gives 2.
	 */
	private int getType() {
		int ret = 2;
		switch (spType.getSelectedItemPosition()) {
			case POSI_TYPE_CATER:
				ret = 1;
				break;
			case POSI_TYPE_FRESH:
				ret = 3;
				break;
			case POSI_TYPE_AGENT_WORK:
				ret = 64; // 代办
				break;
		}
		return ret;
	}

	private int getCourMethod() {
		return 0;
	}

	/**
	 * Mode is 0 for shop and 1 for store. Otherwise it is 2, which covers stall and the case where
	 * no mode button is checked.
	 */
	private short getMode() {
		return rbModeShop.isChecked() ? 0 : rbModeStore.isChecked() ? 1 : (short) 2;
	}

	private void marketterOpenShop(Map<String, Object> map) {
		String url = MyProperUtil.getUrl(this, "shop_regist");
		new DhNet(url, MyUtils.packPostData(map))
				.doPostInDialog(
						getResources().getString(R.string.dialog_network_apply),
						new NetTask(this) {
							@Override
							public void doInUI(Response response, Integer transfer) {
								int code = JSONUtil.getInt(response.jSON(), "code");
								if (778 == code) {
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											ActRegistNext.this);
									dialog.setTitle(R.string.dialog_alert)
											.setMessage(
													R.string.dialog_register_success);
									dialog.setNegativeButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialogInterface, int which) {
													// Clears the id that ActRegist stored, then closes
													// the screen.
													AppContext.uid = null;
													finish();
												}
											});
									dialog.create();
									dialog.show();
								} else {
									// Re-enables submit so the form can be corrected and sent
									// again. A duration of 1 is Toast.LENGTH_LONG.
									btApply.setClickable(true);
									Toast.makeText(
											ActRegistNext.this,
											JSONUtil.getString(response.jSON(),
													"message"), 1).show();
								}
							}

							@Override
							public void transfer(Response response, Integer what) {
								super.transfer(response, what);
								if (what == AppContext.CODE_NO_NET) {
									// Message 2 re-runs apply() after 10 ms, which rereads the
									// form and disables the button again.
									mHandler.sendEmptyMessageDelayed(2, 10L);
								} else {
									netRequestCount = 0;
								}
							}
						});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The increment comes before the check, so the first two no-network results retry and
			// the third gives up. Giving up resets the counter, re-enables the button and shows a
			// toast.
			netRequestCount++;
			if (netRequestCount < 3) {
				switch (msg.what) {
					case 2:
						apply();
						break;
				}
			} else {
				netRequestCount = 0;
				btApply.setClickable(true);
				toast(R.string.t_no_net);
			}
		}
	};


	/**
	 * Prefers GPS and falls back to the network provider. When neither is enabled it counts the
	 * failure and stops. With a provider it saves the last known fix at once, if one exists, then
	 * asks for updates every 3000 ms or every 1 metre of movement.
	 */
	private void getPosition() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			locationProvider = LocationManager.GPS_PROVIDER;
			Log.i("RegisterNextActivity", "location gps = " + location);
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			locationProvider = LocationManager.NETWORK_PROVIDER;
			Log.i("RegisterNextActivity", "location network = " + location);
		} else {
			Log.i("RegisterNextActivity", "location = " + location);
			location++;
			return;
		}
		if (isUploadLocation) {
			// 获取Location
			Location l = locationManager
					.getLastKnownLocation(locationProvider);
			if (l != null) {
				savePosition(l);
			}
			// 监视地理位置变化
			locationManager.requestLocationUpdates(locationProvider, 3000, 1,
					locationListener);
		}
	}

	/**
	 * Stores both coordinates and shows them in the two text views; after this, apply() includes
	 * them in the request.
	 */
	private void savePosition(Location l) {
		longitude = l.getLongitude();
		latitude = l.getLatitude();
		tvLongitude.setText(longitude + "");
		tvLatitude.setText(latitude + "");
	}

	private LocationListener locationListener = new LocationListener() {
		// 位置发生改变后调用
		@Override
		public void onLocationChanged(Location l) {
			savePosition(l);
		}

		// provider 被用户关闭后调用
		@Override
		public void onProviderDisabled(String provider) {

		}

		// provider 被用户开启后调用
		@Override
		public void onProviderEnabled(String provider) {

		}

		// provider 状态变化时调用
		@Override
		public void onStatusChanged(String provider, int status, Bundle arg2) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// locationManager is set only once getPosition() has run, so the listener is removed only
		// in that case.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void toast(int msgId) {
		Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActRegistNext", msg);
	}
}
