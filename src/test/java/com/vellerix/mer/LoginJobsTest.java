package com.vellerix.mer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.mer.order.ActStat;
import com.vellerix.mer.activity.ActFirstPage;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.ActShopWechat;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Logging in on LoginActivity against the backend stand-in, and a setting posted and read back
 * through NetBbg and through DhNet.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/** Types the account and password and taps login, as a person would; the server keeps its data. */
	private static LoginActivity typeLogin(String account, String passwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.al_et_account)).setText(account);
		((EditText) login.findViewById(R.id.al_et_passwd)).setText(passwd);
		login.findViewById(R.id.al_bt_login).performClick();
		return login;
	}

	/** The first record the stand-in holds in the collection, or null. */
	private static JSONObject first(String collection) {
		try {
			return TestEnv.stored(collection).stream().findFirst().orElse(null);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static String next(LoginActivity login) {
		Intent it = shadowOf(login).getNextStartedActivity();
		while (it != null && it.getComponent() == null) {
			it = shadowOf(login).getNextStartedActivity();
		}
		return it == null ? null : it.getComponent().getClassName();
	}

	@Test
	public void seededOwnerReachesMain() throws Exception {
		LoginActivity login = TestEnv.login();
		assertEquals(49546860L, ShopBean.getIns().getId());
		assertEquals(ActMain.class.getName(), next(login));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		TestEnv.startServer();
		LoginActivity login = typeLogin("13800000000", "654321");
		TestEnv.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("wrong password"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void unknownAccountOffersRegistration() throws Exception {
		TestEnv.startServer();
		LoginActivity login = typeLogin("13900000000", "123456");
		TestEnv.waitFor("offer", () -> TestEnv.dialog() != null);
		AlertDialog offer = TestEnv.dialog();
		assertEquals(login.getString(R.string.lg_dm_regist),
				((TextView) offer.findViewById(android.R.id.message)).getText().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// the next step asks for the marketer number
		assertNotNull(TestEnv.dialog().findViewById(R.id.det));
		assertFalse(login.isFinishing());
	}

	/** A resting shop picks the normal button, but the server is gone: the login form shows again. */
	@Test
	public void failedStatusChangeShowsTheLoginAgain() throws Exception {
		TestEnv.startServer();
		TestEnv.post("shop/setStatus", "id=49546860&status=2");
		LoginActivity login = typeLogin("13800000000", "123456");
		TestEnv.waitFor("rest dialog", () -> TestEnv.dialog() != null);
		StubServer.stop();
		TestEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("login form", () -> login.findViewById(R.id.al_v_main).getVisibility() == View.VISIBLE);
		assertEquals(login.getString(R.string.t_no_net), ShadowToast.getTextOfLatestToast());
	}

	/** NetBbg: the first page picked is posted, and the next login reads it back and opens it. */
	@Test
	public void firstPageIsSavedAndOpensAtNextLogin() throws Exception {
		TestEnv.login();
		ActFirstPage page = Robolectric.buildActivity(ActFirstPage.class).setup().get();
		page.findViewById(R.id.afp_rb_stat).performClick();
		page.findViewById(R.id.wtb_tv_right).performClick();
		assertEquals(ActStat.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		TestEnv.waitFor("saved", () -> first("account").optInt("firstPage") == 13);
		ShopBean.getIns().setFirstPage(0);
		LoginActivity again = typeLogin("13800000000", "123456");
		TestEnv.waitFor("login", again::isFinishing);
		assertEquals(ActStat.class.getName(), next(again));
	}

	/**
	 * DhNet: a link created on the wechat screen shows at once and is read back when the screen
	 * opens again; the blue link takes the title typed, or the default title when none is.
	 */
	@Test
	public void createdShopLinkIsReadBack() throws Exception {
		TestEnv.login();
		ActShopWechat first = Robolectric.buildActivity(ActShopWechat.class).setup().get();
		TestEnv.waitFor("links", () -> first.findViewById(R.id.asl_tv_shop_create).getVisibility() == View.VISIBLE);
		first.findViewById(R.id.asl_tv_shop_create).performClick();
		TestEnv.waitFor("created", () -> first("link") != null);
		JSONObject link = first("link");
		assertEquals(49546860L, link.getLong("a"));
		String want = AppContext.utils.getDomainName() + "/wechat/index.html?" + link.getLong("id") + "#1";
		TestEnv.waitFor("shown", () -> want.equals(((TextView) first.findViewById(R.id.asl_tv_shop)).getText().toString()));
		ShopBean.getIns().setLink(null);
		ActShopWechat again = Robolectric.buildActivity(ActShopWechat.class).setup().get();
		TestEnv.waitFor("read back", () -> want.equals(((TextView) again.findViewById(R.id.asl_tv_shop)).getText().toString()));
		assertEquals(View.GONE, again.findViewById(R.id.asl_tv_shop_create).getVisibility());
		TextView blue = again.findViewById(R.id.mw_link_blue);
		assertEquals("<a href=\"" + want + "\">Visit our shop</a>", blue.getText().toString());
		((EditText) again.findViewById(R.id.mw_et_link_blue)).setText("Order here");
		assertEquals("<a href=\"" + want + "\">Order here</a>", blue.getText().toString());
	}

	@Test
	public void firstPageGoesBackToDefault() throws Exception {
		TestEnv.login();
		// the courier screen, saved earlier
		TestEnv.post("user/setFirstPage", "id=" + ShopBean.getIns().getWid() + "&firstPage=4");
		ShopBean.getIns().setFirstPage(4);
		ActFirstPage page = Robolectric.buildActivity(ActFirstPage.class).setup().get();
		page.findViewById(R.id.id_fp_def).performClick();
		page.findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("saved", () -> first("account").optInt("firstPage", -1) == 0);
	}
}
