/*
 * One Robolectric test walks a stock check for warehouse 8202 from entry to logs. The count field
 * is prefilled with the current stock. A non-numeric count only shows a toast, while a valid count
 * is stored as a check and replaces the stock. The counted amount then appears in both the stock
 * log and the warehouse's check log. The same intent extras feed both the check screen and the
 * check-log screen.
 */
package com.seldevan.supply.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.ShopLogin;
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

/** Stock check: the counted amount is typed per goods and submitted; the stock takes it and the stock log tells it. */
@RunWith(RobolectricTestRunner.class)
public class StockCheckTest {

	@Test
	public void checkThenLog() throws Exception {
		ShopLogin.login();
		// The intent is copied with new Intent(it) for each screen, so each activity gets its own
		// instance carrying the same warehouse id and name.
		Intent it = new Intent().putExtra(ActStockMain.EXTRA_WHID, 8202L).putExtra(ActStockMain.EXTRA_WH_NAME, "Main store");
		ActCheckStock act = Robolectric.buildActivity(ActCheckStock.class, new Intent(it)).setup().get();
		ListView lv = act.findViewById(R.id.acs_lv);
		TestEnv.waitFor("stock listed", () -> lv.getChildCount() == 1);
		// The count field is the row's second child. It starts at 12, the goods' current stock.
		EditText et = (EditText) ((ViewGroup) lv.getChildAt(0)).getChildAt(1);
		assertEquals("12", et.getText().toString());

		// a count that is not a number sends nothing
		et.setText("ten");
		act.findViewById(R.id.acs_bt_submit).performClick();
		assertEquals(act.getString(R.string.stock_num_invalid), ShadowToast.getTextOfLatestToast());
		// The invalid-number toast fires and the check collection stays empty, so the request
		// never left the screen.
		assertTrue(ShopLogin.stored("supply.check_stock").isEmpty());

		et.setText("10");
		act.findViewById(R.id.acs_bt_submit).performClick();
		// The screen finishing is the only sign that the submit went through.
		TestEnv.waitFor("check saved", act::isFinishing);
		JSONObject check = ShopLogin.stored("supply.check_stock").get(0);
		assertEquals(8202L, check.getLong("whid"));
		JSONArray items = check.getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals(501L, items.getJSONObject(0).getLong("gid"));
		// The typed count is stored as actual: 10, against the prefilled 12.
		assertEquals(10, items.getJSONObject(0).getInt("actual"));
		// The stock takes the counted value directly: 12 becomes 10, not 12 minus some amount.
		assertEquals(10, ShopLogin.stored("supply.stock").get(0).getInt("stock"));

		// the stock log lists the count
		ListView lvStockLog = Robolectric.buildActivity(ActStockLogList.class).setup().get().findViewById(R.id.asll_lv);
		TestEnv.waitFor("stock log listed", () -> lvStockLog.getChildCount() == 1);
		// The log's num is the counted 10, not the difference of -2 from the old 12.
		assertEquals("op:0 num:10 gid:501", ((TextView) lvStockLog.getChildAt(0)).getText().toString());

		// the warehouse's check log lists it, with its time and who checked
		ActCheckStockLog log = Robolectric.buildActivity(ActCheckStockLog.class, new Intent(it)).setup().get();
		ListView lvLog = log.findViewById(R.id.acsl_lv);
		TestEnv.waitFor("log listed", () -> lvLog.getChildCount() == 1);
		String row = ((TextView) lvLog.getChildAt(0)).getText().toString();
		// The row must start with a digit (the time), then any text, two spaces, and end with uid:
		// followed by the logged-in user's uid.
		assertTrue(row, row.matches("\\d.*  uid:" + ShopBean.getIns().getUid()));
	}
}
