/*
 * Registers a user account from a username and a password entered twice, then moves on to shop
 * registration. register() validates the fields, shows a progress dialog and posts the form.
 * Depending on the reply it opens ActRegistNext with this screen's merchant id forwarded, offers a
 * way out when the account already exists, or shows the server's message. A no-network result
 * re-enters register() through netHandler, and netRequestCount limits how many times this happens.
 */
package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * 注册用户
 *
 */
public final class ActRegist extends BaseAct {

	@InjectView(id = R.id.id_register_username)
	private EditText etUsername;
	@InjectView(id = R.id.id_register_password)
	private EditText etPassword;
	@InjectView(id = R.id.id_register_repassword)
	private EditText etRePassword;
	@InjectView(click = "onClickCallBack", id = R.id.id_register)
	private Button btnRegister;

	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
	}

	public void onClickCallBack(View v) {
		register();
	}

	/**
	 * Returns true, focuses the field and shows the error toast when the text is empty. Callers
	 * pass trimmed text, so input made only of whitespace also counts as empty.
	 */
	private boolean isNull(String contCur, EditText etCur, int msgError) {
		boolean isNull = false;
		if (contCur.equals("")) {
			etCur.requestFocus();
			toast(msgError);
			isNull = true;
		}
		return isNull;
	}

	/**
	 * Counts consecutive no-network retries. It is reset to zero on any other transfer result or
	 * when the retries run out.
	 */
	private int netRequestCount = 0;
	private final static int REQUST_WHAT_REGIST = 1;
	private Handler netHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The check comes before the increment, so counts 0, 1 and 2 each allow a retry. That
			// gives three retries; the fourth no-network result gives up, shows a toast and closes
			// the progress dialog.
			if (netRequestCount < 3) {
				netRequestCount++;
				switch (msg.what) {
					case REQUST_WHAT_REGIST:
						register();
						break;
				}
			} else {
				netRequestCount = 0;
				toast(R.string.t_no_net);
				dialog.dismiss();
			}
		}
	};

	private void register() {
		String username = etUsername.getText().toString().trim();
		if (!isNull(username, etUsername, R.string.t_account_null)) {
			String passwd = etPassword.getText().toString().trim();
			if (!isNull(passwd, etPassword, R.string.t_passwd_null)) {
				final String rePasswd = etRePassword.getText().toString().trim();
				// Only an exact match of the two trimmed passwords proceeds; a mismatch shows a
				// toast and never reaches the network.
				if (!rePasswd.equals(passwd)) {
					toast(R.string.t_repasswd_unsame);
				} else {
					// Each attempt, including retries from netHandler, creates a new progress
					// dialog, so any earlier one is closed first and dialogs do not stack.
					if (dialog != null) {
						dialog.dismiss();
					}
					dialog = new CustomProgressDialog(this,
							R.string.cpd_msg_regist);
					dialog.show();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("username", username);
					map.put("passwd", passwd);
					map.put("confirmPwd", rePasswd);
					map.put("cercodeValue", "CERCODE_VALUE_PLACEHOLDER");
					map.put("cercodeKey", "bbg-cercode");
					final String url = MyProperUtil.getUrl(this, "user_regist");
					DhNet request = new DhNet(url, MyUtils.packPostData(map));
					NetTask task = new NetTask(this) {
						@Override
						public void doInUI(Response response, Integer transfer) {
							int code = JSONUtil.getInt(response.jSON(), "code");
							switch (code) {
								// Codes 1 and 728 both count as success. The account name is
								// saved, AppContext.uid is set from the data field for
								// ActRegistNext to send, and this screen finishes.
								case 1:
								case 728:
									SharedPref.getIns().saveAccount(username);
									AppContext.uid = JSONUtil.getLong(
											response.jSON(), "data");
									Intent intent = new Intent(ActRegist.this,
											ActRegistNext.class);
									// Forwards the merchant id this screen was started with, or 0
									// when it is absent, under the key that ActRegistNext reads.
									intent.putExtra(
											ActRegistNext.INTENT_EXTRA_MID,
											getIntent().getLongExtra(
													ActRegistNext.INTENT_EXTRA_MID,
													0));
									startActivity(intent);
									finish();
									toast(R.string.register_success);
									break;

								case 7:
									// This local builder shadows the progress-dialog field, which
									// is why the dismissal after the switch names
									// ActRegist.this.dialog.
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											ActRegist.this);
									dialog.setTitle(R.string.dialog_alert)
											.setMessage(
													R.string.dialog_register_user_exist);
									dialog.setNegativeButton(
											R.string.dialog_register_login,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogInterface,
														int which) {
													// The negative button closes this screen; the
													// positive button only dismisses the alert.
													finish();
												}
											});
									dialog.setPositiveButton(
											R.string.confirm, null);
									dialog.create();
									dialog.show();
									break;

								// Codes 85 and 86 show the server's own message text. Any other
								// code shows nothing but still closes the progress dialog below.
								case 85:
								case 86:
									Toast.makeText(
											ActRegist.this,
											JSONUtil.getString(
													response.jSON(), "message"),
											Toast.LENGTH_SHORT).show();
									break;
							}
							ActRegist.this.dialog.dismiss();
						}

						@Override
						public void transfer(Response response, Integer what) {
							super.transfer(response, what);
							// A no-network result schedules a retry 10 ms later on the main
							// thread, and the progress dialog stays open meanwhile.
							if (what == AppContext.CODE_NO_NET) {
								netHandler.sendEmptyMessageDelayed(
										REQUST_WHAT_REGIST, 10L);
							} else {
								netRequestCount = 0;
							}
						}
					};
					request.doPost(task);
				}
			}
		}
	}

	@Override
	protected void toast(int msgId) {
		Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActRegist", msg);
	}
}
