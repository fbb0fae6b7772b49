package com.seldevan.mer.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellerix.mer.TestEnv;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Test helper of this part: TestEnv's calls, and a click on a dialog's button. */
public final class ShopLogin {

	private ShopLogin() {
	}

	public static void login() throws Exception {
		TestEnv.login();
	}

	public static AlertDialog dialog() {
		return TestEnv.dialog();
	}

	/** Clicks a button of the dialog on top and lets the main looper run. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** What the server holds in a collection. */
	public static List<JSONObject> stored(String collection) {
		try {
			return TestEnv.stored(collection);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	public static final int OK = DialogInterface.BUTTON_POSITIVE;
}
