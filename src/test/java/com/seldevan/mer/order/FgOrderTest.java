package com.seldevan.mer.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdQuery;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * The order tab of the main screen of a plain shop: the new orders that the server holds as
 * messages are listed, one is accepted, and a second pull within 10 s is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FgOrderTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		// a session before this one in the same process logged out: the new orders are fetched afresh
		ShopBean.getIns().loginOut();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static ActMain main() throws Exception {
		LoginActivity login = TestEnv.login();
		Intent it = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(ActMain.class, it).setup().visible().get();
	}

	/** The accepted (2) or cancelled (3) tab's list. */
	private static ListView handled(ActMain main, int tab) {
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) main.findViewById(R.id.bat_vp);
		return (ListView) ((android.view.View) vp.getAdapter().instantiateItem(vp, tab)).findViewById(R.id.ovh_orders);
	}

	private static PullToRefreshListView newOrders(ActMain main) {
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) main.findViewById(R.id.bat_vp);
		return (PullToRefreshListView) vp.getAdapter().instantiateItem(vp, 1);
	}

	@Test
	public void acceptNewOrder() throws Exception {
		ActMain main = main();
		PullToRefreshListView prlv = newOrders(main);
		final ListView lv = prlv.getRefreshableView();
		TestEnv.waitFor("new orders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// one order row and the footer that checks for omitted orders
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("12", ((TextView) row.findViewById(R.id.iol_tv_sn)).getText().toString());
		assertEquals("Amy", ((TextView) row.findViewById(R.id.id_order_item_tv_client_name)).getText().toString());
		assertEquals("1234", ((TextView) row.findViewById(R.id.id_order_item_tv_client_phone_4)).getText().toString());
		// its one goods is a set of two components, both shown in the row on screen
		assertEquals(2, ((ListView) lv.findViewById(R.id.oig_lv_comp)).getChildCount());
		// the accepted and cancelled tabs list the orders the server holds so
		ListView accepted = handled(main, 2), cancelled = handled(main, 3);
		TestEnv.waitFor("handled orders", () -> accepted.getAdapter().getCount() == 1 && cancelled.getAdapter().getCount() == 1);
		assertEquals("Cai", ((TextView) cancelled.getAdapter().getView(0, null, cancelled).findViewById(R.id.id_order_item_tv_client_name)).getText().toString());

		row.findViewById(R.id.oi_tv_opt).performClick();
		TestEnv.waitFor("accepted", () -> lv.getAdapter().getCount() == 1);
		assertEquals(2, accepted.getAdapter().getCount());
		JSONObject order = StubServer.collection("ct.order").get(0);
		assertEquals(8001, order.getLong("id"));
		assertEquals(9, order.getInt("status"));
		assertEquals(6, order.getInt("statusPre"));
	}

	/** Two new orders accepted one after the other, before either answer is back: both move to the accepted ones. */
	@Test
	public void acceptTwoNewOrders() throws Exception {
		TestEnv.startServer("{msg:[{id:7002,type:1,fk:49546860,cont:'{\\'id\\':8004,\\'sn\\':15,\\'name\\':\\'Dan\\',\\'orderTime\\':1765000000000,\\'total\\':700}'}],"
				+ "'ct.order':[{id:8004,fk:49546860,type:1,sn:15,name:'Dan',orderTime:1765000000000,total:700,status:6}]}");
		ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(TestEnv.logIn()).getNextStartedActivity()).setup().visible().get();
		final ListView lv = newOrders(main).getRefreshableView();
		TestEnv.waitFor("new orders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		ListView accepted = handled(main, 2);
		TestEnv.waitFor("handled orders", () -> accepted.getAdapter().getCount() == 1);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.oi_tv_opt).performClick();
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.oi_tv_opt).performClick();
		TestEnv.waitFor("both accepted", () -> lv.getAdapter().getCount() == 1);
		assertEquals(3, accepted.getAdapter().getCount());
	}

	@Test
	public void detailAcceptThenFinish() throws Exception {
		ActMain main = main();
		final ListView lv = newOrders(main).getRefreshableView();
		TestEnv.waitFor("new orders", () -> lv.getAdapter().getCount() == 2);
		lv.getAdapter().getView(0, null, lv).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActOrderDetail.class.getName(), it.getComponent().getClassName());
		ActOrderDetail act = Robolectric.buildActivity(ActOrderDetail.class, it).setup().visible().get();
		final TextView tvStatus = (TextView) act.findViewById(R.id.aod_tv_status);
		// the detail comes from the server, with the order's status and both components of its goods
		TestEnv.waitFor("detail", () -> tvStatus.getText().length() > 0);
		assertEquals(2, ((ListView) act.findViewById(R.id.oigd_lv_comp)).getChildCount());
		assertEquals(main.getString(R.string.ss_paid), ((TextView) act.findViewById(R.id.aod_tv_pay_status)).getText().toString());
		act.findViewById(R.id.oad_bt_accept).performClick();
		TestEnv.waitFor("accepted", act::isFinishing);
		assertEquals(main.getString(R.string.order_details_t_order_accept), ShadowToast.getTextOfLatestToast());
		assertEquals(9, StubServer.collection("ct.order").get(0).getInt("status"));
		// the order left the new orders for the accepted ones
		assertEquals(1, lv.getAdapter().getCount());

		// opened again, the accepted order (no courier) offers no accept or arrive, but finish
		ActOrderDetail again = Robolectric.buildActivity(ActOrderDetail.class, it).setup().get();
		assertEquals(android.view.View.GONE, again.findViewById(R.id.oad_bt_accept).getVisibility());
		assertEquals(android.view.View.GONE, again.findViewById(R.id.oad_bt_arrive).getVisibility());
		assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.oad_bt_finish).getVisibility());
		again.findViewById(R.id.oad_bt_finish).performClick();
		TestEnv.waitFor("finished", again::isFinishing);
		assertEquals(65, StubServer.collection("ct.order").get(0).getInt("status"));
		assertEquals(9, StubServer.collection("ct.order").get(0).getInt("statusPre"));
	}

	@Test
	public void pullWithin10sRefused() throws Exception {
		ActMain main = main();
		PullToRefreshListView prlv = newOrders(main);
		TestEnv.waitFor("new orders", () -> prlv.getRefreshableView().getAdapter().getCount() == 2);
		pull(prlv);
		assertEquals(main.getString(R.string.refresh_frequently), ShadowToast.getTextOfLatestToast());
		assertEquals(false, prlv.isRefreshing());
	}

	/** The first tab lists the feedback that the server holds for the shop. */
	@Test
	public void feedbackListed() throws Exception {
		TestEnv.startServer("{msg:[{id:7002,fk:49546860,cont:'{\"cont\":\"More chilli please\"}'}]}");
		LoginActivity login = TestEnv.logIn();
		ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) main.findViewById(R.id.bat_vp);
		final ListView msgs = (ListView) vp.getAdapter().instantiateItem(vp, 0);
		TestEnv.waitFor("feedback", () -> msgs.getAdapter().getCount() == 1);
		assertEquals("More chilli please", TestEnv.text(msgs.getAdapter().getView(0, null, msgs), R.id.fi_tv_cont));
	}

	@Test
	public void statisticsConfigured() throws Exception {
		// the server holds finished pay-code orders, two of them in the range the user asks for
		String order = "{fk:49546860,type:2,status:4,";
		TestEnv.startServer("{'ct.order':[" + order + "id:8101,payMethod:4,total:2500,orderTime:1765000100000}," + order
				+ "id:8102,payMethod:1,total:1000,orderTime:1765000200000}," + order + "id:8103,payMethod:4,total:700,orderTime:1766000000000},"
				+ "{fk:49546860,type:66,status:4,id:8104,payMethod:4,total:900,orderTime:1765000200000,ogs:[{gid:88,num:2}]}]}");
		LoginActivity login = TestEnv.logIn();
		ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
		// the order tab's "statistics" opens the statistics, which first asks what to count
		main.findViewById(R.id.wtb_tv_right).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActStat.class.getName(), it.getComponent().getClassName());
		ActStat act = Robolectric.buildActivity(ActStat.class, it).setup().get();
		android.app.AlertDialog d = TestEnv.dialog();
		((android.widget.CheckBox) d.findViewById(R.id.sdc_cb_pay_code)).setChecked(true);
		((android.widget.CheckBox) d.findViewById(R.id.sdc_cb_single)).setChecked(true);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView tvConfig = (TextView) act.findViewById(R.id.as_tv_config);
		TestEnv.waitFor("config saved and shown", () -> tvConfig.getText().length() > 0);
		assertEquals("0,66,2", StubServer.collection("shop").get(0).getString("tagNew"));
		assertTrue(tvConfig.getText().toString().endsWith(act.getString(R.string.pay_code_title)));

		// today's count is shown first; then the user asks for a range
		TextView tvReal = (TextView) act.findViewById(R.id.as_tv_custom_real);
		TestEnv.waitFor("today counted", () -> tvReal.getText().length() > 0);
		WdQuery wdq = (WdQuery) act.findViewById(R.id.as_wdq);
		wdq.setTimeBegin(1765000000000L);
		wdq.setTimeEnd(1765000300000L);
		act.findViewById(R.id.wq_bt_query).performClick();
		TestEnv.waitFor("range counted", () -> tvReal.getText().toString().contains("/3"));
		assertEquals("Received: \u00a544/3 order(s)", tvReal.getText().toString());

		// the real total opens its types; the pay-code type lists the orders of the range
		tvReal.performClick();
		ListView types = (ListView) act.findViewById(R.id.as_lv_type);
		types.performItemClick(null, 1, 0);
		ListView orders = (ListView) act.findViewById(R.id.as_lv_orders);
		TestEnv.waitFor("orders listed", () -> orders.getAdapter().getCount() == 2);
		// the single-order type sums its goods
		act.findViewById(R.id.sa_rb_query_goods).performClick();
		types.performItemClick(null, 0, 0);
		TestEnv.waitFor("goods summed", () -> orders.getAdapter().getCount() == 1);
	}

	/** A tap on the blank figures of yesterday, not counted yet, leaves today's count shown. */
	@Test
	public void statisticsDayNotCounted() throws Exception {
		ActMain main = main();
		main.findViewById(R.id.wtb_tv_right).performClick();
		ActStat act = Robolectric.buildActivity(ActStat.class, shadowOf(main).getNextStartedActivity()).setup().get();
		android.app.AlertDialog d = TestEnv.dialog();
		((android.widget.CheckBox) d.findViewById(R.id.sdc_cb_pay_code)).setChecked(true);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView tvReal = (TextView) act.findViewById(R.id.as_tv_custom_real);
		TestEnv.waitFor("today counted", () -> tvReal.getText().length() > 0);
		String today = tvReal.getText().toString();
		android.widget.AdapterView<?> days = (android.widget.AdapterView<?>) act.findViewById(R.id.sa_lv_rs_day);
		days.getAdapter().getView(0, null, days).findViewById(R.id.sid_tv_real).performClick();
		assertEquals(today, tvReal.getText().toString());
	}

	private static void pull(PullToRefreshListView v) {
		// the user first scrolls the list back to its top
		v.getRefreshableView().setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 900, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 900, 0));
	}
}
