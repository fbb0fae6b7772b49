package com.seldevan.supply.ck;

import static com.vellerix.mer.TestEnv.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldevan.common.util.MyUtils;
import com.seldevan.mer.shop.ShopLogin;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.buy.ActSuppliers;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.List;

import stub.server.StubServer;

/**
 * The kitchen screen, started by intent: its order tab sums a line's goods of the meal and opens the
 * line's orders; the meals are set on their own screen; the goods tab takes a goods offline; the
 * options and course tabs open their screens; the stats screen sums each customer's orders.
 */
@RunWith(RobolectricTestRunner.class)
public class CkJobsTest {

	private static final long SHOP = 49546860;
	private static final String GOODS_AND_LINE = "'ck.goods':[{id:9501,fk:" + SHOP + ",name:Rice,unit:bowl,price:200,status:0}],"
			+ "'ck.line':[{id:9521,fk:" + SHOP + ",name:'Line A'}]";

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** The server holds the shop's kitchen goods and line (and more); the owner logs in and opens the kitchen screen. */
	private static MainActCk open(String more) throws Exception {
		TestEnv.startServer("{" + GOODS_AND_LINE + more + "}");
		TestEnv.logIn();
		MainActCk act = Robolectric.buildActivity(MainActCk.class).setup().get();
		TestEnv.waitFor("kitchen loaded", () -> act.getSupportFragmentManager().findFragmentById(R.id.cma_fl) != null);
		return act;
	}

	/** A lunch whose time has just passed, so that the order tab shows today's. */
	private static MainActCk openWithMeal(String more) throws Exception {
		return open(",'ck.time':[{id:9511,fk:" + SHOP + ",meal:2,time:" + (System.currentTimeMillis() - 60000) + ",day:0}]" + more);
	}

	/** A customer's order of today's meal (0: none) on the line (0: none), of num of the goods. */
	private static String order(long id, long customer, int meal, long line, int num) {
		return "{id:" + id + ",a:" + customer + ",b:" + SHOP + (line > 0 ? ",aid:" + line : "") + ",day:" + MyUtils.getDay(Calendar.getInstance())
				+ (meal > 0 ? ",meal:" + meal : "") + ",status:4,total:" + num * 200 + ",ogs:[{gid:9501,num:" + num + "}]}";
	}

