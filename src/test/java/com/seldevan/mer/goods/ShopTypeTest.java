package com.seldevan.mer.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.level.ActLevel;
import com.seldevan.common.level.DBLevel;
import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.seldevan.mer.goods.shelves.ActShelvesGoods;
import com.seldevan.mer.goods.shelves.LogicShelves;
import com.seldevan.mer.shop.stall.ActShopStall;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;

/**
 * Screens of the other shop types: the customer levels of a wholesale shop (type 8) and the
 * warehouses of a shop that takes stock (type 65), each added from its screen with a typed name,
 * reach the backend stand-in; a warehouse's stock is counted and sent; a store shop (mode 1) shows
 * and takes in the goods of its stalls.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTypeTest {
	private long shopId;

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		shopId = StubServer.collection("shop").get(0).getLong("id");
	}

	/** The seeded shop becomes one of the given type before the login reads it. */
	static void setShopType(int type) throws Exception {
		long shopId = StubServer.collection("shop").get(0).getLong("id");
		TestEnv.post("shop/setShop", "id=" + shopId + "&type=" + type);
	}

	@After
	public void tearDown() {
		// Logging out drops the shop's goods, levels and warehouses held in memory.
		MainFgGoodsTest.closeMain();
		ShopBean.getIns().loginOut();
		StubServer.stop();
	}

	@Test
	public void addLevel() throws Exception {
		setShopType(8);
		ActMain main = MainFgGoodsTest.login();
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		TestEnv.waitFor("me tab", () -> main.findViewById(R.id.mt3_bt_dpm) != null);
		main.findViewById(R.id.mt3_bt_dpm).performClick();
		ActLevel act = TestEnv.next(main, ActLevel.class);
		final ListView lvLevel = (ListView) act.findViewById(R.id.wla_lv_level);
		TestEnv.waitFor("levels loaded", () -> lvLevel.getAdapter() != null);
		assertEquals(1, lvLevel.getAdapter().getCount());

		act.findViewById(R.id.wla_tv_add_level).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		WgInput input = findInput(d);
		input.setText("Gold");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("level listed", () -> lvLevel.getAdapter().getCount() == 2);
		List<JSONObject> levels = StubServer.collection("level");
		assertEquals(1, levels.size());
		assertEquals("Gold", levels.get(0).getString("name"));
		assertEquals(shopId, levels.get(0).getLong("fk"));
		assertEquals(levels.get(0).getLong("id"), ((LevelDO) lvLevel.getAdapter().getItem(1)).getId());
		// a level has no "Offline" mark
		assertEquals(View.GONE, lvLevel.getAdapter().getView(1, null, lvLevel).findViewById(R.id.gicata_tv_offline).getVisibility());
	}

	/** A level renamed on the server is stored under its new name when the wholesale goods bring it. */
	@Test
	public void levelRenamedInTheGoodsIsStored() throws Exception {
		TestEnv.startServer("{\"level\":[{\"id\":87001,\"fk\":" + shopId + ",\"name\":\"Gold\"}]}");
		setShopType(8);
		ActMain main = MainFgGoodsTest.login();
		LogicLevel.getIns().getList(rs -> { });
		TestEnv.waitFor("levels loaded", () -> LogicLevel.getIns().getList() != null);
		// the levels of the wholesale goods' answer
		LogicLevel.getIns().setListFromGetGoodsAll(new org.json.JSONArray("[{\"id\":87001,\"name\":\"Platinum\"}]"));
		java.lang.reflect.Field dbm = com.seldevan.common.util.DBBase.class.getDeclaredField("dbm");
		dbm.setAccessible(true);
		android.database.Cursor c = ((android.database.sqlite.SQLiteDatabase) dbm.get(DBLevel.getIns(main)))
				.rawQuery("select name from level where id = 87001", null);
		try {
			assertTrue(c.moveToNext());
			assertEquals("Platinum", c.getString(0));
		} finally {
			c.close();
		}
	}

	/** The warehouses of a shop that takes stock (type 65): the goods tab's take-stock button opens them. */
	private static ActShelves openWareHouses() throws Exception {
		setShopType(65);
		ActMain main = MainFgGoodsTest.login();
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_tv_take_stock) != null);
		// The shop's goods come with its warehouses: the seeded one, Main store.
		TestEnv.waitFor("warehouses loaded", () -> LogicShelves.getIns().getListWareHouse().size() == 1);
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.gm_tv_take_stock).performClick();
		ActShelves act = TestEnv.next(main, ActShelves.class);
		ListView lv = (ListView) act.findViewById(R.id.gsa_lv_warehouse);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.gicata_tv_offline).getVisibility());
		return act;
	}

	@Test
	public void addWareHouse() throws Exception {
		ActShelves act = openWareHouses();
		final ListView lv = (ListView) act.findViewById(R.id.gsa_lv_warehouse);
		act.findViewById(R.id.gsa_tv_add_warehouse).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((WgInput) d.findViewById(R.id.gsdw_wi_name)).setText("Back store");
		((WgInput) d.findViewById(R.id.gsdw_wi_addr)).setText("2 Dock Road");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("warehouse saved", () -> collection("wholesale.ware_house").size() == 2);
		JSONObject wh = collection("wholesale.ware_house").get(1);
		assertEquals("Back store", wh.getString("name"));
		assertEquals("2 Dock Road", wh.getString("addr"));
		assertEquals(shopId, wh.getLong("fk"));
		TestEnv.waitFor("warehouse listed", () -> lv.getAdapter().getCount() == 2);
	}

	/** Shelves deleted elsewhere leave gaps in a warehouse's grid; with a row added, the grid shows them. */
	@Test
	public void warehouseWithGaps() throws Exception {
		TestEnv.post("wholesale/addShelves", "fk=86001&rowBegin=1&rowAdd=4&columnNum=0");
		for (int i = 0; i < 3; i++) {
			TestEnv.post("wholesale/delShelves", "id=" + collection("wholesale.shelf").get(1).getLong("id"));
		}
		ActShelves act = openWareHouses();
		// adding a row of shelves reloads the warehouses from the server
		act.findViewById(R.id.gsa_wtb).findViewById(R.id.wtb_tv_right).performClick();
		AlertDialog d = TestEnv.dialog();
		d.findViewById(R.id.gsds_rb_row).performClick();
		((WgInput) d.findViewById(R.id.gsds_wi_row)).setText("1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("row added", () -> collection("wholesale.shelf").size() == 3);
		// one column: a cell for each row up to the last, the missing ones shown as having no shelf
		final int rows = Math.max(collection("wholesale.shelf").get(1).getInt("row"), collection("wholesale.shelf").get(2).getInt("row"));
		final android.widget.GridView gv = (android.widget.GridView) act.findViewById(R.id.gsa_gv_shelve);
		TestEnv.waitFor("grid shown", () -> gv.getVisibility() == View.VISIBLE && gv.getAdapter().getCount() == rows);
		assertEquals("A4", TestEnv.text(gv.getAdapter().getView(3, null, gv), R.id.gsi_tv_name));
		assertEquals(act.getString(R.string.gsa_t_no_shelves), TestEnv.text(gv.getAdapter().getView(1, null, gv), R.id.gsi_tv_name));
	}

	/**
	 * A warehouse without shelves counts its stock as one: its line opens the goods on it, each
	 * checked right or given the stock found; the commit sends the check to the backend stand-in.
	 */
	@Test
	public void takeStock() throws Exception {
		// Rice, the goods that the seeded stock holds, is the shop's.
		TestEnv.post("goods/add_cata", "name=Grain&fk=" + shopId);
		TestEnv.post("goods/set_goods", "id=86004&name=Rice&price=500&unit=bag&cid=" + collection("goods.cata").get(0).getLong("id"));
		ActShelves act = openWareHouses();
		act.findViewById(R.id.gsa_tv_shelves).performClick();
		ActShelvesGoods goods = TestEnv.next(act, ActShelvesGoods.class);
		TextView title = goods.findViewById(R.id.gsag_wtb).findViewById(R.id.wtb_tv_title);
		assertEquals("Main store", title.getText().toString());
		final ListView lv = (ListView) goods.findViewById(R.id.gsag_lv);
		TestEnv.waitFor("stock listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Rice", ((TextView) row.findViewById(R.id.gsig_tv_name)).getText().toString());

		// An unchecked line stops the commit.
		goods.findViewById(R.id.gsag_bt_commit).performClick();
		assertTrue(collection("wholesale.check_stock").isEmpty());
		row.findViewById(R.id.gsig_rb_error).performClick();
		AlertDialog d = TestEnv.dialog();
		((EditText) d.findViewById(R.id.gsds_et_stock)).setText("3");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		goods.findViewById(R.id.gsag_bt_commit).performClick();
		TestEnv.waitFor("check sent", () -> !collection("wholesale.check_stock").isEmpty());
		JSONObject set = collection("wholesale.check_stock").get(0).getJSONArray("set").getJSONObject(0);
		assertEquals(86003, set.getLong("sgid"));
		assertEquals(5, set.getInt("stockPre"));
		assertEquals(3, set.getInt("stockNew"));
		assertEquals(3, collection("wholesale.shelf_stock").get(0).getInt("stock"));
		TestEnv.waitFor("check done", () -> TestEnv.dialog() != null && TestEnv.dialog() != d);
	}

	/**
	 * A store shop (mode 1) adds the goods that its stalls sell: its add button opens the stalls,
	 * the first checked, and the goods that it sells.
	 */
	private ListView openStoreAdd() throws Exception {
		return openStoreAdd("");
	}

	/** As above, the goods with these JSON fields added (each led by a comma). */
	private ListView openStoreAdd(String fields) throws Exception {
		TestEnv.post("shop/setShop", "id=" + shopId + "&mode=1");
		long stall = StubServer.collection("mer.stall").get(0).getLong("id");
		TestEnv.post("goods/add_cata", "name=Bowls&fk=" + stall);
		TestEnv.post("goods/add_goods", "{\"name\":\"Beef noodles\",\"price\":1200,\"unit\":\"bowl\",\"descr\":\"Hand-pulled\",\"cid\":"
				+ collection("goods.cata").get(0).getLong("id") + fields + "}");
		ActMain main = MainFgGoodsTest.openTabWithCategory("Soups");
		// The shop's stalls, refreshed on their screen (the me tab opens it; started here directly).
		ActShopStall stalls = Robolectric.buildActivity(ActShopStall.class).setup().get();
		stalls.findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("stalls loaded", () -> LogicStall.getIns().getListStall().size() == 1);
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		ActGoodsStoreAdd act = TestEnv.next(main, ActGoodsStoreAdd.class);
		assertEquals("Noodles", ((BeanStall) ((ListView) act.findViewById(R.id.gasa_lv_stall)).getAdapter().getItem(0)).getName());
		final ListView lv = (ListView) act.findViewById(R.id.gasa_lv_goods);
		TestEnv.waitFor("stall goods listed", () -> lv.getAdapter().getCount() == 1);
		return lv;
	}

	/** A stall whose goods do not come, the server being out of reach, asks for them again when it is picked again. */
	@Test
	public void stallGoodsAskedAgainAfterAFailure() throws Exception {
		TestEnv.post("shop/setShop", "id=" + shopId + "&mode=1");
		ActMain main = MainFgGoodsTest.openTabWithCategory("Soups");
		Robolectric.buildActivity(ActShopStall.class).setup().get().findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("stalls loaded", () -> LogicStall.getIns().getListStall().size() == 1);
		int port = Integer.parseInt(System.getProperty("bbg.ip").replaceAll(".*:", ""));
		StubServer.stop();
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		ActGoodsStoreAdd act = TestEnv.next(main, ActGoodsStoreAdd.class);
		StubServer.start(port);
		long stall = StubServer.collection("mer.stall").get(0).getLong("id");
		TestEnv.post("goods/add_cata", "name=Bowls&fk=" + stall);
		TestEnv.post("goods/add_goods", "name=Beef noodles&price=1200&cid=" + collection("goods.cata").get(0).getLong("id"));
		ListView lvStall = (ListView) act.findViewById(R.id.gasa_lv_stall);
		TestEnv.pick(lvStall, 0);
		ListView lv = (ListView) act.findViewById(R.id.gasa_lv_goods);
		TestEnv.waitFor("stall goods listed", () -> lv.getAdapter().getCount() == 1);
	}

	/** The "+" of a stall's goods stores it in the shop with the tax typed; the list then shows it as the shop's. */
	@Test
	public void addStallGoodsToStore() throws Exception {
		final ListView lv = openStoreAdd();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.gi_v_opt).performClick();
		AlertDialog d = TestEnv.dialog();
		((android.widget.Spinner) d.findViewById(R.id.gvts_sp_tax_type)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.dgat_et_tax)).setText("2");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("goods stored", () -> !collection("goods_store").isEmpty());
		JSONObject stored = collection("goods_store").get(0);
		assertEquals(StubServer.collection("mer.stall").get(0).getLong("id"), stored.getLong("sidSource"));
		assertEquals(200, stored.getInt("tax"));
		assertEquals(1, stored.getInt("taxType"));
		TestEnv.waitFor("shown as the shop's", () -> "-".equals(((TextView) lv.getAdapter().getView(0, null, lv)
				.findViewById(R.id.gi_bt_opt)).getText().toString()));
	}

	/** A tap on a stall's goods shows what the stall says of it: its description and its terms. */
	@Test
	public void showStallGoods() throws Exception {
		final ListView lv = openStoreAdd();
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Beef noodles", ((TextView) row.findViewById(R.id.gi_tv_name)).getText().toString());
		row.performClick();
		Intent it = shadowOf((android.app.Activity) lv.getContext()).getNextStartedActivity();
		assertEquals(ActGoodsStore.class.getName(), it.getComponent().getClassName());
		ActGoodsStore store = Robolectric.buildActivity(ActGoodsStore.class, it).setup().get();
		TextView descr = (TextView) store.findViewById(R.id.gast_detail);
		TestEnv.waitFor("goods detail shown", () -> descr.getText().toString().equals("Hand-pulled"));
		assertTrue(((ListView) store.findViewById(R.id.gast_lv)).getAdapter().getCount() >= 2);
	}

	/** The goods screen of a stall's goods, turned, shows the goods again. */
	@Test
	public void stallGoodsScreenTurns() throws Exception {
		final ListView lv = openStoreAdd();
		lv.getAdapter().getView(0, null, lv).performClick();
		Intent it = shadowOf((android.app.Activity) lv.getContext()).getNextStartedActivity();
		ActGoodsStore store = Robolectric.buildActivity(ActGoodsStore.class, it).setup().recreate().get();
		TextView descr = (TextView) store.findViewById(R.id.gast_detail);
		TestEnv.waitFor("goods detail shown", () -> descr.getText().toString().equals("Hand-pulled"));
	}

	/** A stall's goods in two sizes is stored from its screen with both sizes. */
	@Test
	public void storeStallGoodsWithSizes() throws Exception {
		final ListView lv = openStoreAdd(",\"tag\":2,\"a0s\":[{\"id\":801,\"name\":\"Size\",\"avs\":[{\"id\":811,\"name\":\"Small\"},"
				+ "{\"id\":812,\"name\":\"Large\"}]}],\"aps\":[{\"id\":861,\"avids\":\"811\",\"price\":1200,\"def\":true},"
				+ "{\"id\":862,\"avids\":\"812\",\"price\":1500}]");
		lv.getAdapter().getView(0, null, lv).performClick();
		Intent it = shadowOf((android.app.Activity) lv.getContext()).getNextStartedActivity();
		ActGoodsStore store = Robolectric.buildActivity(ActGoodsStore.class, it).setup().get();
		ListView lvAps = (ListView) store.findViewById(R.id.gvts_lv_price);
		TestEnv.waitFor("sizes listed", () -> lvAps.getAdapter().getCount() == 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		store.clickSave(null);
		TestEnv.waitFor("goods stored", () -> !collection("goods_store").isEmpty());
		assertEquals(2, collection("goods_store").get(0).getJSONArray("attr0s").length());
	}

	private static WgInput findInput(AlertDialog d) {
		android.view.View v = d.getWindow().getDecorView();
		java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<android.view.View>();
		q.add(v);
		while (!q.isEmpty()) {
			android.view.View x = q.poll();
			if (x instanceof WgInput) {
				return (WgInput) x;
			}
			if (x instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) x).getChildCount(); i++) {
					q.add(((android.view.ViewGroup) x).getChildAt(i));
				}
			}
		}
		throw new AssertionError("no input in the dialog");
	}

	private static List<JSONObject> collection(String name) {
		try {
			return StubServer.collection(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
