package com.seldevan.ct.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.ct.store.goods.FgStoreGoodsMain;
import com.seldevan.ct.store.goods.FgStoreGoodsNew;
import com.seldevan.ct.store.order.FgStoreFirst;
import com.seldevan.ct.store.supplier.ActSupplier;
import com.seldevan.ct.store.supplier.FgStoreSupplier;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store fragments that no screen of the app hosts yet, each attached to a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentsTest {

	private static FragmentActivity host(Fragment fg) {
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fg).commitNow();
		return act;
	}

	/** Waits for the shop's catalogs, then adds a top-level one from the add button and its dialog. */
	private static AdapterView<?> addCatalog(Fragment fg, String name) throws Exception {
		TestEnv.login();
		host(fg);
		AdapterView<?> lv = (AdapterView<?>) fg.getView().findViewById(R.id.sgf_lv_cata1);
		TestEnv.waitFor("catalogs", () -> lv.getAdapter() != null);
		assertEquals(0, lv.getAdapter().getCount());
		fg.getView().findViewById(R.id.sgf_tv_add_cata1).performClick();
		android.app.AlertDialog dg = TestEnv.dialog();
		((EditText) dg.findViewById(R.id.cd_et_cata)).setText(name);
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("catalog added", () -> lv.getAdapter().getCount() == 1);
		JSONObject held = TestEnv.stored("store.cata").get(0);
		assertEquals(name, held.optString("name"));
		assertEquals(ShopBean.getIns().getId(), held.optLong("sid"));
		return lv;
	}

	@Test
	public void mainAddsCatalog() throws Exception {
		AdapterView<?> lv = addCatalog(new FgStoreGoodsMain(), "Drinks");
		assertEquals("Drinks", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
	}

	@Test
	public void newAddsCatalog() throws Exception {
		AdapterView<?> lv = addCatalog(new FgStoreGoodsNew(), "Noodles");
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Noodles", ((TextView) row.findViewById(R.id.gicata_tv_name)).getText().toString());
	}

	/** A supplier added from the list's header shows in the list and opens on its own screen. */
	@Test
	public void addSupplier() throws Exception {
		TestEnv.login();
		FgStoreSupplier fg = new FgStoreSupplier();
		FragmentActivity act = host(fg);
		ListView lv = (ListView) fg.getView();
		TestEnv.waitFor("suppliers", () -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount()); // the header row alone
		lv.getAdapter().getView(0, null, lv).performClick();
		android.app.AlertDialog dg = TestEnv.dialog();
		((EditText) dg.findViewById(R.id.psd_et_name)).setText("Green Farm");
		((EditText) dg.findViewById(R.id.psd_et_cata)).setText("Vegetables");
		((EditText) dg.findViewById(R.id.psd_et_tel)).setText("13911112222");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("supplier added", () -> lv.getAdapter().getCount() == 2);
		assertEquals("Green Farm", TestEnv.stored("ingredient.supplier").get(0).optString("name"));

		lv.performItemClick(null, 1, 1);
		Intent it = shadowOf(act).getNextStartedActivity();
		ActSupplier sup = Robolectric.buildActivity(ActSupplier.class, it).setup().get();
		assertEquals("Vegetables", ((TextView) sup.findViewById(R.id.psa_tv_cata)).getText().toString());
	}

	@Test
	public void storeFirstShowsOrderTabs() throws Exception {
		FgStoreFirst fg = new FgStoreFirst();
		FragmentActivity act = host(fg);
		TabLayout tl = (TabLayout) fg.getView().findViewById(R.id.bat_tab);
		assertEquals(3, tl.getTabCount());
		assertEquals(act.getString(R.string.ct_store_got_goods), tl.getTabAt(2).getText().toString());
	}
}
