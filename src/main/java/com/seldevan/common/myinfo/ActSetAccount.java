package com.seldevan.common.myinfo;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgConfigCommon;

import java.util.Map;

/**
 * Changes the logged-in user's account (the name logged in with). The new account is kept as the
 * last one logged in, with the password stored for the old one.
 */
public final class ActSetAccount extends ActSetBase {

	@Override
	protected int getTitleId() {
		return R.string.title_set_account;
	}

	@Override
	protected void init() {
		et1.setHint(R.string.account);
		et1.setText(BbgConfigCommon.getIns().getAccount());
	}

	@Override
	protected void save() {
		String account = et1.getText().toString().trim();
		if (account.length() == 0) {
			toast(R.string.t_account_null);
		} else {
			rqSet("user/setAccount", map("account", account));
		}
	}

	@Override
	protected void setSuc(Map<String, Object> map) {
		final BbgConfigCommon config = BbgConfigCommon.getIns();
		config.getDBAccount().setAccount(mainDO.getWidloc(), (String) map.get("account"));
		config.getSharedPref().saveAccount((String) map.get("account"));
	}
}
