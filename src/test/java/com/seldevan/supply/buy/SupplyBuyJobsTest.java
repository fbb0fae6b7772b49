/*
 * Drives the buying screens under Robolectric against a stub server: ordering for a customer,
 * adding a supplier's goods to the shop's buy library, ordering from that library, following order
 * status and device id, and searching, binding and unbinding a supplier. Data that other screens
 * would have saved is put on the server by post, which sends JSON to the address in the bbg.ip
 * property; results are read back with ShopLogin.stored. placeBuyLibOrder sets up two bound
 * suppliers and leaves an order result dialog open, so each test that uses it confirms that dialog
 * first. openOnDevice logs in again as a given device and waits for the orders pane.
 */
package com.seldevan.supply.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.ShopLogin;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.ActSupplyOrderDetail;
import com.seldevan.supply.buy.lib.ActBuyLib;
import com.seldevan.supply.buy.lib.ActBuyLibSupplierGoods;
import com.seldevan.ws.basic.order.LogicWsOrder;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Buying: for a customer; a supplier searched, bound and ordered from; a supplier's goods into the buy library. */
@RunWith(RobolectricTestRunner.class)
public class SupplyBuyJobsTest {

	/**
	 * Orders two Cola for the customer row of ActBuyBeverage, then checks the order, the result
	 * code and the accept list.
	 */
	@Test
	public void orderForCustomer() throws Exception {
		// After login, the shop's own category Drinks with Cola at 300 is posted; this is the
		// goods the customer screen lists.
		ShopLogin.login();
		// the shop's own category with one goods, as its goods screens would have saved it
		post("supply/addCata", new JSONObject().put("fk", ShopBean.getIns().getId()).put("name", "Drinks")
				.put("goods", new JSONArray().put(new JSONObject().put("id", 601).put("name", "Cola").put("unit", "box").put("price", 300))));

		// the order list's accept tab, which opens this screen, has its orders loaded (empty so far)
		java.lang.reflect.Field f = Class.forName("com.seldevan.ws.basic.order.LogicOrderBase").getDeclaredField("_orders");
		// The private _orders field of the accept order logic is set to an empty list by
		// reflection, and the end of the test reads it again to see the placed order added.
		f.setAccessible(true);
		f.set(LogicWsOrder.getInsAccept(), new java.util.ArrayList<Object>());

		ActBuyBeverage buy = Robolectric.buildActivity(ActBuyBeverage.class).setup().get();
		ListView lv = buy.findViewById(R.id.bal_lv);
		TestEnv.waitFor("customers listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		shadowOf(lv).performItemClick(0);
		Intent next = shadowOf(buy).getNextStartedActivity();
		assertEquals(ActBuyBeverageCustomer.class.getName(), next.getComponent().getClassName());

		ActBuyBeverageCustomer act = Robolectric.buildActivity(ActBuyBeverageCustomer.class, next).setup().get();
		assertEquals("Corner Cafe", ((TextView) act.findViewById(R.id.wtb_tv_title)).getText().toString());
		// the customer's statistics
		act.findViewById(R.id.wtb_tv_right).performClick();
		// The top bar's right button opens the customer's stats screen, titled with the same name.
		next = shadowOf(act).getNextStartedActivity();
		ActStatSupplyCustomer stat = Robolectric.buildActivity(ActStatSupplyCustomer.class, next).setup().get();
		assertEquals("Corner Cafe", ((TextView) stat.findViewById(R.id.wtb_tv_title)).getText().toString());
		ListView lvGoods = act.findViewById(R.id.saw_lv_goods);
		TestEnv.waitFor("goods listed", () -> lvGoods.getAdapter() != null && lvGoods.getChildCount() == 1);

		// an empty cart places nothing
		act.findViewById(R.id.saw_tv_commit).performClick();
		// With nothing added, commit only shows the no_goods toast.
		assertEquals(act.getString(R.string.abuy_t_no_goods), ShadowToast.getTextOfLatestToast());

		lvGoods.getChildAt(0).findViewById(R.id.va_tv_add).performClick();
		lvGoods.getChildAt(0).findViewById(R.id.va_tv_add).performClick();
		// Two taps on add put 2 goods in the cart.
		assertEquals("2", ((TextView) act.findViewById(R.id.saw_tv_num)).getText().toString());
		act.findViewById(R.id.saw_tv_commit).performClick();
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		// The screen finishes once the order call succeeds.
		TestEnv.waitFor("order placed", act::isFinishing);
		assertEquals(act.getString(R.string.dm_add_order_suc), ShadowToast.getTextOfLatestToast());
		JSONObject order = ShopLogin.stored("supply.order").get(0);
		assertEquals(8301L, order.getLong("did"));
		// 2 × 300 = 600.
		assertEquals(600, order.getInt("total"));
		JSONObject og = order.getJSONArray("ogs").getJSONObject(0);
		assertEquals(601L, og.getLong("gid"));
		assertEquals(2, og.getInt("num"));
		// The screen's result code is expected to be the order total, 600.
		assertEquals(600, shadowOf(act).getResultCode());
		// The accept list now holds the one order placed.
		assertEquals(1, ((java.util.List<?>) f.get(LogicWsOrder.getInsAccept())).size());
	}

	@Test
	public void addSupplierGoodsToBuyLib() throws Exception {
		ShopLogin.login();
		// the supplier's category with one goods, as the supplier's own goods screens would have saved it
		post("supply/addCata", new JSONObject().put("fk", 8001).put("name", "Veg")
				.put("goods", new JSONArray().put(new JSONObject().put("id", 602).put("name", "Carrot").put("unit", "kg").put("price", 250))));
		// The supplier type is put as a byte, 11, not as an int.
		Intent it = new Intent().putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_ID, 8001L)
				.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_NAME, "Green Valley").putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_TYPE, (byte) 11);
		ActBuyLibSupplierGoods act = Robolectric.buildActivity(ActBuyLibSupplierGoods.class, it).setup().get();
		ListView lv = act.findViewById(R.id.blsg_lv_goods);
		TestEnv.waitFor("goods listed", () -> lv.getAdapter() != null && lv.getChildCount() == 1);

		// The row's add-to-library button opens a dialog for the number.
		lv.getChildAt(0).findViewById(R.id.sig_tv_lib_add).performClick();
		AlertDialog d = ShopLogin.dialog();
		// no number typed: nothing is sent
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With the number field empty, the positive button leaves the dialog open and sends
		// nothing.
		assertTrue(d.isShowing());
		// first walks the dialog's views and returns its first EditText, the number field.
		first((ViewGroup) d.getWindow().getDecorView(), EditText.class).setText("5");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("goods added", () -> !ShopLogin.stored("buyLib").isEmpty());
		JSONObject lib = ShopLogin.stored("buyLib").get(0);
		assertEquals(8001L, lib.getLong("b"));
		assertEquals(602L, lib.getLong("gid"));
		assertEquals(5, lib.getInt("num"));
		// After the add, the screen sets RESULT_OK.
		TestEnv.waitFor("result", () -> shadowOf(act).getResultCode() == android.app.Activity.RESULT_OK);

		// the shop's buy library shows it with the supplier's details of it
		post("org/bindSupplier", new JSONObject().put("a", ShopBean.getIns().getId()).put("b", 8001).put("btype", 11).put("bname", "Green Valley"));
		// Green Valley is bound to the shop so ActBuyLib has a supplier row to open.
		ActBuyLib buyLib = Robolectric.buildActivity(ActBuyLib.class).setup().get();
		ListView lvSupplier = buyLib.findViewById(R.id.bla_lv_supplier);
		// Row 0 of the supplier list is the Orders entry, so the first supplier is child 1 and at
		// least two children are needed.
		TestEnv.waitFor("suppliers listed", () -> lvSupplier.getAdapter() != null && lvSupplier.getChildCount() > 1);
		lvSupplier.getChildAt(1).findViewById(R.id.blis_tv_name).performClick();
		ListView lvGoods = buyLib.findViewById(R.id.bla_lv_goods);
		TestEnv.waitFor("goods listed", () -> lvGoods.getChildCount() > 1);
		assertEquals("Carrot", ((TextView) lvGoods.getChildAt(0).findViewById(R.id.sig_tv_name)).getText().toString());
		// The unit is shown with a leading slash.
		assertEquals("/kg", ((TextView) lvGoods.getChildAt(0).findViewById(R.id.sig_tv_unit)).getText().toString());
	}

	@Test
	public void orderFromBuyLib() throws Exception {
		ActBuyLib act = placeBuyLibOrder();
		// The result message has one line per supplier, with Green Valley first.
		assertEquals("Green Valley: order placed\nHill Farm: order placed", shadowOf(ShopLogin.dialog()).getMessage().toString());
		JSONObject order = ShopLogin.stored("supply.order").get(0);
		assertEquals(8001L, order.getLong("b"));
		// Green Valley's total is 2 × 250 = 500; Hill Farm's below is 1 × 300.
		assertEquals(500, order.getInt("total"));
		JSONObject og = order.getJSONArray("ogs").getJSONObject(0);
		assertEquals(ShopLogin.stored("supply.goods").get(0).getLong("id"), og.getLong("gid"));
		assertEquals(2, og.getInt("num"));
		JSONObject order2 = ShopLogin.stored("supply.order").get(1);
		assertEquals(8002L, order2.getLong("b"));
		assertEquals(300, order2.getInt("total"));
		// confirming the result empties the cart
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		// Confirming the result resets the cart count to 0.
		assertEquals("0", ((TextView) act.findViewById(R.id.bla_tv_num)).getText().toString());

		// a second order to Green Valley, whose order now heads its goods; the Orders pane shows both
		ListView lv = act.findViewById(R.id.bla_lv_goods);
		// The placed order now fills child 0, so the Carrot goods is child 1.
		TestEnv.waitFor("order listed", () -> lv.getChildCount() > 2);
		lv.getChildAt(1).findViewById(R.id.va_tv_add).performClick();
		commit(act);
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		((ListView) act.findViewById(R.id.bla_lv_supplier)).getChildAt(0).findViewById(R.id.blis_tv_name).performClick();
		// Child 0 of the supplier list, tapped just before, opens the Orders pane.
		String fresh = act.getString(R.string.order_status_new);
		// The first order, Carrot 2 kg, comes before the new one of 1 kg, and both still have the
		// new status.
		assertEquals("Green Valley: Carrot2kg " + fresh + ", Carrot1kg " + fresh + "; Hill Farm: Apple1kg " + fresh, ordersPane(lv));

		// Hill Farm hands its order out; at the next login the buy library lists each supplier's orders
		// with the status they have then
		post("supply/setOrderStatus", new JSONObject().put("id", order2.getLong("id")).put("status", 14));
		// Status 14 is shown as handout, and the new login reloads the orders with that status.
		TestEnv.logIn();
		ActBuyLib again = Robolectric.buildActivity(ActBuyLib.class).setup().get();
		ListView lvAgain = again.findViewById(R.id.bla_lv_goods);
		// orders drops the footer, so a count of 2 means the two suppliers' rows.
		TestEnv.waitFor("orders listed", () -> lvAgain.getAdapter() != null && orders(lvAgain).getCount() == 2);
		assertEquals("Green Valley: Carrot2kg " + fresh + ", Carrot1kg " + fresh + "; Hill Farm: Apple1kg "
				+ act.getString(R.string.order_status_handout), ordersPane(lvAgain));
	}

	@Test
	public void orderDetailStatus() throws Exception {
		ActBuyLib lib = placeBuyLibOrder();
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		// the placed order now heads the supplier's goods list; tapping it opens its detail
		ListView lvGoods = lib.findViewById(R.id.bla_lv_goods);
		TestEnv.waitFor("order listed", () -> lvGoods.getChildCount() > 2);
		// Tapping the order row starts ActSupplyOrderDetail, which is built next from that intent.
		lvGoods.getChildAt(0).performClick();
		Intent next = shadowOf(lib).getNextStartedActivity();
		assertEquals(ActSupplyOrderDetail.class.getName(), next.getComponent().getClassName());
		ActSupplyOrderDetail act = Robolectric.buildActivity(ActSupplyOrderDetail.class, next).setup().get();
		ListView lvOgs = act.findViewById(R.id.soa_lv_goods);
		TestEnv.waitFor("detail loaded", () -> lvOgs.getAdapter() != null && lvOgs.getAdapter().getCount() == 1);
		TextView status = act.findViewById(R.id.soa_tv_status);
		// The time line starts with the order_time label, followed by a year beginning with 20.
		assertTrue(((TextView) act.findViewById(R.id.soa_tv_time)).getText().toString().startsWith(act.getString(R.string.order_time) + "20"));
		assertEquals(act.getString(R.string.order_status_new), status.getText().toString());

		// the supplier hands the order out; refreshing shows it
		long id = ShopLogin.stored("supply.order").get(0).getLong("id");
		post("supply/setOrderStatus", new JSONObject().put("id", id).put("status", 14));
		// The refresh shows a dialog when it is done; the status then reads handout, and the
		// result is RESULT_OK.
		act.findViewById(R.id.saa_v_status_refresh).performClick();
		TestEnv.waitFor("status refreshed", () -> ShopLogin.dialog() != null);
		assertEquals(act.getString(R.string.order_status_handout), status.getText().toString());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(act).getResultCode());
	}

	@Test
	public void goodsCheckSendsTheDeviceId() throws Exception {
		placeBuyLibOrder();
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		// Green Valley hands its order out, its lines numbered by the server; the shop is a main
		// store, which checks the goods line by line before it signs for them, on device 40001
		JSONObject order = ShopLogin.stored("supply.order").get(0);
		// Line i gets the server number 900 + i, for example 900 for the first line.
		JSONArray ogs = order.getJSONArray("ogs");
		for (int i = 0; i < ogs.length(); i++) {
			ogs.getJSONObject(i).put("id", 900 + i);
		}
		post("supply/setOrderStatus", new JSONObject().put("id", order.getLong("id")).put("status", 14).put("ogs", ogs));
		TestEnv.post("shop/setShop", "id=" + ShopBean.getIns().getId() + "&type=13");
		// openOnDevice logs in again as device 40001, the udid that the sign record is expected to
		// carry.
		ActBuyLib act = openOnDevice(40001);
		ListView lv = act.findViewById(R.id.bla_lv_goods);
		ListView lvOrders = lv.getChildAt(0).findViewById(R.id.siho_lv_order);
		// The opt button of the first order row opens the goods check dialog.
		lvOrders.getChildAt(0).findViewById(R.id.sio_tv_opt).performClick();
		TestEnv.waitFor("goods check", () -> ShopLogin.dialog() != null);
		ListView lvCheck = first((ViewGroup) ShopLogin.dialog().getWindow().getDecorView(), ListView.class);
		// The row is built from the check list's adapter, and tapping its correct button writes a
		// supply.og_sign record.
		lvCheck.getAdapter().getView(0, null, lvCheck).findViewById(R.id.bldigc_tv_correct).performClick();
		TestEnv.waitFor("line checked", () -> !ShopLogin.stored("supply.og_sign").isEmpty());
		assertEquals(40001L, ShopLogin.stored("supply.og_sign").get(0).getLong("udid"));
	}

	@Test
	public void signedNumChangeSendsTheDeviceId() throws Exception {
		placeBuyLibOrder();
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		// Green Valley's order, its line numbered by the server, has been signed for; the shop is on
		// device 40001
		JSONObject order = ShopLogin.stored("supply.order").get(0);
		JSONArray ogs = order.getJSONArray("ogs");
		ogs.getJSONObject(0).put("id", 900);
		// Status 70 is shown as got goods in the detail, and the wait below checks for it before
		// editing.
		post("supply/setOrderStatus", new JSONObject().put("id", order.getLong("id")).put("status", 70).put("ogs", ogs));
		ActBuyLib lib = openOnDevice(40001);
		ListView lv = lib.findViewById(R.id.bla_lv_goods);
		((ListView) lv.getChildAt(0).findViewById(R.id.siho_lv_order)).getChildAt(0).performClick();
		ActSupplyOrderDetail act = Robolectric.buildActivity(ActSupplyOrderDetail.class, shadowOf(lib).getNextStartedActivity()).setup().get();
		ListView lvOgs = act.findViewById(R.id.soa_lv_goods);
		TextView status = act.findViewById(R.id.soa_tv_status);
		TestEnv.waitFor("detail loaded", () -> lvOgs.getAdapter() != null && lvOgs.getAdapter().getCount() == 1
				&& act.getString(R.string.order_status_got_goods).equals(status.getText().toString()));
		// the signed quantity of the line is changed from 2 to 3
		lvOgs.getAdapter().getView(0, null, lvOgs).performClick();
		// Tapping the line's view opens the dialog that changes the signed number.
		AlertDialog d = ShopLogin.dialog();
		first((ViewGroup) d.getWindow().getDecorView(), EditText.class).setText("3");
		ShopLogin.click(d, ShopLogin.OK);
		TestEnv.waitFor("change sent", () -> !ShopLogin.stored("supply.og_sign").isEmpty());
		assertEquals(40001L, ShopLogin.stored("supply.og_sign").get(0).getLong("udid"));
	}

	/**
	 * Two bound suppliers' goods from the buy library, one of Hill Farm's and then two of Green Valley's
	 * ordered on ActBuyLib, which is left on Green Valley; the result dialog is left open.
	 */
	private static ActBuyLib placeBuyLibOrder() throws Exception {
		// Each supplier tuple holds id, name, goods name and price.
		ShopLogin.login();
		long shop = ShopBean.getIns().getId();
		// bound suppliers, their goods, and those goods in the shop's buy library, as their screens save them
		String[][] suppliers = {{"8001", "Green Valley", "Carrot", "250"}, {"8002", "Hill Farm", "Apple", "300"}};
		for (String[] s : suppliers) {
			post("org/bindSupplier", new JSONObject().put("a", shop).put("b", Long.parseLong(s[0])).put("btype", 11).put("bname", s[1]).put("butel", "13900000001"));
			post("supply/addGoods", new JSONObject().put("fk", Long.parseLong(s[0])).put("name", s[2]).put("unit", "kg").put("price", Integer.parseInt(s[3])));
			List<JSONObject> goods = ShopLogin.stored("supply.goods");
			// The buy library entry uses the goods just added, which is the last record in
			// supply.goods.
			post("buyLib/add", new JSONObject().put("a", shop).put("b", Long.parseLong(s[0])).put("gid", goods.get(goods.size() - 1).getLong("id")).put("num", 1));
		}

		ActBuyLib act = Robolectric.buildActivity(ActBuyLib.class).setup().get();
		ListView lvSupplier = act.findViewById(R.id.bla_lv_supplier);
		TestEnv.waitFor("suppliers listed", () -> lvSupplier.getAdapter() != null && lvSupplier.getChildCount() > 2);
		ListView lvGoods = act.findViewById(R.id.bla_lv_goods);
		// Supplier rows start at child 1, after the Orders entry. For i = 2 the loop picks Hill
		// Farm and adds once (n = 2); for i = 1 it picks Green Valley and adds twice (n = 1, 2),
		// so the cart holds 3.
		for (int i = 2; i > 0; i--) {
			TextView name = lvSupplier.getChildAt(i).findViewById(R.id.blis_tv_name);
			assertEquals(suppliers[i - 1][1], name.getText().toString());
			name.performClick();
			// Goods child 0 is the library goods because no order heads the list yet; more than
			// one child means it is laid out along with the footer.
			TestEnv.waitFor("goods listed", () -> lvGoods.getChildCount() > 1);
			for (int n = i; n < 3; n++) {
				lvGoods.getChildAt(0).findViewById(R.id.va_tv_add).performClick();
			}
		}
		assertEquals("3", TestEnv.text(act, R.id.bla_tv_num));

		commit(act);
		return act;
	}

	/** Commits the buy library's cart and confirms; the result dialog is left open. */
	private static void commit(ActBuyLib act) throws Exception {
		act.findViewById(R.id.bla_tv_commit).performClick();
		// The confirm dialog is kept so the wait can tell the result dialog, a different one,
		// apart from it.
		AlertDialog confirm = ShopLogin.dialog();
		ShopLogin.click(confirm, ShopLogin.OK);
		TestEnv.waitFor("order result", () -> ShopLogin.dialog() != null && ShopLogin.dialog() != confirm);
	}

	/** The Orders pane as laid out on the screen: each supplier, then the goods and status of each order row shown. */
	private static String ordersPane(ListView lv) throws Exception {
		// The wait needs a laid-out row for each supplier and a nested order list in the first
		// row.
		TestEnv.waitFor("orders pane laid out", () -> lv.getChildCount() >= orders(lv).getCount() && lv.getChildAt(0).findViewById(R.id.siho_lv_order) != null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < orders(lv).getCount(); i++) {
			ListView lvOrders = lv.getChildAt(i).findViewById(R.id.siho_lv_order);
			sb.append(i > 0 ? "; " : "").append(TestEnv.text(lv.getChildAt(i), R.id.siho_tv_name)).append(":");
			// Each nested row adds its goods and status, so the result reads like "Green Valley:
			// Carrot2kg s, Carrot1kg s; Hill Farm: Apple1kg s".
			for (int j = 0; j < lvOrders.getChildCount(); j++) {
				android.view.View row = lvOrders.getChildAt(j);
				sb.append(j > 0 ? ", " : " ").append(TestEnv.text(row, R.id.sio_tv_ogs)).append(' ').append(TestEnv.text(row, R.id.sio_tv_status));
			}
		}
		return sb.toString();
	}

	@Test
	public void searchAndBind() throws Exception {
		ShopLogin.login();
		ActSuppliers act = Robolectric.buildActivity(ActSuppliers.class).setup().get();
		ListView lv = act.findViewById(R.id.sas_lv_supplier);
		TestEnv.waitFor("suppliers loaded", () -> lv.getAdapter() != null);
		assertEquals(0, lv.getAdapter().getCount());

		// The right button opens a choice list whose item 1 opens the search dialog; that dialog's
		// view is the EditText.
		act.findViewById(R.id.wtb_tv_right).performClick();
		shadowOf(ShopLogin.dialog()).clickOnItem(1);
		AlertDialog search = ShopLogin.dialog();
		EditText et = (EditText) shadowOf(search).getView();

		// a name nobody has finds nothing to bind
		et.setText("Nobody Farm");
		ShopLogin.click(search, ShopLogin.OK);
		// A search that finds nothing shows no result to wait for, so a short sleep between two
		// waits lets it finish before the server is checked.
		TestEnv.waitFor("searched", () -> true);
		Thread.sleep(300);
		TestEnv.waitFor("searched", () -> true);
		assertTrue(ShopLogin.stored("org.supplier").isEmpty());

		// a part of the name finds it
		et.setText("green");
		// Lower-case green finds Green Valley, so the match ignores case and accepts part of the
		// name.
		ShopLogin.click(search, ShopLogin.OK);
		TestEnv.waitFor("results shown", () -> ShopLogin.dialog() != null && ShopLogin.dialog() != search);
		// Picking the result binds it, and the bind is stored with b 8001 and btype 11.
		shadowOf(ShopLogin.dialog()).clickOnItem(0);
		TestEnv.waitFor("bound", () -> lv.getAdapter().getCount() == 1);
		assertEquals("Green Valley", ((BeanSupplier) lv.getAdapter().getItem(0)).getName());
		List<JSONObject> binds = ShopLogin.stored("org.supplier");
		assertEquals(1, binds.size());
		assertEquals(8001L, binds.get(0).getLong("b"));
		assertEquals(11, binds.get(0).getInt("btype"));
		// loaded again at the next login, under its name and id
		TestEnv.logIn();
		ActSuppliers again = Robolectric.buildActivity(ActSuppliers.class).setup().get();
		ListView lvAgain = again.findViewById(R.id.sas_lv_supplier);
		TestEnv.waitFor("suppliers loaded again", () -> lvAgain.getAdapter() != null && lvAgain.getAdapter().getCount() == 1);
		assertEquals("Green Valley", ((BeanSupplier) lvAgain.getAdapter().getItem(0)).getName());
		assertEquals(8001L, ((BeanSupplier) lvAgain.getAdapter().getItem(0)).getId());

		// tapping the supplier opens its goods, where an order is placed
		post("supply/addCata", new JSONObject().put("fk", 8001).put("name", "Veg")
				.put("goods", new JSONArray().put(new JSONObject().put("id", 602).put("name", "Carrot").put("unit", "kg").put("price", 250))));
		// The row tap starts ActSupplierWsBasic for supplier 8001, whose Carrot is ordered once at
		// 250.
		shadowOf(lvAgain).performItemClick(0);
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(ActSupplierWsBasic.class.getName(), next.getComponent().getClassName());
		ActSupplierWsBasic ws = Robolectric.buildActivity(ActSupplierWsBasic.class, next).setup().get();
		ListView lvGoods = ws.findViewById(R.id.saw_lv_goods);
		TestEnv.waitFor("goods listed", () -> lvGoods.getAdapter() != null && lvGoods.getChildCount() == 1);
		lvGoods.getChildAt(0).findViewById(R.id.va_tv_add).performClick();
		ws.findViewById(R.id.saw_tv_commit).performClick();
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		TestEnv.waitFor("order placed", ws::isFinishing);
		JSONObject order = ShopLogin.stored("supply.order").get(0);
		assertEquals(8001L, order.getLong("fk"));
		assertEquals(ShopBean.getIns().getId(), order.getLong("did"));
		assertEquals(250, order.getInt("total"));
		assertEquals(1, order.getJSONArray("ogs").getJSONObject(0).getInt("num"));

		// at the next login the supplier is listed with its open order, and unbinding it (long press,
		// Delete) is refused while the order is open; once the supplier has finished it, it takes the
		// supplier off the list and off the server
		TestEnv.logIn();
		ActSuppliers open = Robolectric.buildActivity(ActSuppliers.class).setup().get();
		ListView lvHasOrder = open.findViewById(R.id.sas_lv_order);
		TestEnv.waitFor("orders loaded", () -> lvHasOrder.getAdapter() != null && lvHasOrder.getChildCount() == 1);
		assertEquals("Green Valley", ((TextView) lvHasOrder.getChildAt(0).findViewById(R.id.siho_tv_name)).getText().toString());
		ListView lvOpen = lvHasOrder.getChildAt(0).findViewById(R.id.siho_lv_order);
		android.view.View row = lvOpen.getAdapter().getView(0, null, lvOpen);
		assertEquals("Carrot1kg", ((TextView) row.findViewById(R.id.sio_tv_ogs)).getText().toString());
		assertEquals(act.getString(R.string.order_status_new), ((TextView) row.findViewById(R.id.sio_tv_status)).getText().toString());
		ListView lvOpenSuppliers = open.findViewById(R.id.sas_lv_supplier);
		// The long-click listener is called with no view; confirming Delete then runs into the
		// open order.
		lvOpenSuppliers.getOnItemLongClickListener().onItemLongClick(lvOpenSuppliers, null, 0, 0);
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		assertEquals(act.getString(R.string.supplier_t_del_error_has_order), ShadowToast.getTextOfLatestToast());
		// Status 70 finishes the order, so after a new login the delete goes through.
		post("supply/setOrderStatus", new JSONObject().put("id", order.getLong("id")).put("status", 70));
		TestEnv.logIn();
		ActSuppliers last = Robolectric.buildActivity(ActSuppliers.class).setup().get();
		ListView lvLast = last.findViewById(R.id.sas_lv_supplier);
		TestEnv.waitFor("suppliers loaded at last", () -> lvLast.getAdapter() != null && lvLast.getAdapter().getCount() == 1);
		lvLast.getOnItemLongClickListener().onItemLongClick(lvLast, null, 0, 0);
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		TestEnv.waitFor("unbound", () -> lvLast.getAdapter().getCount() == 0);
		assertTrue(ShopLogin.stored("org.supplier").isEmpty());
	}

	/** The buy library's list without its footer. */
	private static android.widget.Adapter orders(ListView lv) {
		// The goods list is wrapped in a HeaderViewListAdapter, and its inner adapter counts rows
		// without the footer.
		return ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** ActBuyLib, opened after the shop logs in again on device udid, with both orders listed and their pane laid out. */
	private static ActBuyLib openOnDevice(long udid) throws Exception {
		// The account's udid is set on the server before the new login, so this session runs as
		// that device.
		TestEnv.post("user/setAccount", "uid=" + ShopBean.getIns().getUid() + "&udid=" + udid);
		TestEnv.logIn();
		ActBuyLib act = Robolectric.buildActivity(ActBuyLib.class).setup().get();
		ListView lv = act.findViewById(R.id.bla_lv_goods);
		TestEnv.waitFor("orders listed", () -> lv.getAdapter() != null && orders(lv).getCount() == 2);
		// The returned text is discarded; the call is made only for its wait.
		ordersPane(lv); // waits for the pane to be laid out
		return act;
	}

	/** The first view of a type under g, depth first. */
	private static <T extends android.view.View> T first(ViewGroup g, Class<T> type) {
		// Children are tried in order, and each ViewGroup is searched before its next sibling; the
		// result is null when no view of the type is found.
		for (int i = 0; i < g.getChildCount(); i++) {
			android.view.View c = g.getChildAt(i);
			T v = type.isInstance(c) ? type.cast(c) : c instanceof ViewGroup ? first((ViewGroup) c, type) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static void post(String path, JSONObject body) throws Exception {
		// The URL is the bbg.ip property, a slash and the path, and the body is sent as UTF-8
		// JSON.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bbg.ip") + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any reply other than 200 fails the test at once, so later steps never run on data that
		// was not saved.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void orderAfterCancelledCommit() throws Exception {
		ShopLogin.login();
		long shop = ShopBean.getIns().getId();
		post("org/bindSupplier", new JSONObject().put("a", shop).put("b", 8001).put("btype", 11).put("bname", "Green Valley").put("butel", "13900000001"));
		post("supply/addGoods", new JSONObject().put("fk", 8001).put("name", "Carrot").put("unit", "kg").put("price", 250));
		post("buyLib/add", new JSONObject().put("a", shop).put("b", 8001).put("gid", ShopLogin.stored("supply.goods").get(0).getLong("id")).put("num", 1));
		ActBuyLib act = Robolectric.buildActivity(ActBuyLib.class).setup().get();
		ListView lvSupplier = act.findViewById(R.id.bla_lv_supplier);
		TestEnv.waitFor("suppliers listed", () -> lvSupplier.getAdapter() != null && lvSupplier.getChildCount() > 1);
		lvSupplier.getChildAt(1).findViewById(R.id.blis_tv_name).performClick();
		ListView lvGoods = act.findViewById(R.id.bla_lv_goods);
		TestEnv.waitFor("goods listed", () -> lvGoods.getChildCount() > 1);
		lvGoods.getChildAt(0).findViewById(R.id.va_tv_add).performClick();

		// the first commit is cancelled; the second asks again and places the order
		act.findViewById(R.id.bla_tv_commit).performClick();
		// The negative button cancels the first commit, and the second tap must ask again with the
		// supply_dm_commit_order message.
		ShopLogin.click(ShopLogin.dialog(), DialogInterface.BUTTON_NEGATIVE);
		act.findViewById(R.id.bla_tv_commit).performClick();
		assertEquals(act.getString(R.string.supply_dm_commit_order), shadowOf(ShopLogin.dialog()).getMessage().toString());
		ShopLogin.click(ShopLogin.dialog(), ShopLogin.OK);
		// Exactly one order, totalling 250, is placed.
		TestEnv.waitFor("order placed", () -> ShopLogin.stored("supply.order").size() == 1);
		assertEquals(250, ShopLogin.stored("supply.order").get(0).getInt("total"));
	}
}
