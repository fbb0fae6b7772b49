package com.seldevan.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file (named after the package); the subclass keeps its own values under
 * one-letter keys. The account last logged in stands under "account".
 */
public abstract class SharedPrefBase {

	protected final SharedPreferences spf;
	protected final SharedPreferences.Editor editor;

	protected SharedPrefBase(Context context) {
		spf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		editor = spf.edit();
	}

	public String getAccount() {
		return spf.getString("account", null);
	}

	public void saveAccount(String account) {
		editor.putString("account", account);
		editor.apply();
	}
}
