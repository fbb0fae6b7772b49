package com.seldevan.mer.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import com.vellerix.mer.TestEnv;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;

/** Test helper of this part: TestEnv's calls, a click on a dialog's button, the next screen. */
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

	/** The screen that the given one started for a result, checked to be of the given class, set up. */
	public static <T extends Activity> T nextForResult(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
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
