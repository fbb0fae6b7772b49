/*
 * Seeds the stub server with orders dated today, opens the supplier-side and buyer-side stats
 * screens, and compares their counts and money totals with the sums of the orders that should
 * count. Every seeded order comes from the order helper. StubServer.stop after each test lets the
 * next test start its own server.
 */
package com.seldevan.supply;

import static com.vellerix.mer.TestEnv.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.MyUtils;
import com.seldevan.supply.basic.ActStatSupply;
import com.seldevan.supply.buy.ActStatSupplier;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import stub.server.StubServer;

/**
 * The supply stats screens sum the orders the server holds for the days asked: a supplier's by
 * customer (and one customer's, with its orders), a buyer's by supplier; cancelled orders and
 * other shops' orders are left out, and "got goods" counts only the orders received.
 */
@RunWith(RobolectricTestRunner.class)
public class SupplyStatTest {

	/**
	 * Computed once, so every order the helper writes carries the same day value.
	 */
	private static final int TODAY = MyUtils.getDay(Calendar.getInstance());

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** An order of buyer a from supplier b today. */
	private static String order(long id, long a, long b, int status, int total) {
		// Keys are written unquoted, as relaxed JSON; fk repeats b, did repeats a, and sn is id %
		// 100, for example 1 for order 9401.
		return "{id:" + id + ",a:" + a + ",b:" + b + ",fk:" + b + ",did:" + a + ",day:" + TODAY + ",status:" + status
				+ ",total:" + total + ",sn:" + (id % 100) + ",orderTime:" + System.currentTimeMillis() + "}";
	}

	@Test
	public void customersOfSupplierAndOneCustomersOrders() throws Exception {
		long shop = 49546860;
		// replace swaps the only closing brace of order 9401's text, giving it one goods line of
		// two Cola. Order 9403 with status 91 and order 9404 to supplier 1 should be left out, so
		// the sums are 2 orders and 300 + 450 = 750.
		TestEnv.startServer("{'supply.goods':[{id:601,fk:" + shop + ",name:Cola,unit:box}],'supply.order':["
				+ order(9401, 8301, shop, 4, 300).replace("}", ",ogs:[{gid:601,num:2}]}") + "," + order(9402, 8301, shop, 70, 450) + ","
				+ order(9403, 8301, shop, 91, 999) + "," + order(9404, 8301, 1, 4, 777) + "]}");
		TestEnv.logIn();
		ActStatSupply act = Robolectric.buildActivity(ActStatSupply.class).setup().get();
		ListView lv = act.findViewById(R.id.sas_lv);
		// There is one row, since every counted order belongs to customer 8301.
		TestEnv.waitFor("customers listed", () -> lv.getAdapter() != null && lv.getChildCount() == 1);
		act.findViewById(R.id.wqd_bt_query).performClick();
		TestEnv.waitFor("totals", () -> text(act, R.id.sas_tv_num).equals("2"));
		// The expected total is formatted with MyUtils.getMoneyNum before it is compared with the
		// label text.
		assertEquals(MyUtils.getMoneyNum(750).toString(), text(act, R.id.sas_tv_total));
		assertEquals("2", ((TextView) lv.getChildAt(0).findViewById(R.id.ssi_tv_num)).getText().toString());

		shadowOf(lv).performItemClick(0);
		// The row tap starts the customer screen, which is built from that intent so it receives
		// the intent's extras.
		Intent next = shadowOf(act).getNextStartedActivity();
		ActStatSupplyCustomer cus = Robolectric.buildActivity(ActStatSupplyCustomer.class, next).setup().get();
		assertEquals("Corner Cafe", text(cus, R.id.wtb_tv_title));
		cus.findViewById(R.id.wqd_bt_query).performClick();
		TestEnv.waitFor("customer totals", () -> text(cus, R.id.sas_tv_num).equals("2"));
		assertEquals(MyUtils.getMoneyNum(750).toString(), text(cus, R.id.sas_tv_total));
		// the totals open the orders they count
		cus.findViewById(R.id.sas_v_rs).performClick();
		// Tapping the totals lists the orders they count: 9401 and 9402.
		ListView orders = cus.findViewById(R.id.sas_lv);
		TestEnv.waitFor("orders listed", () -> orders.getAdapter().getCount() == 2);
		assertEquals(9401L, ((SupplyOrderWsDO) orders.getAdapter().getItem(0)).getId());
		TestEnv.waitFor("orders shown", () -> orders.getChildCount() == 2);
		// The row joins the goods name and unit from supply.goods 601 with the line's num, 2.
		assertEquals("Cola 2 box", ((TextView) orders.getChildAt(0).findViewById(R.id.ssio_tv_ogs)).getText().toString());
	}

	@Test
	public void suppliersOfBuyer() throws Exception {
		long shop = 49546860;
		// Green Valley is bound to this shop as supplier 8001. Order 9413 is another buyer's order
		// to it and should be left out, giving 2 orders and 250 + 500 = 750.
		TestEnv.startServer("{'org.supplier':[{id:8011,a:" + shop + ",b:8001,bname:'Green Valley',btype:11}],'supply.order':["
				+ order(9411, shop, 8001, 4, 250) + "," + order(9412, shop, 8001, 70, 500) + "," + order(9413, 1, 8001, 70, 777) + "]}");
		TestEnv.logIn();
		ActStatSupplier act = Robolectric.buildActivity(ActStatSupplier.class).setup().get();
		ListView lv = act.findViewById(R.id.sas_lv);
		TestEnv.waitFor("suppliers listed", () -> lv.getAdapter() != null && lv.getChildCount() == 1);
		assertEquals("Green Valley", ((TextView) lv.getChildAt(0).findViewById(R.id.ssi_tv_name)).getText().toString());
		act.findViewById(R.id.wqd_bt_query).performClick();
		TestEnv.waitFor("totals", () -> text(act, R.id.sas_tv_num).equals("2"));
		assertEquals(MyUtils.getMoneyNum(750).toString(), text(act, R.id.sas_tv_total));
		assertEquals(MyUtils.getMoneyNum(750).toString(), ((TextView) lv.getChildAt(0).findViewById(R.id.ssi_tv_total)).getText().toString());

		// only the goods received
		act.findViewById(R.id.swst_rb_finish).performClick();
		// With the received choice only 9412, status 70, remains: one order, 500.
		TestEnv.waitFor("received totals", () -> text(act, R.id.sas_tv_num).equals("1"));
		assertEquals(MyUtils.getMoneyNum(500).toString(), text(act, R.id.sas_tv_total));
		// Choosing the order tab again keeps later screens from opening with the received filter.
		act.findViewById(R.id.swst_rb_order).performClick(); // the choice outlives the screen
	}
}