	private static MainActCk tab(MainActCk act, int id) throws Exception {
		act.findViewById(id).performClick();
		TestEnv.waitFor("tab shown", () -> true);
		return act;
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Adds a meal from the top bar (row null) or changes the one of the row, as typed into the meal dialog. */
	private static void meal(TimeAct act, Integer row, int rb, int hour, boolean nextDay) {
		if (row == null) {
			act.findViewById(R.id.wtb_iv_right).performClick();
		} else {
			TestEnv.pick(act.findViewById(R.id.cta_lv), row);
		}
		AlertDialog d = TestEnv.dialog();
		d.findViewById(rb).performClick();
		TimePicker tp = d.findViewById(R.id.ctd_tp);
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(0);
		((CheckBox) d.findViewById(R.id.ctd_cb_day)).setChecked(nextDay);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void mealsSetThenShownOnTheOrderTab() throws Exception {
		MainActCk act = open("");
		// no meal yet: the order tab asks for one and opens the meal setting
		TestEnv.waitFor("asked for a meal", () -> TestEnv.dialog() != null);
		ShopLogin.click(TestEnv.dialog(), ShopLogin.OK);
		ShadowActivity.IntentForResult rq = shadowOf(act).getNextStartedActivityForResult();
		while (!rq.intent.getComponent().getClassName().equals(TimeAct.class.getName())) {
			rq = shadowOf(act).getNextStartedActivityForResult(); // after the login's start of the main screen
		}
		TimeAct time = Robolectric.buildActivity(TimeAct.class, rq.intent).setup().get();
		ListView lv = time.findViewById(R.id.cta_lv);

		meal(time, null, R.id.ctd_rb_lunch, 11, false);
		TestEnv.waitFor("lunch added", () -> lv.getAdapter().getCount() == 1);
		meal(time, null, R.id.ctd_rb_dinner, 18, true);
		TestEnv.waitFor("dinner added", () -> lv.getAdapter().getCount() == 2);
		assertTrue(lv.getAdapter().getItem(1).toString().contains(time.getString(R.string.dinner)));
		List<JSONObject> meals = TestEnv.stored("ck.time");
		assertEquals(2, meals.size());
		assertEquals(SHOP, meals.get(1).getLong("fk"));
		assertEquals(4, meals.get(1).getInt("meal"));
		assertEquals(1, meals.get(1).getInt("day"));

		// the dinner becomes a breakfast at 7, the lunch is deleted
		meal(time, 1, R.id.ctd_rb_breakfast, 7, false);
		TestEnv.waitFor("changed", () -> lv.getAdapter().getItem(1).toString().contains(time.getString(R.string.breakfast)));
		assertEquals(1, TestEnv.stored("ck.time").get(1).getInt("meal"));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(TestEnv.stored("ck.time").get(1).getLong("time"));
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, TestEnv.stored("ck.time").get(1).getInt("day"));
		lv.getChildAt(0).performLongClick();
		TestEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("deleted", () -> lv.getAdapter().getCount() == 1);
		assertEquals(1, TestEnv.stored("ck.time").size());
		assertEquals(1, TestEnv.stored("ck.time").get(0).getInt("meal"));

		// back on the order tab, the breakfast is the meal shown
		assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
		shadowOf(act).receiveResult(rq.intent, Activity.RESULT_OK, null);
		String title = text(act.getWindow().getDecorView(), R.id.wtb_tv_title);
		assertTrue(title, title.contains(act.getString(R.string.breakfast)));
	}

	@Test
	public void orderTabSumsTheMealsLineAndOpensItsOrders() throws Exception {
		// customers order today's lunch, on the line and on none; the dinner and an order of no meal are not counted
		MainActCk act = openWithMeal(",'org.buyer':[{id:8302,name:'Hill School'}],'supply.order':[" + order(9541, 8301, 2, 9521, 2) + ","
				+ order(9542, 8302, 2, 9521, 3) + "," + order(9543, 8301, 4, 9521, 7) + "," + order(9544, 8301, 2, 0, 4) + ","
				+ order(9545, 8301, 0, 9521, 6) + "]");
		ListView lv = act.findViewById(R.id.bal_lv);
		TestEnv.waitFor("lines listed", () -> lv.getChildCount() == 3 && ((ListView) lv.getChildAt(0).findViewById(R.id.it_lv)).getChildCount() == 1);
		assertEquals("Line A", text(lv.getChildAt(1), R.id.it_tv));
		assertEquals("9", text(((ListView) lv.getChildAt(0).findViewById(R.id.it_lv)).getChildAt(0), R.id.siog_tv_num));
		assertEquals("2", text(lv.getChildAt(1), R.id.it_tv_amount));
		lv.getChildAt(1).findViewById(R.id.it_v_middle).performClick();
		TestEnv.waitFor("line's goods", () -> {
			ListView ogs = lv.getChildAt(1).findViewById(R.id.it_lv);
			return ogs.getVisibility() == View.VISIBLE && ogs.getChildCount() == 1;
		});
		View og = ((ListView) lv.getChildAt(1).findViewById(R.id.it_lv)).getChildAt(0);
		assertEquals("Rice", text(og, R.id.siog_tv_name));
		assertEquals("5", text(og, R.id.siog_tv_num));

		// the line's orders, with their customer, who opens the customer's stats
		lv.getChildAt(1).findViewById(R.id.it_tv).performClick();
		OrderActLine line = next(act, OrderActLine.class);
		ListView orders = line.findViewById(R.id.bal_lv);
		TestEnv.waitFor("orders listed", () -> orders.getAdapter() != null && orders.getChildCount() == 2);
		assertEquals("Corner Cafe", text(orders.getChildAt(0), R.id.it_tv));
		assertEquals("Hill School", text(orders.getChildAt(1), R.id.it_tv));
		// the first order marked arrived: its button gives way to the status, which the server keeps
		orders.getChildAt(0).findViewById(R.id.it_tv_opt).performClick();
		ShopLogin.click(TestEnv.dialog(), ShopLogin.OK);
		TestEnv.waitFor("arrived", () -> orders.getChildAt(0).findViewById(R.id.it_tv_opt).getVisibility() == View.GONE);
		assertEquals(60, TestEnv.stored("supply.order").get(0).getInt("status"));
		shadowOf(orders).performItemClick(0);
		ActStatSupplyCustomer stat = next(line, ActStatSupplyCustomer.class);
		assertEquals("Corner Cafe", text(stat.getWindow().getDecorView(), R.id.wtb_tv_title));
	}

	@Test
	public void statsByCustomer() throws Exception {
		int today = MyUtils.getDay(Calendar.getInstance());
		String o = "{a:8301,b:" + SHOP + ",day:" + today + ",status:";
		MainActCk main = openWithMeal(",'supply.order':[" + o + "4,id:9531,total:300}," + o + "14,id:9532,total:450}," + o + "91,id:9533,total:999}]");
		main.findViewById(R.id.wtb_tv_right).performClick();
		ActStatCk act = next(main, ActStatCk.class);
		ListView lv = act.findViewById(R.id.sas_lv);
		TestEnv.waitFor("customers listed", () -> lv.getAdapter() != null && lv.getChildCount() == 1);
		act.findViewById(R.id.wqd_bt_query).performClick();
		TestEnv.waitFor("totals", () -> text(act.getWindow().getDecorView(), R.id.sas_tv_num).equals("2"));
		assertEquals(MyUtils.getMoneyNum(750).toString(), text(act.getWindow().getDecorView(), R.id.sas_tv_total));
		assertEquals("2", text(lv.getChildAt(0), R.id.ssi_tv_num));

		// one customer's own stats
		shadowOf(lv).performItemClick(0);
		ActStatSupplyCustomer cus = next(act, ActStatSupplyCustomer.class);
		assertEquals("Corner Cafe", text(cus.getWindow().getDecorView(), R.id.wtb_tv_title));
		cus.findViewById(R.id.wqd_bt_query).performClick();
		TestEnv.waitFor("customer totals", () -> text(cus.getWindow().getDecorView(), R.id.sas_tv_num).equals("2"));
	}

	@Test
	public void goodsTabTakesGoodsOffline() throws Exception {
		MainActCk act = tab(openWithMeal(""), R.id.cma_rb_goods);
		ListView lv = act.findViewById(R.id.bal_lv);
		TestEnv.waitFor("goods listed", () -> lv.getChildCount() == 1);
		lv.getChildAt(0).performLongClick();
		shadowOf(TestEnv.dialog()).clickOnItem(0);
		TestEnv.waitFor("offline", () -> LogicCk.getIns().getGoodses().get(0).getStatus() == 2);
		assertEquals(2, TestEnv.stored("ck.goods").get(0).getInt("status"));
	}

	@Test
	public void optionsTabOpensScreens() throws Exception {
		MainActCk act = tab(openWithMeal(""), R.id.cma_rb_opt);
		assertTrue(text(act.getWindow().getDecorView(), R.id.cm4_bt_base_info).endsWith("Test Shop"));
		act.findViewById(R.id.cm4_bt_purchase).performClick();
		assertEquals(ActSuppliers.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.cm4_bt_time).performClick();
		assertEquals(TimeAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		// the customers, under a title bar whose back closes them
		act.findViewById(R.id.cm4_bt_customer).performClick();
		CustomAct cus = next(act, CustomAct.class);
		assertEquals(act.getString(R.string.customer), text(cus.getWindow().getDecorView(), R.id.wtb_tv_title));
		ListView groups = cus.findViewById(R.id.vtl_lv_left);
		TestEnv.waitFor("customers listed", () -> groups.getAdapter() != null && groups.getChildCount() == 1);
		cus.findViewById(R.id.wtb_back).performClick();
		assertTrue(cus.isFinishing());
	}

	@Test
	public void courseTabPlaysVideo() throws Exception {
		MainActCk act = tab(openWithMeal(""), R.id.cma_rb_course);
		act.findViewById(R.id.ca_canteen).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// a long press copies the link of the same video
		act.findViewById(R.id.ca_canteen).performLongClick();
		assertEquals(it.getData().toString(), shadowOf(TestEnv.dialog()).getMessage().toString());
	}
}
