package com.seldevan.ws.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.water.WaterJobsTest;
import com.vellerix.mer.widget.WgInput;
import com.seldevan.common.util.MyUtils;
import com.seldevan.supply.buy.ActBuyBeverage;
import com.seldevan.supply.buy.ActBuyBeverageCustomer;
import com.seldevan.ws.basic.goods.ActSupplyBasicGoods;
import com.seldevan.ws.basic.goods.ActImportGoods;
import com.seldevan.ws.basic.goods.ActImportOrgSelect;
import com.seldevan.ws.basic.goods.ActSupplyGoodsSearch;
import com.seldevan.ws.basic.goods.LogicGoodsWsBasic;
import com.seldevan.ws.basic.order.ActOrderDetail;
import com.seldevan.ws.basic.order.FgOrderWsBasic;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A basic wholesale shop (types 8, 10 to 15): its orders tab and its goods tab. */
@RunWith(RobolectricTestRunner.class)
public class WsBasicJobsTest {

	/** The device plays the new-order ring (the app's raw sound). */
	@Before
	public void ring() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.notification_ring), new ShadowMediaPlayer.MediaInfo());
	}

	/** Each test is a session of its own: the app's logout drops what the last one loaded (its categories). */
	@After
	public void logOut() {
		ShopBean.getIns().loginOut();
	}

	/** The orders tab opens first; the goods tab adds a category, then goods with their units. */
	@Test
	public void addCategoryAndGoodsWithUnits() throws Exception {
		ActMain main = WaterJobsTest.loginAs(8);
		boolean orders = false;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			orders |= f instanceof FgOrderWsBasic;
		}
		assertTrue(orders);

		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_lv_cata) != null
				&& ((ListView) main.findViewById(R.id.gm_lv_cata)).getAdapter() != null);
		ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		main.findViewById(R.id.gm_tv_add_cata).performClick();
		((EditText) TestEnv.dialog().findViewById(R.id.det)).setText("Rice");
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("category listed", () -> lvCata.getAdapter().getCount() == 1);
		JSONObject c = TestEnv.stored("supply.cata").get(0);
		assertEquals("Rice", c.getString("name"));
		assertEquals(8, c.getInt("st"));

		main.findViewById(R.id.gm_tv_add_goods).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		while (it != null && !ActSupplyBasicGoods.class.getName().equals(it.getComponent().getClassName())) {
			it = shadowOf(main).getNextStartedActivity();
		}
		ActSupplyBasicGoods act = Robolectric.buildActivity(ActSupplyBasicGoods.class, it).setup().get();
		assertEquals("Name", ((TextView) act.findViewById(R.id.sga_wi_name).findViewById(R.id.gwi_tv)).getText().toString());
		assertEquals("Description", ((TextView) act.findViewById(R.id.sga_wi_abs).findViewById(R.id.gwi_tv)).getText().toString());
		((WgInput) act.findViewById(R.id.sga_wi_name)).setText("Jasmine rice");
		((EditText) act.findViewById(R.id.sga_et_price)).setText("60");
		((EditText) act.findViewById(R.id.sga_et_unit)).setText("bag");
		// units: a case holds 10 bags
		act.findViewById(R.id.sga_tv_add_norms).performClick();
		AlertDialog dg = TestEnv.dialog();
		LinearLayout rows = (LinearLayout) dg.findViewById(R.id.wbdu_v_rows);
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		((EditText) rows.getChildAt(0).findViewById(R.id.wbur_et_big)).setText("case");
		((EditText) rows.getChildAt(0).findViewById(R.id.wbur_et_num)).setText("10");
		((EditText) rows.getChildAt(0).findViewById(R.id.wbur_et_small)).setText("bag");
		((CheckBox) rows.getChildAt(0).findViewById(R.id.wbur_cb_saleable)).setChecked(true);
		((EditText) rows.getChildAt(0).findViewById(R.id.wbur_et_price)).setText("550");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dg.isShowing());
		TextView norms = (TextView) act.findViewById(R.id.sga_tv_norms);
		assertEquals("¥550/case=10 bag", norms.getText().toString());
		// a long press edits the units typed in: now 12 bags a case
		norms.performLongClick();
		dg = TestEnv.dialog();
		rows = (LinearLayout) dg.findViewById(R.id.wbdu_v_rows);
		((EditText) rows.getChildAt(0).findViewById(R.id.wbur_et_num)).setText("12");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("¥550/case=12 bag", norms.getText().toString());
		act.findViewById(R.id.ga_bt_save).performClick();
		// no template yet: the save asks for one first
		shadowOf(TestEnv.dialog()).clickOnItem(5); // tableware
		act.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods stored", () -> {
			try {
				return TestEnv.stored("supply.goods").size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject g = TestEnv.stored("supply.goods").get(0);
		assertEquals("Jasmine rice", g.getString("name"));
		assertEquals(c.getLong("id"), g.getLong("cid"));
		assertEquals("case", g.getString("unit"));
		assertEquals(55000, g.getInt("price"));
		// the units as edited: 12 bags (in tenths) a case, and the smallest unit
		JSONArray u = g.getJSONArray("units");
		assertEquals(2, u.length());
		assertEquals("case", u.getJSONObject(0).getString("name"));
		assertEquals(120, u.getJSONObject(0).getInt("num"));
		assertEquals("bag", u.getJSONObject(1).getString("name"));
		TestEnv.waitFor("goods in category", () -> LogicGoodsWsBasic.getIns().getAllGoodsForSearch().length == 1);

		// the title's search finds the goods by a part of the name, and opens them
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.gm_wtb).findViewById(R.id.wtb_tv_left).performClick();
		it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActSupplyGoodsSearch.class.getName(), it.getComponent().getClassName());
		ActSupplyGoodsSearch search = Robolectric.buildActivity(ActSupplyGoodsSearch.class, it).setup().get();
		ListView found = (ListView) search.findViewById(R.id.wbgas_lv);
		((EditText) search.findViewById(R.id.wbgas_et_search)).setText("Jasmine");
		assertEquals(1, found.getAdapter().getCount());
		((EditText) search.findViewById(R.id.wbgas_et_search)).setText("Basmati");
		assertEquals(0, found.getAdapter().getCount());
	}

	/** The first list view under v whose adapter holds an item. */
	static ListView listWithItems(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null
				&& ((ListView) v).getAdapter().getCount() > ((ListView) v).getHeaderViewsCount() + ((ListView) v).getFooterViewsCount()) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = listWithItems(((ViewGroup) v).getChildAt(i));
				if (lv != null) {
					return lv;
				}
			}
		}
		return null;
	}

	/** Lets the new orders' 6-second poll run several times. */
	private static void polls() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
	}

	/** The row of the list that shows the order of this sn (null while none is laid out). */
	private static View row(ListView lv, int sn) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.woi_tv_sn);
			if (tv != null && tv.getText().toString().equals(Integer.toString(sn))) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Buyers' new orders to this shop, posted as the buying app posts them, show once each on the orders tab
	 * across the polls, one posted later is added once; an order from the buy library shows the buying
	 * shop's name, phone and address and its goods lines' names, units and prices in its row and its
	 * detail; accepting it there moves it on, on the server too, off the new orders of the next session and
	 * onto its Accepted tab. Orders the shop places for two of its customers show, in the next session, each
	 * customer's name and address in their New and Accepted rows and detail.
	 */
	@Test
	public void acceptNewOrder() throws Exception {
		// the buying shop, and this shop's goods as its goods screen saves them
		TestEnv.startServer("{shop:[{id:7901,name:'Canteen A',tel:'13900000000',addr:'2 High Street'}]}");
		long sid = TestEnv.stored("shop").get(0).getLong("id");
		long rice = post("supply/addGoods", "{\"sid\":" + sid + ",\"name\":\"Rice\",\"unit\":\"bag\",\"price\":6000}").getJSONObject("data").getLong("id");
		long flour = post("supply/addGoods", "{\"sid\":" + sid + ",\"name\":\"Flour\",\"unit\":\"sack\",\"price\":3000}").getJSONObject("data").getLong("id");
		// a drinks supplier (its orders tab buys for its customers), its drinks, and two customers, buyers
		// of no level, as its goods and level screens save them
		TestEnv.post("shop/setShop", "id=" + sid + "&ctg=1024");
		post("supply/addCata", "{\"fk\":" + sid + ",\"name\":\"Drinks\",\"goods\":[{\"id\":601,\"name\":\"Cola\",\"unit\":\"box\",\"price\":300}]}");
		String[][] customers = {{"Fresh Mart", "5 Market Lane"}, {"Hill School", "8 School Road"}};
		for (String[] c : customers) {
			post("level/addDpm", "{\"a\":" + sid + ",\"bname\":\"" + c[0] + "\",\"addr\":\"" + c[1] + "\"}");
		}
		// as ActSupplierWsBasic posts an order
		String order = "{\"did\":7901,\"uid\":9201,\"uname\":\"Li Lei\",\"tel\":\"13900009201\",\"scene\":2,\"payMethod\":1,\"fk\":" + sid + ",\"st\":8";
		post("supply/addOrderNew", order + ",\"total\":1200}");
		post("supply/addOrderNew", order + ",\"total\":600}");
		post("supply/addOrderNew", order.replace("\"fk\":" + sid, "\"fk\":7902") + ",\"total\":900}");
		ActMain main = WaterJobsTest.loginAs(8, false);
		TestEnv.waitFor("new orders listed", () -> listWithItems(main.getWindow().getDecorView()) != null);
		ListView lv = listWithItems(main.getWindow().getDecorView());
		int rows = lv.getHeaderViewsCount() + lv.getFooterViewsCount();
		polls();
		assertEquals(rows + 2, lv.getAdapter().getCount());
		// as the buy library (LogicBuyLib) posts an order of two goods
		int sn = post("buyLib/addOrderNew", "{\"a\":7901,\"uid\":9201,\"udid\":0,\"uname\":\"Li Lei\",\"tel\":\"13900009201\",\"scene\":2,\"payMethod\":1,"
				+ "\"items\":[{\"st\":8,\"fk\":" + sid + ",\"total\":12000,\"ogs\":[{\"gid\":" + rice + ",\"num\":1},{\"gid\":" + flour + ",\"num\":2}]}]}")
				.getJSONObject("data").getJSONArray("orders").getJSONObject(0).getInt("sn");
		TestEnv.waitFor("third order listed", () -> lv.getAdapter().getCount() == rows + 3);
		polls();
		assertEquals(rows + 3, lv.getAdapter().getCount());

		// the two-goods order (the newest, on top) shows both lines in its row
		TestEnv.waitFor("row laid out", () -> row(lv, sn) != null);
		View v = row(lv, sn);
		assertEquals("Canteen A", TestEnv.text(v, R.id.woi_tv_name));
		assertEquals("2 High Street", TestEnv.text(v, R.id.woi_tv_addr));
		ListView rowGoods = (ListView) v.findViewById(R.id.woi_lv_goods);
		assertEquals(2, rowGoods.getChildCount());
		assertEquals("Flour", TestEnv.text(rowGoods.getChildAt(1), R.id.oig_tv_name));
		assertEquals("sack", TestEnv.text(rowGoods.getChildAt(1), R.id.oig_tv_unit));
		assertEquals(View.GONE, v.findViewById(R.id.woi_tv_annex).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.woi_tv_uploaded).getVisibility());
		// the row opens the order's detail, loaded from the server, with both lines
		v.performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		ActOrderDetail detail = Robolectric.buildActivity(ActOrderDetail.class, it).setup().get();
		assertEquals("Canteen A", TestEnv.text(detail, R.id.woad_name_buyer));
		assertEquals("Li Lei", TestEnv.text(detail, R.id.woad_liaison));
		assertEquals("13900009201", TestEnv.text(detail.findViewById(R.id.woad_wt_buyer), R.id.wtel_tel));
		assertEquals("2 High Street", ((TextView) detail.findViewById(R.id.woad_tv_addr)).getText().toString());
		ListView goods = (ListView) detail.findViewById(R.id.woad_lv_goods);
		TestEnv.waitFor("detail goods", () -> goods.getChildCount() == 2);
		View og = goods.getChildAt(0);
		assertEquals("Rice", TestEnv.text(og, R.id.oigd_tv_name));
		assertEquals("bag", TestEnv.text(og, R.id.oigd_tv_unit));
		assertTrue(TestEnv.text(og, R.id.oigd_tv_price).contains("60"));
		assertTrue(((TextView) detail.findViewById(R.id.woad_tv_total)).getText().toString().contains("120"));
		// a line's production days, as the goods screen stores them: Rice has one of today, Flour none
		Calendar today = Calendar.getInstance();
		post("supply/addProdDay", "{\"gid\":" + rice + ",\"st\":8,\"prodDay\":" + MyUtils.getDay(today) + ",\"keepLen\":12,\"keepUnit\":2,\"num\":5}");
		goods.getChildAt(0).performClick();
		TestEnv.waitFor("production days", () -> TestEnv.dialog() != null);
		AlertDialog days = TestEnv.dialog();
		assertEquals("Production days of Rice", shadowOf(days).getTitle().toString());
		ListView lvDays = (ListView) shadowOf(days).getView();
		assertEquals(1, lvDays.getAdapter().getCount());
		assertEquals(String.format("%tF", today), ((TextView) lvDays.getAdapter().getView(0, null, lvDays)).getText().toString());
		days.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		goods.getChildAt(1).performClick();
		TestEnv.waitFor("no production day", () -> TestEnv.dialog() != null);
		assertEquals("No production day set", shadowOf(TestEnv.dialog()).getMessage().toString());
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		v.findViewById(R.id.woi_tv_opt).performClick();
		TestEnv.waitFor("order accepted", () -> accepted(3));
		TestEnv.waitFor("order left the new list", () -> lv.getAdapter().getCount() == rows + 2);
		// the orders tab's left button orders for each customer; the second's order, once listed as new, is accepted
		for (int i = 0; i < customers.length; i++) {
			main.findViewById(R.id.bat_wtb).findViewById(R.id.wtb_tv_left).performClick();
			ActBuyBeverage buy = TestEnv.next(main, ActBuyBeverage.class);
			ListView lvCustomers = buy.findViewById(R.id.bal_lv);
			TestEnv.waitFor("customers listed", () -> lvCustomers.getAdapter() != null && lvCustomers.getAdapter().getCount() == 2);
			TestEnv.pick(lvCustomers, i);
			ActBuyBeverageCustomer act = TestEnv.next(buy, ActBuyBeverageCustomer.class);
			ListView lvDrinks = act.findViewById(R.id.saw_lv_goods);
			TestEnv.waitFor("drinks listed", () -> lvDrinks.getChildCount() > 0);
			lvDrinks.getChildAt(0).findViewById(R.id.va_tv_add).performClick();
			act.findViewById(R.id.saw_tv_commit).performClick();
			TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestEnv.waitFor("order placed", act::isFinishing);
		}
		int[] sns = {TestEnv.stored("supply.order").get(4).getInt("sn"), TestEnv.stored("supply.order").get(5).getInt("sn")};
		TestEnv.waitFor("second customer's order listed", () -> row(lv, sns[1]) != null);
		row(lv, sns[1]).findViewById(R.id.woi_tv_opt).performClick();
		TestEnv.waitFor("second customer's order accepted", () -> accepted(5));

		ShopBean.getIns().loginOut();
		ActMain next = WaterJobsTest.loginAs(8, false);
		TestEnv.waitFor("new orders of the next session", () -> listWithItems(next.getWindow().getDecorView()) != null);
		ListView lvNext = listWithItems(next.getWindow().getDecorView());
		assertEquals(rows + 3, lvNext.getAdapter().getCount());
		// the first customer's new order shows the customer, in its row and its detail
		TestEnv.waitFor("customer's row laid out", () -> row(lvNext, sns[0]) != null);
		assertEquals(customers[0][0], TestEnv.text(row(lvNext, sns[0]), R.id.woi_tv_name));
		assertEquals(customers[0][1], TestEnv.text(row(lvNext, sns[0]), R.id.woi_tv_addr));
		row(lvNext, sns[0]).performClick();
		ActOrderDetail customerDetail = TestEnv.next(next, ActOrderDetail.class);
		assertEquals(customers[0][0], TestEnv.text(customerDetail, R.id.woad_name_buyer));
		assertEquals(customers[0][1], TestEnv.text(customerDetail, R.id.woad_tv_addr));
		ViewPager vp = next.findViewById(R.id.bat_vp);
		vp.setCurrentItem(1);
		TestEnv.waitFor("accepted orders listed", () -> listWithItems(vp.getChildAt(1)) != null);
		ListView accepted = listWithItems(vp.getChildAt(1));
		assertEquals(accepted.getHeaderViewsCount() + accepted.getFooterViewsCount() + 2, accepted.getAdapter().getCount());
		// the accepted, newest first: the second customer's order, under the customer, and the buying shop's, under the shop
		View first = accepted.getAdapter().getView(accepted.getHeaderViewsCount(), null, accepted);
		assertEquals(Integer.toString(sns[1]), TestEnv.text(first, R.id.woi_tv_sn));
		assertEquals(customers[1][0], TestEnv.text(first, R.id.woi_tv_name));
		assertEquals(customers[1][1], TestEnv.text(first, R.id.woi_tv_addr));
		View second = accepted.getAdapter().getView(accepted.getHeaderViewsCount() + 1, null, accepted);
		assertEquals(Integer.toString(sn), TestEnv.text(second, R.id.woi_tv_sn));
		assertEquals("Canteen A", TestEnv.text(second, R.id.woi_tv_name));
		assertEquals("2 High Street", TestEnv.text(second, R.id.woi_tv_addr));
		post("supply/addOrderNew", order + ",\"total\":300}");
		TestEnv.waitFor("order posted after login listed", () -> lvNext.getAdapter().getCount() == rows + 4);
	}

	/** Whether the server holds its i-th order as accepted (status 9); not while it holds fewer. */
	private static boolean accepted(int i) {
		try {
			return TestEnv.stored("supply.order").get(i).getInt("status") == 9;
		} catch (Exception e) {
			return false;
		}
	}

	private static JSONObject post(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bbg.ip") + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Goods of a bound supplier are imported into a category of this shop, at the price typed in; a purchase count past int range is refused first. */
	@Test
	public void importFromSupplier() throws Exception {
		TestEnv.startServer();
		long sid = TestEnv.stored("shop").get(0).getLong("id");
		long supplier = post("org/bindSupplier", "{\"a\":" + sid + ",\"b\":7901,\"bname\":\"Grain Co\",\"btype\":8}")
				.getJSONObject("data").getLong("b");
		post("supply/addCata", "{\"fk\":" + supplier + ",\"name\":\"Grains\",\"goods\":[{\"id\":7001,\"name\":\"Brown rice\",\"unit\":\"bag\",\"price\":5000,\"type\":16}]}");
		ActMain main = riceCategory(false);
		while (shadowOf(main).getNextStartedActivity() != null) {
		}

		main.findViewById(R.id.gm_tv_import).performClick();
		shadowOf(TestEnv.dialog()).clickOnItem(0); // from a supplier
		ActImportOrgSelect select = Robolectric.buildActivity(ActImportOrgSelect.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView orgs = (ListView) select.findViewById(R.id.ios_lv);
		TestEnv.waitFor("suppliers listed", () -> orgs.getAdapter().getCount() == 1);
		shadowOf(orgs).performItemClick(0);
		ActImportGoods imp = Robolectric.buildActivity(ActImportGoods.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		ListView goods = (ListView) imp.findViewById(R.id.blsg_lv_goods);
		TestEnv.waitFor("supplier goods", () -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1);
		goods.getAdapter().getView(0, null, goods).findViewById(R.id.sig_tv_lib_add).performClick();
		AlertDialog dg = TestEnv.dialog();
		((EditText) dg.findViewById(R.id.bldagu_et_num)).setText("99999999999"); // a count past int range
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dg.isShowing());
		assertEquals(0, TestEnv.stored("supply.goods").size());
		((CheckBox) dg.findViewById(R.id.dig_cb_no_stock)).setChecked(true); // into the catalogue only
		((EditText) dg.findViewById(R.id.dig_et_price)).setText("62");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("goods imported", () -> {
			try {
				return TestEnv.stored("supply.goods").size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject g = TestEnv.stored("supply.goods").get(0);
		assertEquals(7001, g.getLong("sgid"));
		assertEquals(supplier, g.getLong("supplier"));
		assertEquals(6200, g.getInt("price"));
		assertEquals("bag", g.getString("unit"));
	}

	/** A price of a lone decimal point is refused with a note on the price; the goods screen stays. */
	@Test
	public void goodsPriceOfADotIsRefused() throws Exception {
		ActSupplyBasicGoods act = newRiceGoods();
		((WgInput) act.findViewById(R.id.sga_wi_name)).setText("Jasmine rice");
		((EditText) act.findViewById(R.id.sga_et_price)).setText(".");
		((EditText) act.findViewById(R.id.sga_et_unit)).setText("bag");
		act.findViewById(R.id.ga_bt_save).performClick();
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Price"));
		assertFalse(act.isFinishing());
		assertEquals(0, TestEnv.stored("supply.goods").size());
	}

	/** Deleting the only category empties the category list, on the server too. */
	@Test
	public void deleteTheOnlyCategory() throws Exception {
		ActMain main = riceCategory(true);
		ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		lvCata.getAdapter().getView(0, null, lvCata).findViewById(R.id.gicata_tv_name).performLongClick();
		shadowOf(TestEnv.dialog()).clickOnItem(4); // delete
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("category gone", () -> lvCata.getAdapter().getCount() == 0);
		assertEquals(0, TestEnv.stored("supply.cata").size());
	}

	/** A shelf-life entry of a quantity past the field's range keeps its dialog open; a smaller one is listed. */
	@Test
	public void shelfLifeQuantityTooLargeKeepsDialog() throws Exception {
		ActSupplyBasicGoods act = newRiceGoods();
		((EditText) act.findViewById(R.id.sga_et_unit)).setText("bag");
		act.findViewById(R.id.wgpd_cb_keep).performClick();
		AlertDialog dg = TestEnv.dialog();
		dg.findViewById(R.id.wbdpd_et_prod_day).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // today
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dg.findViewById(R.id.wbdpd_et_prod_keep)).setText("1");
		dg.findViewById(R.id.wbdpd_rb_year).performClick();
		((EditText) dg.findViewById(R.id.wbdpd_et_num)).setText("40000");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView keep = (ListView) act.findViewById(R.id.wgpd_lv_keep);
		assertTrue(dg.isShowing());
		assertEquals(0, keep.getAdapter().getCount());
		((EditText) dg.findViewById(R.id.wbdpd_et_num)).setText("400");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, keep.getAdapter().getCount());
	}

	/** A second production day of an order line given a quantity too long to be one is refused with a toast, not a crash. */
	@Test
	public void prodDayQuantityTooLongIsRefused() throws Exception {
		ListView goods = riceOrderDetail(2);
		goods.getChildAt(0).performClick();
		TestEnv.waitFor("production days", () -> TestEnv.dialog() != null);
		ListView lvDays = (ListView) shadowOf(TestEnv.dialog()).getView();
		lvDays.getAdapter().getView(0, null, lvDays).performClick();
		lvDays.getAdapter().getView(1, null, lvDays).performClick();
		AlertDialog num = TestEnv.dialog();
		((EditText) num.findViewById(R.id.wbopdi_et_num)).setText("40000");
		num.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(num.isShowing());
		assertEquals("Wrong quantity", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Each handout change of an order line's quantity (a long press) shows the quantity typed, the second too. */
	@Test
	public void secondHandoutChangeShowsTheQuantityTyped() throws Exception {
		ListView goods = riceOrderDetail(0);
		for (String typed : new String[] {"4", "3"}) {
			goods.getChildAt(0).performLongClick();
			AlertDialog d = TestEnv.dialog();
			((EditText) shadowOf(d).getView()).setText(typed);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestEnv.waitFor("quantity " + typed, () -> typed.equals(TestEnv.text(goods.getChildAt(0), R.id.oigd_tv_amount)));
		}
	}

	/**
	 * The goods tab of a logged-in type-8 shop, with the category Rice added to it; on the running
	 * stand-in when fresh is false.
	 */
	private static ActMain riceCategory(boolean fresh) throws Exception {
		ActMain main = WaterJobsTest.loginAs(8, fresh);
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_lv_cata) != null
				&& ((ListView) main.findViewById(R.id.gm_lv_cata)).getAdapter() != null);
		main.findViewById(R.id.gm_tv_add_cata).performClick();
		((EditText) TestEnv.dialog().findViewById(R.id.det)).setText("Rice");
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("category listed", () -> ((ListView) main.findViewById(R.id.gm_lv_cata)).getAdapter().getCount() == 1);
		return main;
	}

	/** The new-goods screen, opened from the goods tab once the category Rice is added. */
	private static ActSupplyBasicGoods newRiceGoods() throws Exception {
		ActMain main = riceCategory(true);
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		while (it != null && !ActSupplyBasicGoods.class.getName().equals(it.getComponent().getClassName())) {
			it = shadowOf(main).getNextStartedActivity();
		}
		return Robolectric.buildActivity(ActSupplyBasicGoods.class, it).setup().get();
	}

	/** The goods lines of the detail of a new order of 5 bags of Rice, which has the given number of production days. */
	private static ListView riceOrderDetail(int prodDays) throws Exception {
		TestEnv.startServer("{shop:[{id:7901,name:'Canteen A'}]}");
		long sid = TestEnv.stored("shop").get(0).getLong("id");
		long rice = post("supply/addGoods", "{\"sid\":" + sid + ",\"name\":\"Rice\",\"unit\":\"bag\",\"price\":6000}").getJSONObject("data").getLong("id");
		int sn = post("buyLib/addOrderNew", "{\"a\":7901,\"uid\":9201,\"udid\":0,\"uname\":\"Li Lei\",\"tel\":\"13900009201\",\"scene\":2,\"payMethod\":1,"
				+ "\"items\":[{\"st\":8,\"fk\":" + sid + ",\"total\":30000,\"ogs\":[{\"gid\":" + rice + ",\"num\":5}]}]}")
				.getJSONObject("data").getJSONArray("orders").getJSONObject(0).getInt("sn");
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < prodDays; i++, day.add(Calendar.DATE, -1)) {
			post("supply/addProdDay", "{\"gid\":" + rice + ",\"st\":8,\"prodDay\":" + MyUtils.getDay(day) + ",\"keepLen\":12,\"keepUnit\":2,\"num\":5}");
		}
		ActMain main = WaterJobsTest.loginAs(8, false);
		TestEnv.waitFor("order listed", () -> listWithItems(main.getWindow().getDecorView()) != null
				&& row(listWithItems(main.getWindow().getDecorView()), sn) != null);
		row(listWithItems(main.getWindow().getDecorView()), sn).performClick();
		ActOrderDetail detail = TestEnv.next(main, ActOrderDetail.class);
		ListView goods = (ListView) detail.findViewById(R.id.woad_lv_goods);
		TestEnv.waitFor("detail goods", () -> goods.getChildCount() == 1);
		return goods;
	}
}
