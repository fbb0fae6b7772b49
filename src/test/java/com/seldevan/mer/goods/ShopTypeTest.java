package com.seldevan.mer.goods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.seldevan.common.level.ActLevel;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.seldevan.mer.goods.shelves.ActShelvesGoods;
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
 * reach the backend stand-in; a warehouse's stock count opens from its screen.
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
		MainFgGoodsTest.login();
		// The me tab's dealer button opens this screen; it is started here directly.
		ActLevel act = Robolectric.buildActivity(ActLevel.class).setup().get();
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
	}

	@Test
	public void addWareHouse() throws Exception {
		setShopType(65);
		ActMain main = MainFgGoodsTest.login();
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_tv_take_stock) != null);
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.gm_tv_take_stock).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActShelves.class.getName(), it.getComponent().getClassName());
		ActShelves act = Robolectric.buildActivity(ActShelves.class, it).setup().get();
		final ListView lv = (ListView) act.findViewById(R.id.gsa_lv_warehouse);
		TestEnv.waitFor("warehouses loaded", () -> lv.getAdapter() != null);

		act.findViewById(R.id.gsa_tv_add_warehouse).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((WgInput) d.findViewById(R.id.gsdw_wi_name)).setText("Back store");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("warehouse saved", () -> !collection("wholesale.ware_house").isEmpty());
		JSONObject wh = collection("wholesale.ware_house").get(0);
		assertEquals("Back store", wh.getString("name"));
		assertEquals(shopId, wh.getLong("fk"));

		// A warehouse without shelves counts its stock as one: its line opens that count.
		TestEnv.waitFor("warehouse listed", () -> lv.getAdapter().getCount() == 1);
		act.findViewById(R.id.gsa_tv_shelves).performClick();
		Intent count = shadowOf(act).getNextStartedActivity();
		assertEquals(ActShelvesGoods.class.getName(), count.getComponent().getClassName());
		ActShelvesGoods goods = Robolectric.buildActivity(ActShelvesGoods.class, count).setup().get();
		android.widget.TextView title = goods.findViewById(R.id.gsag_wtb).findViewById(R.id.wtb_tv_title);
		assertEquals("Back store", title.getText().toString());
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
