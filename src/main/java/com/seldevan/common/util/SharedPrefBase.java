package com.seldevan.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file (named after the package); the subclass keeps its own values under
 * one-letter keys. The account last logged in stands under "account", and "out" tells that it
 * logged out.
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

	/** The account now logging in, or to be logged in by itself at the next start of the login screen. */
	public void saveAccount(String account) {
		editor.putString("account", account);
		editor.remove("out");
		editor.apply();
	}

	/** The account last logged in logged out: the login screen shows it but does not log it in by itself. */
	public void saveLoggedOut() {
		editor.putBoolean("out", true);
		editor.apply();
	}

	public boolean isLoggedOut() {
		return spf.getBoolean("out", false);
	}
}
