/*
 * Drives the store screen, ActStore, under Robolectric after a shop login and checks each step in
 * two places: on the screen, through the gm_lv_cata list's adapter, and on the stub server,
 * through stored records. Lists fill only after their load returns, so every read of a list first
 * polls with TestEnv.waitFor. Tests that need a fresh load log in again and build a new activity
 * instead of reusing one. addColdRoom is the shared step that puts the single store Cold room on
 * the server.
 */
package com.seldevan.store;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static com.seldevan.mer.shop.ShopLogin.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.ShopLogin;
import com.seldevan.water.WaterJobsTest;
import com.seldevan.ws.basic.goods.ActSupplyBasicGoods;
import com.seldevan.ws.basic.goods.ActSupplyGoodsSearch;
import com.seldevan.ws.basic.goods.LogicGoodsWsBasic;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Store rooms: the first store is added by name; a second one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ActStoreTest {

	@Test
	public void addStore() throws Exception {
		// Logging in first gives ShopBean the shop id that the saved store's fk is compared with
		// at the end.
		ShopLogin.login();
		ActStore act = Robolectric.buildActivity(ActStore.class).setup().get();
		ListView lvCata = act.findViewById(R.id.gm_lv_cata);
		// The adapter exists only once the list has loaded, so its count is read after this wait;
		// zero means a new shop starts without stores.
		TestEnv.waitFor("store list", () -> lvCata.getAdapter() != null);
		assertEquals(0, lvCata.getAdapter().getCount());

		// A name of only spaces counts as empty: the add is refused with the classify_null toast
		// and nothing reaches the list.
		act.findViewById(R.id.gm_tv_add_cata).performClick();
		AlertDialog dg = dialog();
		((EditText) dg.findViewById(R.id.det)).setText("  ");
		click(dg, OK);
		assertEquals(act.getString(R.string.main_tab02_t_classify_null), ShadowToast.getTextOfLatestToast());

		act.findViewById(R.id.gm_tv_add_cata).performClick();
		dg = dialog();
		((EditText) dg.findViewById(R.id.det)).setText("Cold room");
		click(dg, OK);
		// The new row appears only after the server call returns, so the count is polled rather
		// than read at once.
		TestEnv.waitFor("store added", () -> lvCata.getAdapter().getCount() == 1);
		assertEquals("Cold room", ((BeanStore) lvCata.getAdapter().getItem(0)).getName());
		// The first record of the server's store collection holds the typed name and, in fk, the
		// logged-in shop's id.
		JSONObject rec = stored("store").get(0);
		assertEquals("Cold room", rec.getString("name"));
		assertEquals(ShopBean.getIns().getId(), rec.getLong("fk"));

		// only one store: the second add shows a message instead of the name dialog
		act.findViewById(R.id.gm_tv_add_cata).performClick();
		// The dialog shown has no det field, so it is not the name dialog, and the server still
		// holds one store.
		assertTrue(dialog().findViewById(R.id.det) == null);
		assertEquals(1, stored("store").size());
	}

	/** A store added, still without goods, is listed again when the shop logs in anew. */
	@Test
	public void storeIsListedInTheNextSession() throws Exception {
		ShopLogin.login();
		addColdRoom();

		// Logging out and in again, then building a new activity, makes the list come from a fresh
		// load instead of the earlier screen's adapter.
		ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActStore again = Robolectric.buildActivity(ActStore.class).setup().get();
		ListView lvStores = again.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("store list", () -> lvStores.getAdapter() != null);
		assertEquals(1, lvStores.getAdapter().getCount());
		assertEquals("Cold room", ((BeanStore) lvStores.getAdapter().getItem(0)).getName());
	}

	/** The top bar's check button names the next step: finish while counting, check stock again after. */
	@Test
	public void checkStockButtonNamesNextStep() throws Exception {
		ShopLogin.login();
		ActStore act = Robolectric.buildActivity(ActStore.class).setup().get();
		TestEnv.waitFor("store list", () -> ((ListView) act.findViewById(R.id.gm_lv_cata)).getAdapter() != null);
		TextView right = act.findViewById(R.id.wtb_tv_right);
		// The first tap enters check mode, so the button now offers finish.
		right.performClick();
		assertEquals(act.getString(R.string.finish), right.getText().toString());
		right.performClick(); // nothing counted: the screen leaves check mode
		assertEquals(act.getString(R.string.goods_check_stock), right.getText().toString());
	}

	/** A count typed in a row, then scrolled out of sight before the field loses focus, is kept for its goods and uploaded. */
	@Test
	public void countTypedThenScrolledAwayIsKept() throws Exception {
		StringBuilder goods = new StringBuilder();
		// Forty goods give a list long enough that scrolling by its height pushes the first row
		// out and its view is reused; for i = 1 the loop writes {"id":1,"name":"Goods 1"}, and
		// later entries get a leading comma.
		for (int i = 1; i <= 40; i++) {
			goods.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"Goods ").append(i).append("\"}");
		}
		// The seed holds one store, A, whose normal list is those 40 goods.
		TestEnv.startServer("{\"store\":[{\"id\":1,\"fk\":49546860,\"st\":1,\"name\":\"A\",\"normal\":[" + goods + "]}]}");
		TestEnv.logIn();
		ActStore act = Robolectric.buildActivity(ActStore.class).setup().get();
		TestEnv.waitFor("store list", () -> ((ListView) act.findViewById(R.id.gm_lv_cata)).getAdapter() != null);
		TextView right = act.findViewById(R.id.wtb_tv_right);
		right.performClick();
		// The first page of the gm_vp pager is the list of normal goods whose rows carry the count
		// fields.
		ListView lvNormal = (ListView) ((ViewGroup) act.findViewById(R.id.gm_vp)).getChildAt(0);
		TestEnv.waitFor("rows", () -> lvNormal.getChildCount() > 0);
		EditText etNum = lvNormal.getChildAt(0).findViewById(R.id.sgi_et_num);
		// Focus stays on the field while 7 is typed, so no focus change has committed the count
		// when the row scrolls away.
		etNum.requestFocus();
		etNum.setText("7");
		// the focused row scrolls away and is reused for a goods further down
		lvNormal.scrollListBy(lvNormal.getHeight());
		// The finish tap ends counting and uploads the counts.
		right.performClick();
		TestEnv.waitFor("count uploaded", () -> !stored("store.check").isEmpty());
		// The uploaded ogs hold only goods 1 with 7; the 39 untouched goods, and the row's reuse
		// for another goods, add no entry.
		assertEquals("[{\"id\":1,\"num\":7}]", stored("store.check").get(0).getJSONArray("ogs").toString());
	}

	/** Shelf life put twice on the same goods of a wholesale shop goes into the store as one row of that goods. */
	@Test
	public void shelfLifeOfOneGoodsStaysOneStoreRow() throws Exception {
		// Started without a seed, the server's first shop record then gives the supplier id sid.
		TestEnv.startServer();
		long sid = stored("shop").get(0).getLong("id");
		// Rice, priced 6000 per bag, is added as form fields, and its server id is then read back
		// as rice.
		TestEnv.post("supply/addGoods", "sid=" + sid + "&name=Rice&unit=bag&price=6000&abs=Long grain");
		long rice = stored("supply.goods").get(0).getLong("id");
		// The category Grains lists Rice in its first inner goods array and leaves the second
		// empty.
		TestEnv.post("supply/addCata", "{\"fk\":" + sid + ",\"name\":\"Grains\",\"goods\":[[{\"id\":" + rice
				+ ",\"name\":\"Rice\",\"unit\":\"bag\",\"price\":6000}],[]]}");
		// loginAs returns the main screen, whose goods tab and top bar lead to the search used
		// below.
		ActMain main = WaterJobsTest.loginAs(8, false);
		addColdRoom();

		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		// The category list and exactly one searchable goods must both be loaded before the search
		// can find Rice.
		TestEnv.waitFor("goods loaded", () -> LogicGoodsWsBasic.getIns().getCatas() != null
				&& LogicGoodsWsBasic.getIns().getAllGoodsForSearch().length == 1);
		// Draining the started-activity queue leaves only intents started from here on, so the
		// next one is the search screen's.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.gm_wtb).findViewById(R.id.wtb_tv_left).performClick();
		ActSupplyGoodsSearch search = TestEnv.next(main, ActSupplyGoodsSearch.class);
		((EditText) search.findViewById(R.id.wbgas_et_search)).setText("Rice");
		TestEnv.pick((ListView) search.findViewById(R.id.wbgas_lv), 0);
		ActSupplyBasicGoods goods = TestEnv.next(search, ActSupplyBasicGoods.class);
		// The abs field showing Long grain means the goods detail has been loaded from the server.
		TestEnv.waitFor("goods detail", () -> "Long grain".equals(((WgInput) goods.findViewById(R.id.sga_wi_abs)).getText()));

		// a shelf life of 5 bags, made today
		goods.findViewById(R.id.wgpd_cb_keep).performClick();
		AlertDialog dg = TestEnv.dialog();
		// The production-day field opens a date dialog, and its positive button accepts the preset
		// day.
		dg.findViewById(R.id.wbdpd_et_prod_day).performClick();
		TestEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the date dialog queued before the other fields are
		// filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dg.findViewById(R.id.wbdpd_et_prod_keep)).setText("1");
		dg.findViewById(R.id.wbdpd_rb_year).performClick();
		((EditText) dg.findViewById(R.id.wbdpd_et_num)).setText("5");
		// Confirming adds the one shelf-life row waited for next.
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView keep = goods.findViewById(R.id.wgpd_lv_keep);
		TestEnv.waitFor("shelf life listed", () -> keep.getAdapter().getCount() == 1);
		// its quantity changed to 8 bags: 3 more go into the store
		keep.getOnItemLongClickListener().onItemLongClick(keep, keep.getAdapter().getView(0, null, keep), 0, 0);
		// The long-click listener is called directly with a row built by the adapter, which opens
		// the edit dialog for row 0.
		AlertDialog edit = TestEnv.dialog();
		((EditText) edit.findViewById(R.id.wbdpd_et_num)).setText("8");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("shelf life changed", () -> !edit.isShowing());

		// A new store screen reloads the stores, so the row checked below comes from the server.
		ActStore again = Robolectric.buildActivity(ActStore.class).setup().get();
		ListView lvStores = again.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("store list", () -> lvStores.getAdapter() != null && lvStores.getAdapter().getCount() == 1);
		BeanStore store = (BeanStore) lvStores.getAdapter().getItem(0);
		// One row holding 8, not two rows and not 5 + 8 = 13: the edit replaces the goods'
		// quantity in the store.
		assertEquals(1, store.getListNormal().size());
		assertEquals("Rice", store.getListNormal().get(0).getName());
		assertEquals(8, store.getListNormal().get(0).getNum());
	}

	/** The shelves screen, its store list loaded, adds the store Cold room. */
	private static void addColdRoom() throws Exception {
		// Builds its own store screen, so it can run right after any login; the final wait means
		// the add has finished when it returns.
		ActStore act = Robolectric.buildActivity(ActStore.class).setup().get();
		ListView lvCata = act.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("store list", () -> lvCata.getAdapter() != null);
		act.findViewById(R.id.gm_tv_add_cata).performClick();
		((EditText) dialog().findViewById(R.id.det)).setText("Cold room");
		click(dialog(), OK);
		TestEnv.waitFor("store added", () -> lvCata.getAdapter().getCount() == 1);
	}
}
