package com.seldevan.mer.order;

import static com.vellerix.mer.TestEnv.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.bgypsl.ActGoodsPutIn;
import com.seldevan.mer.bgypsl.order.FgOrderBgypsl;
import com.seldevan.mer.lend.FgOrderLend;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stub.server.StubServer;

/**
 * The main screen picks its order tab by the shop's type and mode; each tab loads its orders
 * from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTabByTypeTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** The seeded shop takes these fields on the server before its owner logs in. */
	private static ActMain loginAs(String fields) throws Exception {
		long sid = StubServer.collection("shop").get(0).getLong("id");
		TestEnv.post("shop/setShop", "id=" + sid + "&" + fields);
		// the owner logs in on the login screen (the server keeps the shop as changed)
		LoginActivity login = TestEnv.logIn();
		Intent[] next = new Intent[1];
		TestEnv.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ActMain.class, next[0]).setup().visible().get();
	}

	private static Fragment orderTab(ActMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.id_main_content);
	}

	private static View page(ActMain main, int i) {
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		return (View) vp.getAdapter().instantiateItem(vp, i);
	}

	@Test
	public void stallShopShowsNoticeAndErrorQuery() throws Exception {
		// the server holds a faulty order of this shop from two days ago
		TestEnv.startServer("{order_error:[{id:8301,fk:49546860,sn:17,type:0,status:4,total:1500,name:Eve,orderTime:"
				+ (System.currentTimeMillis() - 2 * 86400000L) + "}]}");
		ActMain main = loginAs("mode=2");
		assertTrue(orderTab(main) instanceof FgOrderStall);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// a long press on the title opens the check of faulty orders
		main.findViewById(R.id.bal_wtb).performLongClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActOrderError.class.getName(), it.getComponent().getClassName());
		ActOrderError act = Robolectric.buildActivity(ActOrderError.class, it).setup().get();
		act.findViewById(R.id.wq_bt_query).performClick();
		TestEnv.waitFor("none found", () -> act.findViewById(R.id.aoe_tv_alert).getVisibility() == View.VISIBLE);

		// a range of seven days or more is refused before any request
		pickBegin(act, -7);
		act.findViewById(R.id.wq_bt_query).performClick();
		assertEquals(act.getString(R.string.order_error_t_time_too_long), ShadowToast.getTextOfLatestToast());

		// from three days back, the faulty order is listed
		pickBegin(act, -3);
		act.findViewById(R.id.wq_bt_query).performClick();
		ListView lv = (ListView) act.findViewById(R.id.oae_lv);
		TestEnv.waitFor("faulty order", () -> lv.getAdapter().getCount() == 1);
		assertEquals(View.GONE, act.findViewById(R.id.aoe_tv_alert).getVisibility());
		assertEquals("17", text(lv.getAdapter().getView(0, null, lv), R.id.iol_tv_sn));
	}

	/** The user picks the query's first day, this many days from today. */
	private static void pickBegin(ActOrderError act, int days) {
		act.findViewById(R.id.wq_et_begin_date).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lendShopListsNewOrders() throws Exception {
		// besides the seeded order of an earlier month, the server holds one lent this month
		Calendar c = Calendar.getInstance();
		TestEnv.startServer("{'lend.order':[{id:8102,fk:49546860,name:Dan,tel:'13600009999',timeLend:" + c.getTimeInMillis()
				+ ",month:" + (c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH)) + ",ogs:[]}]}");
		ActMain main = loginAs("type=67");
		assertTrue(orderTab(main) instanceof FgOrderLend);
		ListView lv = ((PullToRefreshListView) page(main, 0)).getRefreshableView();
		TestEnv.waitFor("lend orders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// the seeded order, listed after the newer one, shows its lent umbrella and how many
		ListView goods = (ListView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.loi_lv_goods);
		View row = goods.getAdapter().getView(0, null, goods);
		assertEquals("Umbrella", text(row, R.id.oig_tv_name));
		assertEquals("1", text(row, R.id.oig_tv_amount));

		// the finished tab: a tap on this month's row loads this month's orders only
		ListView lvFinal = (ListView) page(main, 1);
		lvFinal.getAdapter().getView(0, null, lvFinal).performClick();
		TestEnv.waitFor("month loaded", () -> "1".equals(text(lvFinal.getAdapter().getView(0, null, lvFinal), R.id.oid_tv_num)));
	}

	@Test
	public void bgypslShopHandsOutOrder() throws Exception {
		// besides the seeded new order, the server holds one received this month
		Calendar c = Calendar.getInstance();
		TestEnv.startServer("{'bgypsl.bgypsl_order':[{id:8202,sid:49546860,sn:4,status:95,name:Dee,tel:'13700001111',total:600,year:"
				+ c.get(Calendar.YEAR) + ",month:" + c.get(Calendar.MONTH) + ",goodses:[]}]}");
		ActMain main = loginAs("type=65");
		assertTrue(orderTab(main) instanceof FgOrderBgypsl);
		ListView lvNew = ((PullToRefreshListView) page(main, 0)).getRefreshableView();
		TestEnv.waitFor("new orders", () -> lvNew.getAdapter() != null && lvNew.getAdapter().getCount() == 1);
		View row = lvNew.getAdapter().getView(0, null, lvNew);
		assertEquals("5678", ((TextView) row.findViewById(R.id.id_order_item_tv_client_phone_4)).getText().toString());
		row.findViewById(R.id.oi_tv_opt).performClick();
		TestEnv.waitFor("handed out", () -> lvNew.getAdapter().getCount() == 0);
		JSONObject order = StubServer.collection("bgypsl.bgypsl_order").get(0);
		assertEquals(5, order.getInt("status"));
		assertEquals(2, order.getInt("statusPre"));
		ListView lvHandled = (ListView) page(main, 1);
		assertEquals(1, lvHandled.getAdapter().getCount());

		// the finished tab: a tap on this month's row loads its orders
		ListView lvFinal = (ListView) page(main, 2);
		lvFinal.getAdapter().getView(0, null, lvFinal).performClick();
		TestEnv.waitFor("month loaded", () -> "1".equals(text(lvFinal.getAdapter().getView(0, null, lvFinal), R.id.oid_tv_num)));
		assertEquals("\u00a56", text(lvFinal.getAdapter().getView(0, null, lvFinal), R.id.oid_total));
	}

	@Test
	public void bgypslShopAddsPutIn() throws Exception {
		ActMain main = loginAs("type=65");
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_tv_add_goods) != null);
		// with no category yet, the shop first adds one
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) TestEnv.dialog().findViewById(R.id.det)).setText("Paper");
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("category", () -> lvCata.getAdapter() != null && lvCata.getAdapter().getCount() == 1);
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActGoodsPutIn.class.getName(), it.getComponent().getClassName());
		ActGoodsPutIn act = Robolectric.buildActivity(ActGoodsPutIn.class, it).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.gap_lv);
		TestEnv.waitFor("put-ins", () -> lv.getAdapter() != null);
		assertEquals(0, lv.getAdapter().getCount());

		act.findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("put-in added", () -> lv.getAdapter().getCount() == 1);
		JSONObject putin = StubServer.collection("bgypsl.putin").get(0);
		assertEquals(StubServer.collection("shop").get(0).getLong("id"), putin.getLong("sid"));
	}
}
