/*
 * Drives the food-sample screen `ActSample`: its goods tab holds the weights (or boxes) and goods,
 * and its records tab sits at pager position 1. Values typed into dialogs go through `type`, and
 * the checks read the `sample.order`, `sample.goods` and `sample.g` collections. A plain order
 * ticks goods, then picks a meal from a list, where position p is stored as meal p + 1. The case
 * with sample setting 2 instead weighs each goods in turn, storing its gross weight less the box's
 * weight. The records tab's `ViewOrder` nests lists: a day row holds meals, and each meal holds
 * its goods.
 */
package com.seldevan.ct.sample;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static com.seldevan.mer.shop.ShopLogin.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Food samples: a weight and a goods are added, then a breakfast sample order of that goods. */
@RunWith(RobolectricTestRunner.class)
public class ActSampleTest {

	/** Types into the text field of the dialog on top and confirms it. */
	private static void type(AlertDialog dg, String text) {
		((EditText) ((ViewGroup) dg.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
		// The value is not checked here. A refused value leaves the dialog open, which is why
		// callers can type into the same dialog again.
		click(dg, OK);
	}

	@Test
	public void addGoodsAndOrder() throws Exception {
		// Logs in through `ShopLogin`, the helper that also supplies `dialog`, `click` and
		// `stored`.
		ShopLogin.login();
		ActSample act = Robolectric.buildActivity(ActSample.class).setup().get();
		ListView lvGoods = act.findViewById(R.id.sgv_lv_goods);
		GridView gvG = act.findViewById(R.id.sgv_gv_g);
		TestEnv.waitFor("goods list", () -> lvGoods.getAdapter() != null);

		act.findViewById(R.id.sgv_tv_add_g).performClick();
		type(dialog(), "100");
		TestEnv.waitFor("weight added", () -> gvG.getAdapter().getCount() == 1);
		// The weight item is a `Short`. The cast boxes the expected value as a `Short` too, since
		// an `Integer` would not equal it.
		assertEquals((short) 100, gvG.getAdapter().getItem(0));

		// an empty name is refused on the spot
		act.findViewById(R.id.sgv_tv_goods).performClick();
		// The goods dialog is kept, because after the refusal it stays open for the second entry.
		AlertDialog dg = dialog();
		type(dg, " ");
		// A name of one space is refused at once, with no server call.
		assertEquals(act.getString(R.string.ag_t_name_null), ShadowToast.getTextOfLatestToast());
		type(dg, "Rice");
		TestEnv.waitFor("goods added", () -> lvGoods.getAdapter().getCount() == 1);

		// no goods ticked: no order
		act.findViewById(R.id.sgv_tv_order).performClick();
		// Ordering with nothing ticked is refused with a toast.
		assertEquals(act.getString(R.string.sample_t_no_goods), ShadowToast.getTextOfLatestToast());

		// Without a measure and layout the list creates no child rows, and `getChildAt(0)` would
		// be null.
		lvGoods.measure(0, 0);
		lvGoods.layout(0, 0, 480, 800);
		CheckBox cb = lvGoods.getChildAt(0).findViewById(R.id.sgi_cb);
		assertEquals("Rice", cb.getText().toString());
		cb.performClick();
		act.findViewById(R.id.sgv_tv_order).performClick();
		AlertDialog meal = dialog();
		// Meal position 0 is stored as meal 1, as checked below.
		meal.getListView().performItemClick(null, 0, 0);
		click(meal, OK);
		ViewPager vp = act.findViewById(R.id.bat_vp);
		// A made order switches the pager to the records tab.
		TestEnv.waitFor("order tab", () -> vp.getCurrentItem() == 1);

		JSONObject order = stored("sample.order").get(0);
		assertEquals(1, order.getInt("meal"));
		assertEquals(ShopBean.getIns().getId(), order.getLong("sid"));
		// The order's goods are checked only by their text containing "Rice".
		assertTrue(order.get("ogs").toString().contains("Rice"));
		assertEquals("Rice", stored("sample.goods").get(0).getString("name"));
		assertEquals(100, stored("sample.g").get(0).getInt("g"));
	}

	/**
	 * Real weights: each goods in turn gets its weighed gross weight less the checked box, into the one order,
	 * whose goods all show under it in the records of a new session; a long press there deletes a goods from the
	 * record, the last one the whole order.
	 */
	@Test
	public void weighGoodsInBox() throws Exception {
		ShopLogin.login();
		// The sample setting is 2 for this case. With it, a tap on a goods row leads to the meal
		// pick and then to the weight dialog used below.
		ShopBean.getIns().setSample((byte) 2);
		ActSample act = Robolectric.buildActivity(ActSample.class).setup().get();
		ListView lvGoods = act.findViewById(R.id.sgv_lv_goods);
		GridView gvBox = act.findViewById(R.id.sgv_gv_box);
		TestEnv.waitFor("goods list", () -> lvGoods.getAdapter() != null);

		act.findViewById(R.id.sgv_tv_add_box).performClick();
		// A box of 50 is added; each later gross weight has this box taken off.
		type(dialog(), "50");
		TestEnv.waitFor("box added", () -> gvBox.getAdapter().getCount() == 1);
		for (String name : new String[] { "Rice", "Egg" }) {
			// A copy of the count taken before the add, so the lambda can wait for exactly one
			// more row.
			int n = lvGoods.getAdapter().getCount();
			act.findViewById(R.id.sgv_tv_goods).performClick();
			type(dialog(), name);
			TestEnv.waitFor("goods added", () -> lvGoods.getAdapter().getCount() == n + 1);
		}

		lvGoods.measure(0, 0);
		lvGoods.layout(0, 0, 480, 800);
		lvGoods.getChildAt(0).performClick();
		AlertDialog meal = dialog();
		// Meal position 1 is stored as meal 2.
		meal.getListView().performItemClick(null, 1, 1);
		click(meal, OK);
		TestEnv.waitFor("weight dialog", () -> dialog() != null && dialog().findViewById(R.id.sdig_et) != null);
		AlertDialog dg = dialog();
		EditText etG = dg.findViewById(R.id.sdig_et);
		etG.setText("180");
		dg.findViewById(R.id.sdig_tvbt_confirm).performClick();
		// The first gross weight, 180, is stored as 180 - 50 = 130 for Rice.
		TestEnv.waitFor("order made", () -> stored("sample.order").size() == 1);
		// The same dialog stays open for the next goods, Egg. Its 100 becomes 100 - 50 = 50 in the
		// same order, so the order count stays at one and its goods grow to two.
		etG.setText("100");
		dg.findViewById(R.id.sdig_tvbt_confirm).performClick();
		TestEnv.waitFor("second goods added", () -> stored("sample.order").get(0).optJSONArray("ogs").length() == 2);
		TestEnv.waitFor("order tab", () -> ((ViewPager) act.findViewById(R.id.bat_vp)).getCurrentItem() == 1);

		JSONObject order = stored("sample.order").get(0);
		assertEquals(2, order.getInt("meal"));
		assertEquals(130, order.getJSONArray("ogs").getJSONObject(0).getInt("g"));
		assertEquals("Egg", order.getJSONArray("ogs").getJSONObject(1).getString("name"));
		assertEquals(50, order.getJSONArray("ogs").getJSONObject(1).getInt("g"));
		// After the last goods is weighed, the dialog closes by itself.
		assertTrue(!dg.isShowing());

		ShopBean.getIns().loginOut();
		// A new login makes the records below load from the server, not from this session's
		// screen.
		TestEnv.logIn();
		ActSample again = Robolectric.buildActivity(ActSample.class).setup().get();
		ViewPager vp = again.findViewById(R.id.bat_vp);
		vp.setCurrentItem(1);
		ListView days = null;
		for (int i = 0; i < vp.getChildCount(); i++) {
			// Scans every pager child and keeps the last `ViewOrder` found.
			days = vp.getChildAt(i) instanceof ViewOrder ? (ViewOrder) vp.getChildAt(i) : days;
		}
		ListView records = days;
		// The list holds at least one row besides its footers.
		TestEnv.waitFor("records", () -> records.getAdapter().getCount() > records.getFooterViewsCount());
		// Goes down the nested lists: first day row, its meals list, then the first meal's goods
		// list. Each view is built from its adapter.
		ListView meals = records.getAdapter().getView(0, null, records).findViewById(R.id.sio_lv_meal);
		ListView ogs = meals.getAdapter().getView(0, null, meals).findViewById(R.id.siom_lv_ogs);
		assertEquals(2, ogs.getAdapter().getCount());
		for (int left = 1; left >= 0; left--) {
			// The long-press listener is called directly at position `left`: 1 (Egg) first, then 0
			// (Rice). The first dialog is answered with its negative button, then the next one
			// with OK.
			ogs.getOnItemLongClickListener().onItemLongClick(ogs, null, left, left);
			click(dialog(), AlertDialog.BUTTON_NEGATIVE);
			click(dialog(), OK);
			int n = left;
			// Deleting Egg leaves one order holding only Rice; deleting Rice, the last goods,
			// removes the order. When n is 0 the check stops there, so it never reads `get(0)`
			// from an empty list.
			TestEnv.waitFor("goods deleted", () -> stored("sample.order").size() == n
					&& (n == 0 || stored("sample.order").get(0).optJSONArray("ogs").optJSONObject(0).optString("name").equals("Rice")
					&& stored("sample.order").get(0).optJSONArray("ogs").length() == 1));
		}
	}

	/** A weight past the short range is refused, and its dialog stays open. */
	@Test
	public void weightOutOfRange() throws Exception {
		ShopLogin.login();
		ActSample act = Robolectric.buildActivity(ActSample.class).setup().get();
		TestEnv.waitFor("goods list", () -> ((ListView) act.findViewById(R.id.sgv_lv_goods)).getAdapter() != null);
		act.findViewById(R.id.sgv_tv_add_g).performClick();
		AlertDialog dg = dialog();
		// 40000 is above `Short.MAX_VALUE`, 32767.
		type(dg, "40000");
		assertTrue(dg.isShowing());
		// Nothing was stored for the refused weight.
		assertEquals(0, stored("sample.g").size());
	}

	/** With an earlier day's records also loaded, a second breakfast of the same goods today is shown as existing. */
	@Test
	public void sameMealTodayAfterEarlierDay() throws Exception {
		ShopLogin.login();
		Calendar cld = Calendar.getInstance();
		cld.add(Calendar.DAY_OF_MONTH, -1);
		// `Calendar.add` rolls across a month or year boundary. The day code is the two-digit year
		// times 10000, plus `Calendar`'s zero-based month times 100, plus the day of the month.
		int yesterday = (cld.get(Calendar.YEAR) - 2000) * 10000 + cld.get(Calendar.MONTH) * 100 + cld.get(Calendar.DAY_OF_MONTH);
		// Yesterday's order, meal 2 with Egg at 50, is posted straight to the server so that it
		// exists before the screen opens.
		TestEnv.post("sample/addOrder", "data=" + URLEncoder.encode(new JSONObject().put("sid", ShopBean.getIns().getId())
				.put("day", yesterday).put("meal", 2).put("ogs", new JSONArray("[{name:Egg,g:50}]")).toString(), "UTF-8"));
		ActSample act = Robolectric.buildActivity(ActSample.class).setup().get();
		ListView lvGoods = act.findViewById(R.id.sgv_lv_goods);
		TestEnv.waitFor("goods list", () -> lvGoods.getAdapter() != null);
		act.findViewById(R.id.sgv_tv_goods).performClick();
		type(dialog(), "Rice");
		TestEnv.waitFor("goods added", () -> lvGoods.getAdapter().getCount() == 1);
		ViewPager vp = act.findViewById(R.id.bat_vp);
		ListView records = null;
		// Runs twice. n = 2 makes today's breakfast, and n = 3 tries the same breakfast again.
		for (int n = 2; n <= 3; n++) {
			lvGoods.measure(0, 0);
			lvGoods.layout(0, 0, 480, 800);
			lvGoods.getChildAt(0).findViewById(R.id.sgi_cb).performClick();
			act.findViewById(R.id.sgv_tv_order).performClick();
			AlertDialog meal = dialog();
			meal.getListView().performItemClick(null, 0, 0);
			click(meal, OK);
			// Two orders are yesterday's plus today's first. On the second pass the count must
			// still be 2, since the repeat is not stored.
			TestEnv.waitFor("order made", () -> stored("sample.order").size() == 2 && vp.getCurrentItem() == 1);
			for (int i = 0; records == null && i < vp.getChildCount(); i++) {
				// Stops at the first `ViewOrder` child. Because `records` is kept across passes,
				// the second pass skips the search.
				records = vp.getChildAt(i) instanceof ViewOrder ? (ViewOrder) vp.getChildAt(i) : null;
			}
			// A copy of `records` that the lambdas below can use.
			ListView days = records;
			if (n == 2) {
				// Today's records show first; the query click brings the count from 2 to 3 by
				// loading the earlier day as well.
				TestEnv.waitFor("today's records", () -> days.getAdapter().getCount() == 2);
				days.findViewById(R.id.wqbd_tv_query).performClick();
				TestEnv.waitFor("yesterday's records", () -> days.getAdapter().getCount() == 3);
			}
		}
		// The repeat breakfast is answered by a dialog saying the meal already exists, and no
		// third order is stored.
		assertEquals(act.getString(R.string.sample_dm_meal_exist),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(2, stored("sample.order").size());
	}
}
