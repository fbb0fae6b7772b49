package com.seldevan.ws.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.seldevan.water.WaterJobsTest;
import com.vellerix.mer.widget.WgInput;
import com.seldevan.ws.basic.goods.ActSupplyBasicGoods;
import com.seldevan.ws.basic.goods.LogicGoodsWsBasic;
import com.seldevan.ws.basic.order.FgOrderWsBasic;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A basic wholesale shop (types 8, 10 to 15): its orders tab and its goods tab. */
@RunWith(RobolectricTestRunner.class)
public class WsBasicJobsTest {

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
		// the units typed in the editor: 10 bags (in tenths) a case, and the smallest unit
		JSONArray u = g.getJSONArray("units");
		assertEquals(2, u.length());
		assertEquals("case", u.getJSONObject(0).getString("name"));
		assertEquals(100, u.getJSONObject(0).getInt("num"));
		assertEquals("bag", u.getJSONObject(1).getString("name"));
		TestEnv.waitFor("goods in category", () -> LogicGoodsWsBasic.getIns().getAllGoodsForSearch().length == 1);
	}
}
