package com.seldevan.store;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static com.seldevan.mer.shop.ShopLogin.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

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
		ShopLogin.login();
		ActStore act = Robolectric.buildActivity(ActStore.class).setup().get();
		ListView lvCata = act.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("store list", () -> lvCata.getAdapter() != null);
		assertEquals(0, lvCata.getAdapter().getCount());

		act.findViewById(R.id.gm_tv_add_cata).performClick();
		AlertDialog dg = dialog();
		((EditText) dg.findViewById(R.id.det)).setText("  ");
		click(dg, OK);
		assertEquals(act.getString(R.string.main_tab02_t_classify_null), ShadowToast.getTextOfLatestToast());

		act.findViewById(R.id.gm_tv_add_cata).performClick();
		dg = dialog();
		((EditText) dg.findViewById(R.id.det)).setText("Cold room");
		click(dg, OK);
		TestEnv.waitFor("store added", () -> lvCata.getAdapter().getCount() == 1);
		assertEquals("Cold room", ((BeanStore) lvCata.getAdapter().getItem(0)).getName());
		JSONObject rec = stored("store").get(0);
		assertEquals("Cold room", rec.getString("name"));
		assertEquals(ShopBean.getIns().getId(), rec.getLong("fk"));

		// only one store: the second add shows a message instead of the name dialog
		act.findViewById(R.id.gm_tv_add_cata).performClick();
		assertTrue(dialog().findViewById(R.id.det) == null);
		assertEquals(1, stored("store").size());
	}

	/** The top bar's check button names the next step: finish while counting, check stock again after. */
	@Test
	public void checkStockButtonNamesNextStep() throws Exception {
		ShopLogin.login();
		ActStore act = Robolectric.buildActivity(ActStore.class).setup().get();
		TestEnv.waitFor("store list", () -> ((ListView) act.findViewById(R.id.gm_lv_cata)).getAdapter() != null);
		TextView right = act.findViewById(R.id.wtb_tv_right);
		right.performClick();
		assertEquals(act.getString(R.string.finish), right.getText().toString());
		right.performClick(); // nothing counted: the screen leaves check mode
		assertEquals(act.getString(R.string.goods_check_stock), right.getText().toString());
	}
}
