/*
 * Walks a new owner's registration: the login screen's marketer dialog, then ActRegist for the
 * account, then ActRegistNext for the shop. Each screen is built from the intent the one before it
 * started, so the steps must run in order, and the server's stored user and shop records are
 * checked as they appear.
 */
package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new owner registers from the login screen: marketer number, account, then the shop. */
@RunWith(RobolectricTestRunner.class)
public class RegistJobsTest {

	private static void type(android.app.Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	@Test
	public void registersAccountThenShop() throws Exception {
		TestEnv.startServer();
		// With uid null, the login screen behaves as on a device where nobody has logged in yet.
		AppContext.uid = null; // a device nobody has logged in on yet
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.al_regist).performClick();
		AlertDialog mno = TestEnv.dialog();
		((EditText) mno.findViewById(R.id.det)).setText("M001");
		mno.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The marketer number is checked before ActRegist is started for a result, so the test
		// waits for that start.
		TestEnv.waitFor("marketer", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		Intent toRegist = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(ActRegist.class.getName(), toRegist.getComponent().getClassName());

		ActRegist regist = Robolectric.buildActivity(ActRegist.class, toRegist).setup().get();
		type(regist, R.id.id_register_username, "13900000000");
		type(regist, R.id.id_register_password, "abc123");
		// The repeated password differs by one character, so registering must stop with the
		// mismatch toast.
		type(regist, R.id.id_register_repassword, "abc124");
		regist.findViewById(R.id.id_register).performClick();
		assertEquals(regist.getString(R.string.t_repasswd_unsame), ShadowToast.getTextOfLatestToast());
		type(regist, R.id.id_register_repassword, "abc123");
		regist.findViewById(R.id.id_register).performClick();
		// Registering finishes the screen once the account has been created.
		TestEnv.waitFor("account", regist::isFinishing);
		// The newest user record is the last one stored.
		JSONObject user = TestEnv.stored("user").get(TestEnv.stored("user").size() - 1);
		assertEquals("13900000000", user.getString("username"));

		Intent toNext = shadowOf(regist).getNextStartedActivity();
		// The marketer id 501 is handed to the shop step and is stored as the shop's mid below.
		assertEquals(501L, toNext.getLongExtra(ActRegistNext.INTENT_EXTRA_MID, 0));
		ActRegistNext next = Robolectric.buildActivity(ActRegistNext.class, toNext).setup().get();
		type(next, R.id.act_register_next_name, "Corner Cafe");
		type(next, R.id.act_register_next_contact, "13900000000");
		next.findViewById(R.id.act_register_next_apply).performClick();
		// The dialog appears only after the shop has been applied for.
		TestEnv.waitFor("shop", () -> TestEnv.dialog() != null);
		JSONObject shop = TestEnv.stored("shop").get(TestEnv.stored("shop").size() - 1);
		assertEquals("Corner Cafe", shop.getString("name"));
		assertEquals(user.getLong("id"), shop.getLong("uid"));
		assertEquals(501L, shop.getLong("mid"));
		// The negative button closes the shop step.
		TestEnv.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestEnv.waitFor("closed", next::isFinishing);
	}
}
