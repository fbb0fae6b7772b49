package com.seldevan.common.myinfo;

import android.text.InputType;
import android.view.View;

import com.seldevan.common.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;

import java.util.Map;

/**
 * Changes the logged-in user's password: the one now and the new one. The new one is also stored
 * for the account, so the next start logs in with it.
 */
public final class ActSetPasswd extends ActSetBase {

	@Override
	protected int getTitleId() {
		return R.string.title_set_passwd;
	}

	@Override
	protected void init() {
		et1.setHint(R.string.passwd_old);
		et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et2.setVisibility(View.VISIBLE);
		et2.setHint(R.string.passwd_new);
		et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	protected void save() {
		String passwd = et1.getText().toString();
		String passwdNew = et2.getText().toString();
		if (passwd.length() == 0) {
			toast(R.string.t_passwd_null);
		} else if (MyUtils.checkPasswd(this, passwdNew)) {
			Map<String, Object> map = map("passwdOld", passwd);
			map.put("passwd", passwdNew);
			rqSet("user/setPasswd", map);
		}
	}

	@Override
	protected void setSuc(Map<String, Object> map) {
		DBAccount.getIns().setPasswd((String) map.get("passwd"));
	}
}
