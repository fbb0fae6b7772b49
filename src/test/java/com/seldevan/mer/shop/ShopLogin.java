package com.seldevan.mer.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper of this part: the seeded owner logs in on the login screen, as a person would. */
public final class ShopLogin {

	private ShopLogin() {
	}

	public static void login() throws Exception {
		TestEnv.login();
	}

	/** The alert dialog on top, as the user sees it (null while a progress dialog is on top). */
	public static AlertDialog dialog() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Clicks a button of the dialog on top and lets the main looper run. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** What the server holds in a collection. */
	public static java.util.List<org.json.JSONObject> stored(String collection) {
		try {
			return stub.server.StubServer.collection(collection);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	public static final int OK = DialogInterface.BUTTON_POSITIVE;
}
