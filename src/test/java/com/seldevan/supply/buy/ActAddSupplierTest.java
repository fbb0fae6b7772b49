/*
 * Fills the add-supplier form, saves it to the stub server, and checks the saved record and the
 * listing after a new login. orgs picks the saved supplier out of the server's org collection by
 * its typed name, and type fills one EditText.
 */
package com.seldevan.supply.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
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

/** Suppliers: a new supplier is typed into the add form, saved to the server and bound to the shop that added it. */
@RunWith(RobolectricTestRunner.class)
public class ActAddSupplierTest {

	@Test
	public void addSupplier() throws Exception {
		ShopLogin.login();
		Activity act = Robolectric.buildActivity(ActAddSupplier.class).setup().get();
		type(act, R.id.saa_et_name, "Green Farm");
		type(act, R.id.saa_et_no, "1234567890");
		act.findViewById(R.id.saa_rb_maker).performClick();
		((CheckBox) act.findViewById(R.id.sda_cb_vegetable)).setChecked(true);
		((CheckBox) act.findViewById(R.id.sda_cb_fruit)).setChecked(true);
		type(act, R.id.saa_et_brand, "GF");
		type(act, R.id.saa_et_addr, "1 Farm Road");
		type(act, R.id.saa_et_liaison, "Bob");
		type(act, R.id.saa_et_tel, "13900000002");
		// The same-tel choice copies the phone number into the account field, which the next line
		// checks.
		act.findViewById(R.id.saa_rb_same_tel).performClick();
		assertEquals("13900000002", ((EditText) act.findViewById(R.id.saa_et_account)).getText().toString());

		// an ID number of neither 15 nor 18 characters is refused before anything is sent
		act.findViewById(R.id.saa_bt_save).performClick();
		// With 10 characters the ID check fails: a dialog shows, and no org named Green Farm
		// reaches the server.
		assertTrue(ShopLogin.dialog() != null);
		TestEnv.waitFor("idle", () -> true);
		assertEquals(0, orgs().size());
		ShopLogin.dialog().dismiss();

		type(act, R.id.saa_et_no, "123456789012345678");
		act.findViewById(R.id.saa_bt_save).performClick();
		// orgs throws checked exceptions, which the wait's lambda cannot throw, so they are
		// wrapped.
		TestEnv.waitFor("supplier saved", () -> {
			try {
				return orgs().size() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The org's name holds the liaison, Bob, while its orgName holds the typed supplier name
		// that orgs matches.
		JSONObject org = orgs().get(0);
		assertEquals("123456789012345678", org.getString("no"));
		assertEquals("Bob", org.getString("name"));
		JSONObject shop = org.getJSONObject("shop2025");
		assertEquals(11, shop.getInt("type"));
		assertEquals("1 Farm Road", shop.getString("addr"));
		// The two checked categories are expected as cata 0x400001, and the brand typed in the
		// field shown for makers is expected as GF.
		JSONObject supplier = shop.getJSONObject("supplier");
		assertEquals(0x400001, supplier.getInt("cata"));
		assertEquals("GF", supplier.getString("brand"));
		// Success shows a dialog with the account that was copied from the phone number.
		TestEnv.waitFor("success shown", () -> ShopLogin.dialog() != null
				&& ShopLogin.dialog().findViewById(R.id.aas_tv_account) != null);
		assertEquals("13900000002", ((TextView) ShopLogin.dialog().findViewById(R.id.aas_tv_account)).getText().toString());

		// at the next login the shop's suppliers list it under its name
		TestEnv.logIn();
		// The new login makes ActSuppliers load its list from the server, where the supplier
		// appears under the org id just read.
		ListView lv = Robolectric.buildActivity(ActSuppliers.class).setup().get().findViewById(R.id.sas_lv_supplier);
		TestEnv.waitFor("suppliers loaded", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		BeanSupplier listed = (BeanSupplier) lv.getAdapter().getItem(0);
		assertEquals("Green Farm", listed.getName());
		assertEquals(org.getLong("id"), listed.getId());
		assertEquals(11, listed.getType());
	}

	/**
	 * Other org records on the server are skipped, so an empty list means no save reached the
	 * server.
	 */
	private static List<JSONObject> orgs() throws Exception {
		List<JSONObject> rs = new java.util.ArrayList<JSONObject>();
		for (JSONObject o : StubServer.collection("org")) {
			if ("Green Farm".equals(o.optString("orgName"))) {
				rs.add(o);
			}
		}
		return rs;
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	@Test
	public void makerShowsBrand() throws Exception {
		ShopLogin.login();
		Activity act = Robolectric.buildActivity(ActAddSupplier.class).setup().get();
		// The brand field is shown once maker is chosen.
		act.findViewById(R.id.saa_rb_maker).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.saa_v_brand).getVisibility());
	}
}
