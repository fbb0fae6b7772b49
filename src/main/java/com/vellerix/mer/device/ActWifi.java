/*
 * Lets the user enter an IPv4 address in four octet fields, tests a connection to it and returns
 * the address and port to the calling activity. Each field's watcher rejects values above 255 and
 * moves focus on after three digits, and the last field clicks the connect button instead. conn
 * builds a DeviceWifi on PORT_XINYE, and its result comes back through a Handler that retries once
 * on PORT_NYEAR before showing a dialog. saveDevice puts the address and port into the result and
 * finishes the activity.
 */
package com.vellerix.mer.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActWifi extends BaseAct {
	/**
	 * Intent key used both for the address passed in and for the address sent back in the result.
	 */
	public final static String INTNET_IP = "A";
	public final static String RESULT_PORT = "B";
	@InjectView(click = "onClickCallback", id = R.id.daw_bt_conn)
	private Button btConn;
	@InjectView(id = R.id.daw_et_ip0)
	private EditText etIp0;
	@InjectView(id = R.id.daw_et_ip1)
	private EditText etIp1;
	@InjectView(id = R.id.daw_et_ip2)
	private EditText etIp2;
	@InjectView(id = R.id.daw_et_ip3)
	private EditText etIp3;
	private final int PORT_NYEAR = 8266, PORT_XINYE = 9100;
	/**
	 * Blocks overlapping attempts: it is true from the start of conn until the port sequence ends
	 * in a success or a second failure.
	 */
	private boolean isRqConn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_act_wifi);
		initView();
		initData();
	}

	private void initView() {
		etIp0.addTextChangedListener(new MyTextWatcher(etIp0, etIp1));
		etIp1.addTextChangedListener(new MyTextWatcher(etIp1, etIp2));
		etIp2.addTextChangedListener(new MyTextWatcher(etIp2, etIp3));
		etIp3.addTextChangedListener(new MyTextWatcher(etIp3, null));
		etIp0.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the editor action, so an empty field keeps the action
				// from its default handling.
				boolean later = false;
				// 当按了前往键时
				if (etIp0.getText().toString().trim().length() == 0) {
					later = true;
				}
				return later;
			}
		});
		etIp1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean later = false;
				// 当按了前往键时
				if (etIp1.getText().toString().trim().length() == 0) {
					later = true;
				}
				return later;
			}
		});
		etIp2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean later = false;
				// 当按了前往键时
				if (etIp2.getText().toString().trim().length() == 0) {
					later = true;
				}
				return later;
			}
		});
		etIp3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean next = true;
				// 当按了前往键时
				conn();
				return next;
			}
		});
	}

	private void initData() {
		String ip = getIntent().getStringExtra(INTNET_IP);
		if (ip != null) {
			String[] ips = ip.split("\\.");
			etIp0.setText(ips[0]);
			etIp1.setText(ips[1]);
			etIp2.setText(ips[2]);
			etIp3.setText(ips[3]);
			etIp3.requestFocus();
			etIp3.setSelection(etIp3.getText().length());
		}
	}

	public void onClickCallback(View v) {
		// 查看条码机端口连接情况
		conn();
	}

	private void conn() {
		if (!isRqConn) {
			String ip = getIp();
			if (ip != null) {
				isRqConn = true;
				DeviceWifi device = new DeviceWifi(ip, PORT_XINYE);
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Log.d("ActWifi", "网络连接-what= " + msg.what);
						// Uses the port of the attempt that just reported: it stays true only
						// after a failure on PORT_XINYE, since a PORT_NYEAR retry follows; a
						// success or a PORT_NYEAR failure lets a new attempt start.
						isRqConn = msg.what != 1 && device.getPort() == PORT_XINYE;
						if (msg.what == 1) {
							saveDevice(device);
						} else {
							if (device.getPort() == PORT_XINYE){
								// 网络不通或端口号不对
								device.setPort(PORT_NYEAR);
								Log.d("ActWifi", "port = " + device.getPort());
								// Passes this same Handler, so the retry's result comes back here
								// with the port now PORT_NYEAR and ends in a save or the dialog.
								conn(device, this);
							}else{
								showDialogConfirm(device);
							}
						}
					}
				};
				conn(device, mHandler);
			}
		}
	}

	private void conn(DeviceWifi device, final Handler mHandler) {
		device.conn(new CallbackConn() {
			@Override
			public void suc() {
				// Results are relayed as messages, so they are handled on the thread that created
				// the Handler in conn, not on the thread calling suc or fail.
				mHandler.sendEmptyMessage(1);
			}

			@Override
			public void fail() {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	private void showDialogConfirm(final DeviceWifi device) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.baw_t_conn_error)
				.setNegativeButton(R.string.asp_d_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button saves even though the test failed; a device left on
						// PORT_NYEAR is saved with PORT_XINYE, the first port tried.
						if (device.getPort() == PORT_NYEAR) {
							device.setPort(PORT_XINYE);
						}
						saveDevice(device);
					}
				}).setPositiveButton(R.string.known, null).create().show();
	}

	private String getIp() {
		StringBuilder sbIp = new StringBuilder();
		String ip = null;
		if (getIp(sbIp, etIp0)
				&& getIp(sbIp, etIp1)
				&& getIp(sbIp, etIp2)
				&& getIp(sbIp, etIp3)) {
			ip = sbIp.deleteCharAt(sbIp.length() - 1).toString();
		}
		return ip;
	}

	private boolean getIp(StringBuilder sbIp, EditText etIp) {
		boolean legal = false;
		String ip = etIp.getText().toString().trim();
		if (isIpLegal(ip)) {
			sbIp.append(ip).append(".");
			legal = true;
		} else {
			Toast.makeText(this, R.string.ip_illegal, Toast.LENGTH_SHORT).show();
		}
		return legal;
	}

	private boolean isIpLegal(CharSequence s) {
		return !(s.length() == 0 || Integer.parseInt(s.toString()) > 255);
	}

	private void saveDevice(DeviceWifi device) {
		Intent intent = new Intent();
		String addr = MyUtils.addBugPrintAddrNull(getClass(), device, "ActWifi-saveDevice-192");
		intent.putExtra(INTNET_IP, addr);
		intent.putExtra(RESULT_PORT, device.getPort());
		setResult(RESULT_OK, intent);
		finish();
	}

	private class MyTextWatcher implements android.text.TextWatcher {
		EditText etIpCur, etIpNext;
		/**
		 * isReset skips the one onTextChanged call fired by the restoring setText below; sPre
		 * holds the last accepted text.
		 */
		boolean isReset = false;
		String sPre = "";

		MyTextWatcher(EditText etIpCur, EditText etIpNext) {
			this.etIpCur = etIpCur;
			this.etIpNext = etIpNext;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (isReset) {
				isReset = false;
			} else {
				// Empty text passes so the field can be cleared; three legal digits such as "192"
				// finish the octet, moving focus to the next field or, on the last field, clicking
				// the connect button.
				if (s.length() == 0 || isIpLegal(s)) {
					// 数字合法
					if (s.length() == 3) {
						// 最后一位，清除焦点，自动切换下一个etIpNext
						if (etIpNext != null) {
							etIpCur.clearFocus();
							etIpNext.requestFocus();
						} else {
							btConn.performClick();
						}
					}
					sPre = s.toString();
				} else {
					// 数字非法
					isReset = true;
					// With "25" accepted, typing "6" gives "256", which is above 255, so the field
					// goes back to "25" with the cursor at its end.
					etIpCur.setText(sPre);
					etIpCur.setSelection(sPre.length());
					Toast.makeText(ActWifi.this, R.string.input_error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
}
