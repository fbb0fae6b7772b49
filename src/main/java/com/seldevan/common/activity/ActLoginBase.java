package com.seldevan.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.DBAccountBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The login screen: an account and a password, posted to the app's login path. A successful
 * answer's data is stored as the logged-in account (with its password, for the next start) and
 * the subclass goes on in loginSuc; a refused one goes to loginFail. When the account last logged
 * in has its password stored and did not log out, it logs in by itself at start.
 */
public abstract class ActLoginBase extends BaseAct {
	@InjectView(id = R.id.al_et_account)
	private EditText etAccount;
	@InjectView(id = R.id.al_et_passwd)
	private EditText etPasswd;
	@InjectView(id = R.id.al_bt_login, click = "onClickLogin")
	private View btLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		final BbgConfigCommon config = BbgConfigCommon.getIns();
		final String account = config.getAccount();
		if (account != null) {
			etAccount.setText(account);
			final DBAccountBase db = config.getDBAccount();
			final String passwd = db == null ? null : db.getPasswd(db.getUserIdloc(account));
			if (passwd != null && passwd.length() > 0 && !config.getSharedPref().isLoggedOut()) {
				rqLogin(account, passwd, true);
			}
		}
	}

	public void onClickLogin(View v) {
		final String account = etAccount.getText().toString().trim();
		final String passwd = etPasswd.getText().toString();
		if (account.length() == 0) {
			toast(R.string.t_account_null);
		} else if (passwd.length() == 0) {
			toast(R.string.t_passwd_null);
		} else {
			rqLogin(account, passwd, false);
		}
	}

	private void rqLogin(final String account, final String passwd, final boolean isAutoLogin) {
		final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.al_logining);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return getUrlLogin();
			}

			@Override
			public Map<String, Object> request() {
				final BbgConfigCommon config = BbgConfigCommon.getIns();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("account", account);
				map.put("passwd", passwd);
				map.put("term", config.getTerm());
				map.put("version", config.getVersion());
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				dg.dismiss();
				if (isFinishing()) {
					return;
				}
				if (NetBbg.isSuc(jo)) {
					final BbgConfigCommon config = BbgConfigCommon.getIns();
					config.getDBAccount().loginSuc(BbgJSONUtil.getJSONObject(jo, "data"), account, passwd);
					config.getSharedPref().saveAccount(account);
					loginSuc(isAutoLogin);
				} else if (jo == null) {
					toast(R.string.t_no_net);
				} else {
					loginFail(jo);
				}
			}
		});
	}

	/** The login path of the app's server, e.g. "shop/login". */
	protected abstract String getUrlLogin();

	/** The account is logged in and its data held; isAutoLogin tells a login at start. */
	protected abstract void loginSuc(boolean isAutoLogin);

	/** The server refused the login; jo is its answer. */
	protected abstract void loginFail(JSONObject jo);
}
