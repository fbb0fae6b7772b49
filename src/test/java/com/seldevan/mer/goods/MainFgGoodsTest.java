package com.seldevan.mer.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;
import com.seldevan.mer.goods.self.ActGoods;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;

/**
 * The goods tab of the main screen, after logging in with the seeded account: a category and goods
 * typed into their add screens reach the backend stand-in and show in the tab, the tab's refresh
 * shows what the server holds, and the search screen finds the goods by a part of its name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFgGoodsTest {
	private static ActivityController<ActMain> main;

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
	}

	@After
	public void tearDown() {
		// Logging out drops the shop's goods, levels and warehouses held in memory.
		closeMain();
		ShopBean.getIns().loginOut();
		StubServer.stop();
	}

	static ActMain login() throws Exception {
		final LoginActivity login = TestEnv.logIn();
		final Intent[] next = new Intent[1];
		TestEnv.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		main = Robolectric.buildActivity(ActMain.class, next[0]).setup();
		return main.get();
	}

	/** Closes the main screen that login opened, so its tabs stop watching the goods. */
	static void closeMain() {
		if (main != null) {
			main.pause().stop().destroy();
			main = null;
		}
	}

	/**
	 * Logs in, opens the goods tab and adds a category, as a user types it. The app's database
	 * lives on between the tests of this JVM, so categories of earlier tests may be listed too;
	 * the new one comes first and is checked.
	 */
	static ActMain openTabWithCategory(String name) throws Exception {
		ActMain main = login();
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_lv_cata) != null);
		return addCategory(main, name);
	}

	/** Adds a category in the goods tab, as a user types it; it comes first and is checked. */
	static ActMain addCategory(ActMain main, String name) throws Exception {
		final ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		final int before = lvCata.getAdapter().getCount();
		main.findViewById(R.id.gm_tv_add_cata).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.det)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("category listed", () -> lvCata.getAdapter().getCount() == before + 1);
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return main;
	}

	/** The add screen that the goods tab opens. */
	static ActGoods openAddGoods(ActMain main) {
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActGoods.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(ActGoods.class, it).setup().get();
	}

	/** Adds goods, typed into the add screen, to a new category. */
	static ActMain openTabAndAdd(String cata, String goods) throws Exception {
		ActMain main = openTabWithCategory(cata);
		final ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		ActGoods act = openAddGoods(main);
		((WgInput) act.findViewById(R.id.ga_wi_name)).setText(goods);
		((EditText) act.findViewById(R.id.gvp_et_price)).setText("3.5");
		((EditText) act.findViewById(R.id.ga_et_unit)).setText("cup");
		act.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods listed", () -> ((BeanCata) lvCata.getAdapter().getItem(0)).getListNormal().size() == 1);
		return main;
	}

	@Test
	public void addCategoryAndGoods() throws Exception {
		ActMain main = openTabAndAdd("Drinks", "Lemonade");
		BeanCata cata = (BeanCata) ((ListView) main.findViewById(R.id.gm_lv_cata)).getAdapter().getItem(0);
		assertEquals("Drinks", cata.getName());
		List<JSONObject> catas = collection("goods.cata");
		assertEquals(1, catas.size());
		assertEquals("Drinks", catas.get(0).getString("name"));
		assertEquals(catas.get(0).getLong("id"), cata.getId().longValue());

		BeanGoods goods = cata.getListNormal().get(0);
		assertEquals("Lemonade", goods.getName());
		List<JSONObject> goodses = collection("goods");
		assertEquals(1, goodses.size());
		assertEquals("Lemonade", goodses.get(0).getString("name"));
		assertEquals(cata.getId().longValue(), goodses.get(0).getLong("cid"));
		assertEquals(goodses.get(0).getLong("id"), goods.getId());

		// a second goods: the "On sale" list shows each once, the newest first
		ActGoods act = openAddGoods(main);
		((WgInput) act.findViewById(R.id.ga_wi_name)).setText("Iced tea");
		((EditText) act.findViewById(R.id.gvp_et_price)).setText("4");
		act.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("second goods listed", () -> cata.getListNormal().size() == 2);
		ListView onSale = (ListView) ((ViewPager) main.findViewById(R.id.gm_vp)).getChildAt(0);
		assertEquals(2, onSale.getAdapter().getCount());
		assertEquals("Iced tea", ((BeanGoods) onSale.getAdapter().getItem(0)).getName());
		assertEquals("Lemonade", ((BeanGoods) onSale.getAdapter().getItem(1)).getName());

		// a goods saved into another category than the one on screen: the tab turns to that
		// category, which lists it alone, and both categories' rows show their own goods when tapped
		addCategory(main, "Bakery");
		ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		tapCategory(lvCata, 1);
		assertEquals("Iced tea, Lemonade", listed(onSale));
		act = openAddGoods(main);
		((WgInput) act.findViewById(R.id.ga_wi_name)).setText("Croissant");
		((EditText) act.findViewById(R.id.gvp_et_price)).setText("2");
		Spinner spCata = (Spinner) act.findViewById(R.id.ga_sp_cata1);
		spCata.setSelection(0);
		TestEnv.waitFor("category picked", () -> "Bakery".equals(spCata.getSelectedItem().toString()));
		act.findViewById(R.id.ga_bt_save).performClick();
		BeanCata bakery = (BeanCata) lvCata.getAdapter().getItem(0);
		TestEnv.waitFor("goods in its category", () -> bakery.getListNormal().size() == 1);
		assertEquals("Croissant", listed(onSale));
		tapCategory(lvCata, 1);
		assertEquals("Iced tea, Lemonade", listed(onSale));
		tapCategory(lvCata, 0);
		assertEquals("Croissant", listed(onSale));
	}

	/** Taps the name on a category's row as the list shows it. */
	private static void tapCategory(ListView lvCata, int position) throws Exception {
		TestEnv.waitFor("category rows", () -> lvCata.getChildCount() > position);
		lvCata.getChildAt(position).findViewById(R.id.gicata_tv_name).performClick();
		TestEnv.waitFor("category checked", () -> LogicGoods.getIns().getCataCheckedPosi() == position);
	}

	/** The names a goods list shows, in order. */
	private static String listed(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(i == 0 ? "" : ", ").append(((BeanGoods) lv.getAdapter().getItem(i)).getName());
		}
		return sb.toString();
	}

	@Test
	public void refreshFromServer() throws Exception {
		ActMain main = openTabWithCategory("Bread");
		// Another device of the shop adds a category on the server.
		long shopId = collection("shop").get(0).getLong("id");
		TestEnv.post("goods/add_cata", "name=Cakes&fk=" + shopId);

		main.findViewById(R.id.gm_wtb).findViewById(R.id.wtb_tv_right).performClick();
		final ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("server's categories listed", () -> lvCata.getAdapter().getCount() == 2);
		assertEquals("Bread", ((BeanCata) lvCata.getAdapter().getItem(0)).getName());
		assertEquals("Cakes", ((BeanCata) lvCata.getAdapter().getItem(1)).getName());
	}

	/**
	 * A category that the server holds with one sub-category: the tab lists the sub-category under
	 * it, and once the server confirms its deletion there, the category holds the goods itself.
	 */
	@Test
	public void deleteOnlySubCategory() throws Exception {
		ActMain main = login();
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_lv_cata) != null);
		TestEnv.post("add_cata", "name=Hot");
		long hot = collection("cata").get(0).getLong("id");
		JSONArray goods = new JSONArray().put(new JSONArray()).put(new JSONArray());
		TestEnv.post("goods/add_cata", new JSONObject().put("name", "Meals").put("fk", collection("shop").get(0).getLong("id"))
				.put("catas", new JSONArray().put(new JSONObject().put("id", hot).put("name", "Hot").put("goods", goods))).toString());

		main.findViewById(R.id.gm_wtb).findViewById(R.id.wtb_tv_right).performClick();
		final ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("sub-category listed", () -> lvCata.getChildCount() == 1
				&& ((ListView) lvCata.getChildAt(0).findViewById(R.id.gicata_lv_child)).getChildCount() == 1);
		ListView lvChild = (ListView) lvCata.getChildAt(0).findViewById(R.id.gicata_lv_child);
		lvChild.getChildAt(0).findViewById(R.id.gicata_tv_name).performLongClick();
		shadowOf(TestEnv.dialog()).clickOnItem(4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BeanCata meals = (BeanCata) lvCata.getAdapter().getItem(0);
		TestEnv.waitFor("sub-category deleted", () -> meals.getCatas() == null);
		assertEquals(0, collection("cata").size());
		TestEnv.waitFor("category shown alone", () -> lvCata.getChildCount() == 1
				&& ((ListView) lvCata.getChildAt(0).findViewById(R.id.gicata_lv_child)).getChildCount() == 0);
	}

	@Test
	public void searchGoods() throws Exception {
		ActMain main = openTabAndAdd("Snacks", "Ginger crisps");
		main.findViewById(R.id.gm_et_search).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		ActGoodsSearch act = Robolectric.buildActivity(ActGoodsSearch.class, it).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.gas_lv);
		EditText et = (EditText) act.findViewById(R.id.gas_et_search);
		et.setText("Ginger c");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Ginger crisps", ((BeanGoods) lv.getAdapter().getItem(0)).getName());
		assertEquals(View.GONE, act.findViewById(R.id.gas_tv_unexist).getVisibility());
		et.setText("Ginger tea");
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, act.findViewById(R.id.gas_tv_unexist).getVisibility());
	}

	/** An attribute added with "cook together" ticked is sent and listed with it. */
	@Test
	public void addAttribute() throws Exception {
		ActGoods goods = openAddGoods(openTabWithCategory("Clothes"));
		goods.findViewById(R.id.ga_wa1).findViewById(R.id.gva_v).performClick();
		Intent it = shadowOf(goods).getNextStartedActivity();
		ActGoodsAttr act = Robolectric.buildActivity(ActGoodsAttr.class, it).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.gaa_lv);
		int footer = lv.getAdapter().getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dga_et_name)).setText("Size");
		d.findViewById(R.id.dga_cb_cook_together).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("attribute listed", () -> lv.getAdapter().getCount() == footer + 2);
		List<JSONObject> attrs = collection("attr");
		assertEquals(1, attrs.size());
		assertEquals("Size", attrs.get(0).getString("name"));
		assertEquals(4, attrs.get(0).getInt("tag"));
		assertTrue(attrs.get(0).optBoolean("cookTogether"));
		assertTrue(((BeanAttr) lv.getAdapter().getItem(footer)).isCookTogether());
	}

	/** An attribute with a value is picked for the goods; a limit over 127 typed on its row is refused. */
	@Test
	public void attributeLimitTooLarge() throws Exception {
		ActGoods goods = openAddGoods(openTabWithCategory("Shoes"));
		goods.findViewById(R.id.ga_wa1).findViewById(R.id.gva_v).performClick();
		Intent it = shadowOf(goods).getNextStartedActivityForResult().intent;
		ActGoodsAttr act = Robolectric.buildActivity(ActGoodsAttr.class, it).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.gaa_lv);
		TestEnv.pick(lv, lv.getAdapter().getCount() - 1);
		AlertDialog d = TestEnv.dialog();
		((EditText) d.findViewById(R.id.dga_et_name)).setText("Size");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("attribute listed", () -> lv.getAdapter().getCount() == 2);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.gia_tv_add).performClick();
		AlertDialog dv = TestEnv.dialog();
		((EditText) dv.findViewById(R.id.dga_et_name)).setText("42");
		dv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("value added", () -> TestEnv.dialog() != null && TestEnv.dialog() != dv);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		act.findViewById(R.id.gaa_wtb).findViewById(R.id.wtb_tv_right).performClick();
		shadowOf(goods).receiveResult(it, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());

		ListView rows = (ListView) goods.findViewById(R.id.ga_wa1).findViewById(R.id.gva_lv);
		EditText num = (EditText) rows.getAdapter().getView(0, null, rows).findViewById(R.id.gig_et_num);
		num.setText("200");
		assertEquals("1", num.getText().toString());
		assertEquals(1, ActGoods.getGoodsSet().getA1s().get(0).getNum());
	}

	private static List<JSONObject> collection(String name) {
		try {
			return StubServer.collection(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
