/*
 * Robolectric tests for the stock screen, run against the stub server. The first test logs in and
 * waits for one warehouse with one stock row. It then adds a warehouse through the top-bar dialog,
 * first with a blank name and then with a real one, and checks the server's warehouse collection
 * each time. It selects the new warehouse and follows the check button's intent to ActCheckStock.
 * The second test seeds two log entries and checks that a stock row opens only its own goods' log.
 * The name field is found by walking the dialog's view tree.
 */
package com.seldevan.supply.stock;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.server.StubServer;

/** Stock: a warehouse is added from the top bar and listed with its own stock (none), and the stock check opens on it. */
@RunWith(RobolectricTestRunner.class)
public class ActStockMainTest {

	@Test
	public void addWarehouseThenCheck() throws Exception {
		// No custom seed is given, so the wait below checks that whatever this login sets up
		// yields exactly one warehouse and one stock row.
		ShopLogin.login();
		ActStockMain act = Robolectric.buildActivity(ActStockMain.class).setup().get();
		ListView lvWh = act.findViewById(R.id.asm_lv_warehouse);
		ListView lvStock = act.findViewById(R.id.asm_lv_stock);
		// the seeded main store, selected, with its one goods
		TestEnv.waitFor("warehouses listed", () -> lvWh.getAdapter().getCount() == 1 && lvStock.getAdapter().getCount() == 1);

		// a blank name sends nothing
		act.findViewById(R.id.wtb_tv_right).performClick();
		click(dialog(), OK);
		// An empty name should send nothing, so there is no state to wait on and the condition is
		// always true; the real check is that the server's count stays at 1.
		TestEnv.waitFor("idle", () -> true);
		assertEquals(1, StubServer.collection("supply.ware_house").size());

		act.findViewById(R.id.wtb_tv_right).performClick();
		AlertDialog d = dialog();
		// The dialog's field is found by type, not by id, through a depth-first walk of its decor
		// view.
		EditText et = firstEditText((android.view.ViewGroup) d.getWindow().getDecorView());
		et.setText("Cold room");
		click(d, OK);
		TestEnv.waitFor("warehouse listed", () -> lvWh.getAdapter().getCount() == 2);
		// Index 1 is the new warehouse: the seeded one is index 0 and the count went from 1 to 2.
		List<JSONObject> whs = StubServer.collection("supply.ware_house");
		assertEquals(2, whs.size());
		assertEquals("Cold room", whs.get(1).getString("name"));

		// the new warehouse holds no stock yet
		shadowOf(lvWh).performItemClick(1);
		// Before this click the list showed the first warehouse's one row, so a count of 0 shows
		// it reloaded for the new, empty warehouse.
		TestEnv.waitFor("its stock listed", () -> lvStock.getAdapter().getCount() == 0);

		act.findViewById(R.id.asm_bt_check).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ActCheckStock.class.getName(), next.getComponent().getClassName());
		// The extra is read back as a Serializable and cast to Long. Matching the new warehouse's
		// server id shows the check screen gets the selected warehouse, not the first.
		assertEquals(whs.get(1).getLong("id"), ((Long) next.getSerializableExtra(ActStockMain.EXTRA_WHID)).longValue());
		ActCheckStock check = Robolectric.buildActivity(ActCheckStock.class, next).setup().get();
		TextView title = check.findViewById(R.id.wtb_tv_title);
		// The title is the warehouse name, a slash, then the stock_check string.
		assertEquals("Cold room/" + act.getString(R.string.stock_check), title.getText().toString());
	}

	/** A tapped stock row opens the in/out log of that goods in that warehouse, not the whole shop's. */
	@Test
	public void stockRowOpensItsLog() throws Exception {
		// Both entries are in warehouse 8202 but for goods 501 and 502; the stock list is still
		// expected to show one row.
		TestEnv.startServer("{\"supply.stock_log\":[{\"id\":1,\"fk\":49546860,\"whid\":8202,\"gid\":501,\"num\":10},"
				+ "{\"id\":2,\"fk\":49546860,\"whid\":8202,\"gid\":502,\"num\":4}]}");
		TestEnv.logIn();
		ActStockMain act = Robolectric.buildActivity(ActStockMain.class).setup().get();
		ListView lvStock = act.findViewById(R.id.asm_lv_stock);
		TestEnv.waitFor("stock listed", () -> lvStock.getAdapter().getCount() == 1);
		TestEnv.pick(lvStock, 0);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ActStockLogList.class.getName(), next.getComponent().getClassName());
		ListView lvLog = Robolectric.buildActivity(ActStockLogList.class, next).setup().get().findViewById(R.id.asll_lv);
		TestEnv.waitFor("log listed", () -> lvLog.getAdapter().getCount() > 0);
		assertEquals(1, lvLog.getAdapter().getCount());
		// Only the goods-501 entry (num 10) is listed; the goods-502 entry is filtered out. The
		// seed has no op field, yet the row text shows op:0.
		assertEquals("op:0 num:10 gid:501", lvLog.getAdapter().getItem(0));
	}

	/**
	 * Returns the first EditText in depth-first child order, or null when the tree holds none.
	 */
	private static EditText firstEditText(android.view.ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			android.view.View c = g.getChildAt(i);
			if (c instanceof EditText) {
				return (EditText) c;
			}
			// A nested field found here wins over any later sibling at this level.
			if (c instanceof android.view.ViewGroup) {
				EditText e = firstEditText((android.view.ViewGroup) c);
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
