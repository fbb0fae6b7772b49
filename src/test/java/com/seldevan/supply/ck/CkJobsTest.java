package com.seldevan.supply.ck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MyUtils;
import com.seldevan.supply.buy.ActSuppliers;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import stub.server.StubServer;

/**
 * The kitchen supplier's tabs, which no screen of the app hosts, attached as a host would attach
 * them once LogicCk has loaded the shop's goods, meals and lines: the order tab sums a line's goods
 * of the meal, the goods tab takes a goods offline, the options tab and the course tab open their
 * screens; the stats screen sums each customer's orders.
 */
@RunWith(RobolectricTestRunner.class)
public class CkJobsTest {

	private static final long SHOP = 49546860;

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** The server holds the shop's kitchen goods, a meal and a line; the owner logs in and the tabs' data is loaded. */
	private static void start(String more) throws Exception {
		TestEnv.startServer("{'ck.goods':[{id:9501,fk:" + SHOP + ",name:Rice,unit:bowl,price:200,status:0}],"
				+ "'ck.time':[{id:9511,fk:" + SHOP + ",meal:2,time:" + System.currentTimeMillis() + ",day:0}],"
				+ "'ck.line':[{id:9521,fk:" + SHOP + ",name:'Line A'}]" + more + "}");
		TestEnv.logIn();
		boolean[] done = {false};
		LogicCk.getIns().init(new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				done[0] = true;
			}
		});
		TestEnv.waitFor("kitchen loaded", () -> done[0]);
	}

	private static FragmentActivity attach(Fragment fg) {
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fg).commitNow();
		return act;
	}

	private static void order(int day, byte meal, int num) throws Exception {
		String o = "{a:8301,did:8301,b:" + SHOP + ",fk:" + SHOP + ",aid:9521,day:" + day + ",meal:" + meal
				+ ",status:4,total:" + num * 200 + ",ogs:[{gid:9501,num:" + num + "}]}";
		TestEnv.post("supply/addOrderNew", "data=" + URLEncoder.encode(o, StandardCharsets.UTF_8.name()));
	}

	@Test
	public void orderTabSumsLineGoods() throws Exception {
		start("");
		OrderFg fg = new OrderFg();
		FragmentActivity act = attach(fg);
		ListView lv = act.findViewById(R.id.bal_lv);
		TestEnv.waitFor("lines listed", () -> lv.getChildCount() == 3);
		assertEquals("Line A", ((TextView) lv.getChildAt(1).findViewById(R.id.it_tv)).getText().toString());

		// customers of the line order for the meal shown
		TimeDO meal = LogicCk.getIns().getTimes().get(LogicCk.getIns().getItime());
		order(meal.getDayOrder(), meal.getMeal(), 2);
		order(meal.getDayOrder(), meal.getMeal(), 3);
		lv.getChildAt(1).findViewById(R.id.it_v_middle).performClick();
		TestEnv.waitFor("line's goods", () -> {
			ListView ogs = lv.getChildAt(1).findViewById(R.id.it_lv);
			return ogs.getVisibility() == View.VISIBLE && ogs.getChildCount() == 1;
		});
		View og = ((ListView) lv.getChildAt(1).findViewById(R.id.it_lv)).getChildAt(0);
		assertEquals("Rice", ((TextView) og.findViewById(R.id.siog_tv_name)).getText().toString());
		assertEquals("5", ((TextView) og.findViewById(R.id.siog_tv_num)).getText().toString());

		act.findViewById(R.id.wtb_tv_right).performClick();
		assertEquals(ActStatCk.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statsByCustomer() throws Exception {
		int today = MyUtils.getDay(Calendar.getInstance());
		String o = "{a:8301,b:" + SHOP + ",day:" + today + ",status:";
		start(",'supply.order':[" + o + "4,id:9531,total:300}," + o + "14,id:9532,total:450}," + o + "91,id:9533,total:999}]");
		ActStatCk act = Robolectric.buildActivity(ActStatCk.class).setup().get();
		ListView lv = act.findViewById(R.id.sas_lv);
		TestEnv.waitFor("customers listed", () -> lv.getAdapter() != null && lv.getChildCount() == 1);
		act.findViewById(R.id.wqd_bt_query).performClick();
		TestEnv.waitFor("totals", () -> ((TextView) act.findViewById(R.id.sas_tv_num)).getText().toString().equals("2"));
		assertEquals(MyUtils.getMoneyNum(750).toString(), ((TextView) act.findViewById(R.id.sas_tv_total)).getText().toString());
		assertEquals("2", ((TextView) lv.getChildAt(0).findViewById(R.id.ssi_tv_num)).getText().toString());
	}

	@Test
	public void goodsTabTakesGoodsOffline() throws Exception {
		start("");
		FragmentActivity act = attach(new GoodsFg());
		ListView lv = act.findViewById(R.id.bal_lv);
		TestEnv.waitFor("goods listed", () -> lv.getChildCount() == 1);
		lv.getChildAt(0).performLongClick();
		shadowOf(TestEnv.dialog()).clickOnItem(0);
		TestEnv.waitFor("offline", () -> LogicCk.getIns().getGoodses().get(0).getStatus() == 2);
		assertEquals(2, TestEnv.stored("ck.goods").get(0).getInt("status"));
	}

	@Test
	public void optionsTabOpensScreens() throws Exception {
		start("");
		FragmentActivity act = attach(new CkFgOpt());
		assertTrue(((TextView) act.findViewById(R.id.cm4_bt_base_info)).getText().toString().endsWith("Test Shop"));
		act.findViewById(R.id.cm4_bt_purchase).performClick();
		assertEquals(ActSuppliers.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void courseTabPlaysVideo() throws Exception {
		start("");
		FragmentActivity act = attach(new CkFgCourse());
		act.findViewById(R.id.ca_canteen).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// a long press copies the link of the same video
		act.findViewById(R.id.ca_canteen).performLongClick();
		assertEquals(it.getData().toString(), shadowOf(TestEnv.dialog()).getMessage().toString());
	}
}
