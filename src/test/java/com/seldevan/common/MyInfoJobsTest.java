/*
 * Drives the "me" tab's account screens through Robolectric and checks two sides of each change:
 * the record that `TestEnv.stored` reads back from the server's collections, and the value
 * `ShopBean` holds in memory. Most cases start from `openAccountItem`, which logs in, opens the
 * top bar's account list and picks an item by position: 0 is the name, 1 the account, 2 the phone
 * and 3 the password. `save` counts a change as taken only when the screen finishes itself.
 * Several cases then log out and build a fresh `LoginActivity`, to check what the login screen
 * remembers and whether it logs in by itself.
 */
package com.seldevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.seldevan.common.account.ActSwitchAccount;
import com.seldevan.common.myinfo.ActSetAccount;
import com.seldevan.common.myinfo.ActSetMyTel;
import com.seldevan.common.myinfo.ActSetMyname;
import com.seldevan.common.myinfo.ActSetPasswd;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** The logged-in user's own data and accounts, changed from the main screen's "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoJobsTest {

	/** Picks an item of the account list (the top bar's "account" text) and opens the screen it starts. */
	private static <T extends Activity> T openAccountItem(int item, Class<T> cls) throws Exception {
		// Each call makes a new login, so every case starts from the seeded owner's session.
		ActMain main = TestEnv.openMe(TestEnv.login());
		main.findViewById(R.id.mt3_wtb).findViewById(R.id.wtb_tv_right).performClick();
		// The account list appears asynchronously, so the item click has to wait until a dialog is
		// on top.
		TestEnv.waitFor("account list", () -> TestEnv.dialog() != null);
		shadowOf(TestEnv.dialog()).clickOnItem(item);
		return TestEnv.next(main, cls);
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static void save(Activity act) throws Exception {
		act.findViewById(R.id.wtb_tv_right).performClick();
		// An accepted save finishes the screen. A refused one leaves it open, as
		// `setWithoutNetStays` shows, so this wait would time out rather than pass.
		TestEnv.waitFor("saved", act::isFinishing);
	}

	private static LoginActivity typeLogin(LoginActivity login, String account, String passwd) throws Exception {
		type(login, R.id.al_et_account, account);
		type(login, R.id.al_et_passwd, passwd);
		login.findViewById(R.id.al_bt_login).performClick();
		// A finished login screen means the login went through. The activity is returned so that
		// `TestEnv.openMe` can carry on from it.
		TestEnv.waitFor("login " + account, login::isFinishing);
		return login;
	}

	@Test
	public void setName() throws Exception {
		ActSetMyname act = openAccountItem(0, ActSetMyname.class);
		// The name screen opens already filled with the seeded owner's name.
		assertEquals("Owner", ((EditText) act.findViewById(R.id.mas_et1)).getText().toString());
		type(act, R.id.mas_et1, "Ann Lee");
		save(act);
		// The server's user record and the in-memory `ShopBean` must both change. One alone is not
		// enough.
		assertEquals("Ann Lee", TestEnv.stored("user").get(0).getString("name"));
		assertEquals("Ann Lee", ShopBean.getIns().getMyName());
	}

	@Test
	public void setTel() throws Exception {
		ActSetMyTel act = openAccountItem(2, ActSetMyTel.class);
		type(act, R.id.mas_et1, "13811112222");
		save(act);
		assertEquals("13811112222", TestEnv.stored("user").get(0).getString("tel"));
		assertEquals("13811112222", ShopBean.getIns().getMyTel());
	}

	/** The new account is what logs in from then on: the next start logs it in by itself. */
	@Test
	public void setAccount() throws Exception {
		ActSetAccount act = openAccountItem(1, ActSetAccount.class);
		// The account screen opens with the current account already filled in.
		assertEquals("13800000000", ((EditText) act.findViewById(R.id.mas_et1)).getText().toString());
		type(act, R.id.mas_et1, "annshop");
		save(act);
		assertEquals("annshop", TestEnv.stored("account").get(0).getString("account"));
		// After logging out, a newly built login screen must show the new account and finish
		// without any click. So the changed account and its password were both kept for the
		// auto-login.
		ShopBean.getIns().loginOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("annshop", ((EditText) login.findViewById(R.id.al_et_account)).getText().toString());
		TestEnv.waitFor("auto-login", login::isFinishing);
		// 30001 is the uid the owner's login gives here; in `switchAccount` the clerk's login
		// gives 30002.
		assertEquals(30001, ShopBean.getIns().getUid());
	}

	/** The new password is kept for the account: the next start logs in with it by itself. */
	@Test
	public void setPasswd() throws Exception {
		ActSetPasswd act = openAccountItem(3, ActSetPasswd.class);
		type(act, R.id.mas_et1, "123456");
		type(act, R.id.mas_et2, "abc");
		act.findViewById(R.id.wtb_tv_right).performClick();
		// A three-letter new password is refused on the spot. The toast is read at once, with no
		// wait for a server answer.
		assertEquals(act.getString(R.string.t_passwd_short), ShadowToast.getTextOfLatestToast());
		type(act, R.id.mas_et1, "wrong1");
		type(act, R.id.mas_et2, "newpass1");
		act.findViewById(R.id.wtb_tv_right).performClick();
		// A wrong old password goes to the server and is refused there, so the toast only comes
		// after its answer.
		TestEnv.waitFor("refused", () -> act.getString(R.string.t_set_fail).equals(ShadowToast.getTextOfLatestToast()));
		// The refused attempt left the stored password as the seeded "123456".
		assertEquals("123456", TestEnv.stored("account").get(0).getString("passwd"));
		type(act, R.id.mas_et1, "123456");
		save(act);
		assertEquals("newpass1", TestEnv.stored("account").get(0).getString("passwd"));
		// The stored account record keeps no `passwdOld` field after the change.
		assertFalse(TestEnv.stored("account").get(0).has("passwdOld"));
		ShopBean.getIns().loginOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestEnv.waitFor("auto-login", login::isFinishing);
		assertEquals(30001, ShopBean.getIns().getUid());
	}

	/** Without a connection the change is not taken: the screen stays and says so. */
	@Test
	public void setWithoutNetStays() throws Exception {
		ActSetMyname act = openAccountItem(0, ActSetMyname.class);
		// The server stops only after the screen is open, so the login worked but the save request
		// fails.
		StubServer.stop();
		type(act, R.id.mas_et1, "Ann Lee");
		act.findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("answer", () -> act.getString(R.string.t_no_net).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(act.isFinishing());
		// Nothing is cached on failure: `ShopBean` still has the seeded name.
		assertEquals("Owner", ShopBean.getIns().getMyName());
	}

	/**
	 * The clerk logs in and out (the login screen then shows the account but does not log it in), the
	 * owner logs in: the clerk is listed to switch to, and picking it logs it in.
	 */
	@Test
	public void switchAccount() throws Exception {
		// The clerk logs in by typing, through `typeLogin` rather than `TestEnv.login`, so the
		// server is started here first.
		TestEnv.startServer();
		ActMain clerk = TestEnv.openMe(typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13700000000", "654321"));
		clerk.findViewById(R.id.mt3_wtb).findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("account list", () -> TestEnv.dialog() != null);
		// Item 5 of the account list leads to `LoginActivity`.
		shadowOf(TestEnv.dialog()).clickOnItem(5);
		LoginActivity second = TestEnv.next(clerk, LoginActivity.class);
		// Runs everything pending on the main thread. If the screen still has not finished after
		// that, it did not log the clerk in by itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isFinishing());
		assertEquals("13700000000", ((EditText) second.findViewById(R.id.al_et_account)).getText().toString());
		ActMain main = TestEnv.openMe(typeLogin(second, "13800000000", "123456"));
		// The top bar's left text, not the right one, opens the account switcher.
		main.findViewById(R.id.mt3_wtb).findViewById(R.id.wtb_tv_left).performClick();
		ActSwitchAccount act = TestEnv.next(main, ActSwitchAccount.class);
		GridView gv = act.findViewById(R.id.cal_gv);
		// Only the clerk is offered; the owner who is logged in is not. The row text is the
		// account, two spaces, then the shop name.
		assertEquals(1, gv.getAdapter().getCount());
		assertEquals("13700000000  Test Shop", gv.getAdapter().getItem(0));
		gv.performItemClick(null, 0, 0);
		// Picking the row asks for confirmation before switching.
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity login = TestEnv.next(act, LoginActivity.class);
		TestEnv.waitFor("auto-login", login::isFinishing);
		// The auto-login after the switch is the clerk's, as the uid 30002 shows.
		assertEquals(30002, ShopBean.getIns().getUid());
	}
}
