/*
 * Sets opening hours, delivery areas, points and freight schemes through their screens and checks
 * what the stub server keeps. Several tests do so by logging out, logging in again and reading the
 * saved data back into a new screen. Each test logs in before it and logs out after it. pickTime
 * and pullUp act as a user would: the first opens a time picker from a field and confirms an hour,
 * and the second drags a list upward to start a refresh. The ranking test stops the server to see
 * a refresh end on failure, then restarts the server with data.
 */
package com.seldevan.mer.shop;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;

import com.seldevan.mer.shop.cour.ActCour;
import com.seldevan.mer.shop.point.ActShopPoint;
import com.seldevan.mer.shop.time.ActShopTime;
import com.seldevan.mer.shop.zone.ActShopZone;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.widget.RefreshListViewOrder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/** The shop's opening hours, delivery areas, freight schemes and points, each set from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopSettingsJobsTest {

	@Before
	public void login() throws Exception {
		ShopLogin.login();
	}

	private static void pickTime(View et, int hour) {
		// Clicking the field opens a TimePickerDialog, taken as the latest dialog, whose hour is
		// set with minute 0 and then confirmed.
		et.performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, 0);
		click(d, OK);
	}

	/** The next test class logs in afresh: nothing of this shop stays cached. */
	@After
	public void logout() {
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
	}

	@Test
	public void addDeliveryTime() throws Exception {
		ActShopTime act = Robolectric.buildActivity(ActShopTime.class).setup().get();
		ListView lv = act.findViewById(R.id.stv_lv);
		// Row 0 holds the inputs for a new time.
		TestEnv.waitFor("times shown", () -> lv.getAdapter() != null && lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		// nothing picked: refused before any request
		row.findViewById(R.id.ict_set).performClick();
		pickTime(row.findViewById(R.id.ict_et_begin), 18);
		pickTime(row.findViewById(R.id.ict_et_end), 17);
		// A begin of 18 after an end of 17 is refused too, so nothing is stored.
		row.findViewById(R.id.ict_set).performClick();
		assertEquals(0, ShopLogin.stored("mer.time").size());
		pickTime(row.findViewById(R.id.ict_et_begin), 8);
		// With begin moved to 8 and end left at 17, the time saves. The stored span is 17 - 8 = 9
		// hours, or 9 × 3600000 ms, with type "b".
		row.findViewById(R.id.ict_set).performClick();
		TestEnv.waitFor("time added", () -> lv.getAdapter().getCount() == 2);
		JSONObject saved = ShopLogin.stored("mer.time").get(0);
		assertEquals("b", saved.getString("type"));
		assertEquals(9 * 3600000L, saved.getLong("timeEnd") - saved.getLong("timeBegin"));
	}

	@Test
	public void addDeliveryArea() throws Exception {
		ActShopZone act = Robolectric.buildActivity(ActShopZone.class).setup().get();
		TestEnv.waitFor("areas shown", () -> act.findViewById(R.id.iz_bt1) != null);
		act.findViewById(R.id.iz_bt1).performClick();
		AlertDialog d = dialog();
		// An empty area name is refused, so no addr record is stored.
		click(d, OK);
		assertEquals(0, ShopLogin.stored("addr").size());
		act.findViewById(R.id.iz_bt1).performClick();
		d = dialog();
		((EditText) d.findViewById(R.id.dz_et_addr)).setText("North gate");
		click(d, OK);
		TestEnv.waitFor("area added", () -> ShopLogin.stored("addr").size() == 1);
		assertEquals("North gate", ShopLogin.stored("addr").get(0).getString("name"));
		// an area inside it, added from its opened list
		ListView inner = openArea(act);
		// The add button of the inner list's first row adds an area inside the opened one.
		inner.getAdapter().getView(0, null, inner).findViewById(R.id.iz_bt1).performClick();
		d = dialog();
		((EditText) d.findViewById(R.id.dz_et_addr)).setText("Block 1");
		click(d, OK);
		TestEnv.waitFor("inner area added", () -> ShopLogin.stored("addr").size() == 2);

		// read again after a new login: the area holds the inner one
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActShopZone again = Robolectric.buildActivity(ActShopZone.class).setup().get();
		TestEnv.waitFor("areas read", () -> again.findViewById(R.id.iz_v_name) != null);
		// After the new login the outer list has two entries, and the opened area lists two, the
		// first being Block 1.
		assertEquals(2, ((ListView) again.findViewById(R.id.bal_lv)).getAdapter().getCount());
		ListView inner2 = openArea(again);
		assertEquals(2, inner2.getAdapter().getCount());
		assertEquals("Block 1", ((android.widget.TextView) inner2.getAdapter().getView(0, null, inner2)
				.findViewById(R.id.iz_tv_name)).getText().toString());
	}

	/** Opens the first area of the screen's list; its list of inner areas. */
	private static ListView openArea(ActShopZone act) throws InterruptedException {
		// Waits for an area row, clicks its name, and returns the list of inner areas.
		TestEnv.waitFor("area listed", () -> act.findViewById(R.id.iz_v_name) != null);
		act.findViewById(R.id.iz_v_name).performClick();
		return act.findViewById(R.id.iz_lv);
	}

	@Test
	public void turnOnPointsAndSetRule() throws Exception {
		ActShopPoint act = Robolectric.buildActivity(ActShopPoint.class).setup().get();
		View rule = act.findViewById(R.id.spr_v);
		// The rule panel is hidden while points are off.
		assertEquals(View.GONE, rule.getVisibility());
		((RadioButton) act.findViewById(R.id.ws_rb_open)).setChecked(true);
		// Turning points on asks for confirmation before anything else happens.
		assertEquals("Turn on Points", ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		click(dialog(), OK);
		EditText min = act.findViewById(R.id.spr_et_award_min);
		// The max award reading "5" shows that the rule has been loaded into the panel.
		TestEnv.waitFor("rule shown", () -> "5".equals(((EditText) act.findViewById(R.id.spr_et_award_max)).getText().toString()));
		assertEquals(View.VISIBLE, rule.getVisibility());
		// out of range: nothing is sent
		min.setText("40000");
		// 40000 is out of range, so sp_t_award_error shows and the stored awardMin stays 1.
		act.findViewById(R.id.spr_bt_save).performClick();
		assertEquals(act.getString(R.string.sp_t_award_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShopLogin.stored("point_rule").get(0).getInt("awardMin"));
		min.setText("2");
		((EditText) act.findViewById(R.id.spr_et_pay_max)).setText("80");
		act.findViewById(R.id.spr_bt_save).performClick();
		TestEnv.waitFor("rule saved", () -> ShopLogin.stored("point_rule").get(0).optInt("payMax") == 80);
		// The second save stores payMax 80 and awardMin 2.
		assertEquals(2, ShopLogin.stored("point_rule").get(0).getInt("awardMin"));
	}

	/** The points ranking: a pull ends when the server cannot be reached, and again when the ranking comes. */
	@Test
	public void pointRankingPullEnds() throws Exception {
		// the server is out of reach while the screen opens and at the first pull
		StubServer.stop();
		// The screen is made visible because the pull is driven by touch events.
		ActShopPoint act = Robolectric.buildActivity(ActShopPoint.class).setup().visible().get();
		ViewPager vp = act.findViewById(R.id.bat_vp);
		vp.setCurrentItem(1);
		// instantiateItem returns the page at position 1, the ranking list.
		RefreshListViewOrder<?> rank = (RefreshListViewOrder<?>) vp.getAdapter().instantiateItem(vp, 1);
		pullUp(rank);
		// The refresh must end even though the request fails.
		TestEnv.waitFor("pull ended", () -> !rank.isRefreshing());
		// back again, it holds one user with points
		TestEnv.startServer("{point:[{sid:49546860,uid:30003,name:Ann,tel:'13900000001',total:30}]}");
		pullUp(rank);
		// The one user fills the list, and the refresh has ended.
		TestEnv.waitFor("ranking shown", () -> rank.getRefreshableView().getAdapter().getCount() == 1);
		assertFalse(rank.isRefreshing());
	}

	/** The user pulls the list up from its end. */
	private static void pullUp(RefreshListViewOrder<?> v) {
		// The events go from y 900 to y 10, so the finger moves up 890 pixels within 30 ms; the
		// list must be refreshing right after the up event.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 900, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 850, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(v.isRefreshing());
	}

	@Test
	public void addFreightScheme() throws Exception {
		ActCour act = Robolectric.buildActivity(ActCour.class).setup().get();
		ListView lv = act.findViewById(R.id.asc_lv_freight);
		TestEnv.waitFor("schemes shown", () -> act.findViewById(R.id.ifb) != null);
		int before = lv.getAdapter().getCount();
		((View) act.findViewById(R.id.ifb).getParent()).performClick();
		// The parent of the ifb view is what takes the click.
		AlertDialog d = dialog();
		// the first scheme comes named; with no name the dialog stays
		((EditText) d.findViewById(R.id.df_et_name)).setText("");
		// The preset name is cleared, so OK must leave the same dialog on top.
		d.getButton(OK).performClick();
		assertEquals(d, dialog());
		((EditText) d.findViewById(R.id.df_et_name)).setText("Near");
		((CheckBox) d.findViewById(R.id.df_cb_freight)).performClick();
		((EditText) d.findViewById(R.id.df_wni_freight).findViewById(R.id.wmi_et)).setText("3.5");
		// The 3.5 typed as freight is stored as fee 350.
		d.getButton(OK).performClick();
		TestEnv.waitFor("scheme listed", () -> lv.getAdapter().getCount() == before + 1);
		JSONObject saved = ShopLogin.stored("freight").get(0);
		assertEquals("Near", saved.getString("name"));
		assertEquals(350, saved.getInt("fee"));
		// read again from the server after a new login: the scheme's charges show
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActCour again = Robolectric.buildActivity(ActCour.class).setup().get();
		ListView lv2 = again.findViewById(R.id.asc_lv_freight);
		// The count after the reload, before + 1, matches the count after the add.
		TestEnv.waitFor("scheme read", () -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == before + 1);
		View row = lv2.getAdapter().getView(0, null, lv2);
		// Row 0 reads freight_fee followed by the money label of 350.
		assertEquals(again.getString(R.string.freight_fee) + com.vellerix.mer.app.MyUtils.getMoneyWithLabel(350),
				((android.widget.TextView) row.findViewById(R.id.if_tv_freight)).getText().toString());
	}
}
