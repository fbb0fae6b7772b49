package com.seldevan.wholesale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.level.ActLevel;
import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.wholesale.level.ActSalesman;
import com.seldevan.wholesale.level.ActWsBuyer;
import com.seldevan.wholesale.order.FgOrderWs;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Salesmen's accounts (first page 7) of a wholesale shop: each one's buyers and adding one; the owner's buyer levels; the order screen's new orders. */
@RunWith(RobolectricTestRunner.class)
public class SalesmanJobsTest {

	/** The account in logs out on its screen (if any), this one logs in on the login screen; the salesman's screen that it starts. */
	private static ActSalesman salesman(Activity out, String account, String passwd) throws Exception {
		if (out != null) {
			BbgConfigCommon.getIns().loginOut(out);
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.al_et_account)).setText(account);
		((EditText) login.findViewById(R.id.al_et_passwd)).setText(passwd);
		login.findViewById(R.id.al_bt_login).performClick();
		TestEnv.waitFor("login", () -> ShopBean.getIns().getId() != 0 && login.isFinishing());
		return started(login, ActSalesman.class);
	}

	/** Builds the screen of the class that the given one started, past the others started before it. */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent it;
		do {
			it = shadowOf(from).getNextStartedActivity();
		} while (it.getComponent() == null || !cls.getName().equals(it.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** The salesman's list, once it holds the buyers of these names, in this order. */
	private static ListView listed(ActSalesman sales, String... names) throws Exception {
		ListView lv = (ListView) sales.findViewById(R.id.wsa_lv);
		TestEnv.waitFor("buyers listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == names.length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], TestEnv.text(lv.getAdapter().getView(i, null, lv), R.id.wlbi_tv_name));
		}
		return lv;
	}

	/** Adds, at the first level, a buyer who orders by WeChat only: no account, its code is shown to scan. */
	private static void addByWx(ActSalesman sales, String name, String addr) throws Exception {
		sales.findViewById(R.id.wsa_bt_add).performClick();
		TestEnv.waitFor("levels", () -> TestEnv.dialog() != null);
		shadowOf(TestEnv.dialog()).clickOnItem(0);
		ActWsBuyer wx = Robolectric.buildActivity(ActWsBuyer.class, shadowOf(sales).getNextStartedActivity()).setup().get();
		((WgInput) wx.findViewById(R.id.wsba_wi_name)).setText(name);
		((WgInput) wx.findViewById(R.id.wsba_wi_addr)).setText(addr);
		((CheckBox) wx.findViewById(R.id.wsba_cb_order_app)).setChecked(false);
		((CheckBox) wx.findViewById(R.id.wsba_cb_order_wx)).setChecked(true);
		wx.findViewById(R.id.wsba_bt_save).performClick();
		TestEnv.waitFor("code shown", () -> TestEnv.dialog() != null
				&& wx.getString(R.string.scan_with_wx).equals(String.valueOf(shadowOf(TestEnv.dialog()).getTitle())));
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestEnv.waitFor("buyer screen closed", wx::isFinishing);
	}

	/**
	 * Two salesmen of a shop add buyers, by the app (with an account) or by WeChat, none with a phone
	 * given; each one's next session lists the buyers he added and only those, and a tap on one
	 * opens it filled in.
	 */
	@Test
	public void addBuyer() throws Exception {
		TestEnv.startServer();
		JSONObject acc = TestEnv.stored("account").get(0);
		TestEnv.post("shop/setShop", "id=" + acc.getLong("sid") + "&type=8");
		TestEnv.post("user/setFirstPage", "id=" + acc.getLong("wid") + "&firstPage=7");
		TestEnv.post("user/setFirstPage", "id=" + TestEnv.stored("account").get(1).getLong("wid") + "&firstPage=7");
		TestEnv.post("level/addLevel", "name=Gold&rqT=8&fk=" + acc.getLong("sid"));
		ActSalesman sales = salesman(null, "13800000000", "123456");

		sales.findViewById(R.id.wsa_bt_add).performClick();
		TestEnv.waitFor("levels", () -> TestEnv.dialog() != null);
		shadowOf((android.app.AlertDialog) TestEnv.dialog()).clickOnItem(0);
		Intent it = shadowOf(sales).getNextStartedActivity();
		assertEquals(ActWsBuyer.class.getName(), it.getComponent().getClassName());
		ActWsBuyer buyer = Robolectric.buildActivity(ActWsBuyer.class, it).setup().get();
		// each field shows its label
		int[] fields = { R.id.wsba_wi_name, R.id.wsba_wi_abbr, R.id.wsba_wi_abs, R.id.wsba_wi_addr, R.id.wsba_wi_liaison, R.id.wsba_wi_tel };
		String[] labels = { "Name", "Abbreviation", "Description", "Address", "Contact", "Phone" };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(labels[i], ((TextView) buyer.findViewById(fields[i]).findViewById(R.id.gwi_tv)).getText().toString());
		}
		((WgInput) buyer.findViewById(R.id.wsba_wi_name)).setText("Canteen B");
		// "the account is the phone", ticked before a phone is typed, leaves the account empty
		((CheckBox) buyer.findViewById(R.id.wlba_cb_account_tel)).setChecked(true);
		assertEquals("", ((EditText) buyer.findViewById(R.id.wlba_et_account)).getText().toString());
		((WgInput) buyer.findViewById(R.id.wsba_wi_tel)).setText("13900000001");
		int orgs = TestEnv.stored("org").size() + 1;
		buyer.findViewById(R.id.wsba_bt_save).performClick();
		TestEnv.waitFor("buyer added", () -> {
			try {
				return TestEnv.stored("org").size() == orgs;
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject org = TestEnv.stored("org").get(orgs - 1);
		assertEquals("Canteen B", org.getString("orgName"));
		assertEquals("13900000001", org.getString("account"));
		assertEquals(acc.getLong("sid"), org.getJSONObject("shop2025").getJSONObject("supplier").getLong("idFrom"));
		// the account is shown to hand on to the buyer
		TestEnv.waitFor("account shown", () -> TestEnv.dialog() != null);
		addByWx(sales, "Canteen C", "3 Low Street");

		// the shop's other salesman lists none of them, and adds his own
		ActSalesman clerk = salesman(sales, "13700000000", "654321");
		listed(clerk);
		addByWx(clerk, "Canteen D", "4 High Street");

		// each one's next session lists the buyers he added; a tap opens one filled in
		ActSalesman next = salesman(clerk, "13800000000", "123456");
		ListView lv = listed(next, "Canteen C", "Canteen B");
		assertEquals("3 Low Street", TestEnv.text(lv.getAdapter().getView(0, null, lv), R.id.wlbi_tv_addr));
		String[][] shown = { { "Canteen C", null }, { "Canteen B", "13900000001" } };
		for (int i = 0; i < shown.length; i++) {
			TestEnv.pick(lv, i);
			ActWsBuyer one = started(next, ActWsBuyer.class);
			assertEquals(shown[i][0], ((WgInput) one.findViewById(R.id.wsba_wi_name)).getText());
			assertEquals(shown[i][1], ((WgInput) one.findViewById(R.id.wsba_wi_tel)).getText());
		}
		listed(salesman(next, "13700000000", "654321"), "Canteen D");
	}

	/** The customer screen, from the main screen's me tab, with its levels loaded: ungraded, Gold, Silver. */
	private static ListView levels(LoginActivity login) throws Exception {
		ActMain main = TestEnv.openMe(login);
		main.findViewById(R.id.mt3_bt_dpm).performClick();
		ActLevel act = TestEnv.next(main, ActLevel.class);
		ListView lv = (ListView) act.findViewById(R.id.wla_lv_level);
		TestEnv.waitFor("levels loaded", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		return lv;
	}

	/** The buyers of the level at the position, tapped on the customer screen, once there are so many. */
	private static ListView buyers(ListView lvLevel, int position, int count) throws Exception {
		TestEnv.pick(lvLevel, position);
		ListView lv = (ListView) lvLevel.getRootView().findViewById(R.id.wla_lv_buyer);
		TestEnv.waitFor("buyers", () -> lv.getAdapter().getCount() == count);
		return lv;
	}

	/**
	 * The owner adds a buyer at Gold by the app, moves it to Silver and a stored one from Gold to
	 * ungraded with a long press; the next session lists each under its new level alone.
	 */
	@Test
	public void moveBuyer() throws Exception {
		TestEnv.startServer();
		long sid = TestEnv.stored("shop").get(0).getLong("id");
		TestEnv.post("shop/setShop", "id=" + sid + "&type=8");
		TestEnv.post("level/addLevel", "name=Gold&rqT=8&fk=" + sid);
		TestEnv.post("level/addLevel", "name=Silver&rqT=8&fk=" + sid);
		TestEnv.post("level/addDpm", "bname=Canteen E&a=" + sid + "&lid=" + TestEnv.stored("level").get(0).getLong("id"));
		ListView lvLevel = levels(TestEnv.logIn());
		buyers(lvLevel, 1, 1);
		// the add screen asks for the location: allowed, as a person allows it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lvLevel.getRootView().findViewById(R.id.wla_tv_add_buyer).performClick();
		ActWsBuyer add = TestEnv.next((Activity) lvLevel.getContext(), ActWsBuyer.class);
		((WgInput) add.findViewById(R.id.wsba_wi_name)).setText("Canteen F");
		((WgInput) add.findViewById(R.id.wsba_wi_tel)).setText("13900000002");
		((CheckBox) add.findViewById(R.id.wlba_cb_account_tel)).setChecked(true);
		add.findViewById(R.id.wsba_bt_save).performClick();
		TestEnv.waitFor("account shown", () -> TestEnv.dialog() != null);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView gold = buyers(lvLevel, 1, 2);
		for (int[] move : new int[][] { { 1, 2 }, { 0, 0 } }) {
			gold.getOnItemLongClickListener().onItemLongClick(gold, gold.getAdapter().getView(move[0], null, gold), move[0], 0);
			shadowOf(TestEnv.dialog()).clickOnItem(move[1]);
			TestEnv.waitFor("moved", () -> gold.getAdapter().getCount() == move[0]);
		}

		ShopBean.getIns().loginOut();
		lvLevel = levels(TestEnv.logIn());
		assertEquals("Canteen F", ((LevelDpmDO) buyers(lvLevel, 2, 1).getAdapter().getItem(0)).getName());
		assertEquals("Canteen E", ((LevelDpmDO) buyers(lvLevel, 0, 1).getAdapter().getItem(0)).getName());
		buyers(lvLevel, 1, 0);
	}

	/** The order screen's new orders, pulled once the first list has come, end the refresh when the answer comes. */
	@Test
	public void newOrdersPullEndsWithTheAnswer() throws Exception {
		TestEnv.startServer();
		TestEnv.logIn();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FgOrderWs()).commitNow();
		ViewPager vp = (ViewPager) host.findViewById(R.id.bat_vp);
		PullToRefreshListView prlv = (PullToRefreshListView) vp.getAdapter().instantiateItem(vp, 0);
		TestEnv.waitFor("new orders", () -> prlv.getRefreshableView().getAdapter() != null);
		long t = SystemClock.uptimeMillis();
		prlv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		prlv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
		prlv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 900, 0));
		prlv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 900, 0));
		assertEquals(true, prlv.isRefreshing());
		// the answer ends the refresh, so that the next pull is taken
		TestEnv.waitFor("refreshed", () -> !prlv.isRefreshing());
	}
}
