/*
 * A Robolectric test that logs a shop in, opens the staff screen, searches an account number and
 * adds that account as a worker through the dialog that opens. It checks that the dialog shows its
 * register section with the searched account filled in, and that OK with no name gives only a
 * toast. After the add, the worker list must grow by one and the stub server must hold the new
 * record. A logout and a fresh login then rebuild the screen, whose list must include the new
 * worker. Loads finish asynchronously, so each check on loaded data sits behind TestEnv.waitFor.
 */
package com.seldevan.mer.hr;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Staff: a new account is looked up, then added as a worker from the add dialog. */
@RunWith(RobolectricTestRunner.class)
public class ActHrTest {

	@Test
	public void addNewWorker() throws Exception {
		ShopLogin.login();
		ActHr act = Robolectric.buildActivity(ActHr.class).setup().get();
		ListView lv = act.findViewById(R.id.id_hr_lv_workers);
		TestEnv.waitFor("worker list", () -> lv.getAdapter() != null);
		// The count before the add is the baseline, and later waits compare against before + 1, so
		// the test holds whatever the seeded list contains.
		int before = lv.getAdapter().getCount();

		((EditText) act.findViewById(R.id.ash_et_username)).setText("13900000001");
		act.findViewById(R.id.ash_bt_search).performClick();
		TestEnv.waitFor("add dialog", () -> dialog() != null);
		AlertDialog d = dialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.hda_v_regist).getVisibility());
		assertEquals("13900000001", ((EditText) d.findViewById(R.id.hda_et_account)).getText().toString());

		// no name: refused on the spot
		click(d, OK);
		// The refused OK only raises a toast, so the same dialog d is still used to fill in the
		// fields and press OK again.
		assertEquals(act.getString(R.string.arn_t_name_null), ShadowToast.getTextOfLatestToast());

		((EditText) d.findViewById(R.id.hda_et_name)).setText("Ann");
		((EditText) d.findViewById(R.id.hda_et_tel)).setText("13900000001");
		click(d, OK);
		// The list grows only once the server answers the add, so the test waits rather than
		// asserting right after the click.
		TestEnv.waitFor("worker added", () -> lv.getAdapter().getCount() == before + 1);
		assertEquals(act.getString(R.string.hda_t_add_worker_suc), ShadowToast.getTextOfLatestToast());

		boolean stored = false;
		for (JSONObject w : ShopLogin.stored("worker")) {
			// Each stored worker is checked, and stored turns true if any one has both the name
			// and the account, so other seeded workers do not disturb the result.
			stored |= "Ann".equals(w.optString("name")) && "13900000001".equals(w.optString("account"));
		}
		assertTrue("the server holds the new worker", stored);

		// after a new login the staff list is read from the server, the new worker in it
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		// A new activity is built so that its list is loaded on creation after the new login, not
		// carried over from act.
		ActHr again = Robolectric.buildActivity(ActHr.class).setup().get();
		ListView lv2 = again.findViewById(R.id.id_hr_lv_workers);
		TestEnv.waitFor("worker list read", () -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == before + 1);
		// The row at index before is the last one, where the added worker is expected to land.
		assertEquals("Ann", ((android.widget.TextView) lv2.getAdapter().getView(before, null, lv2)
				.findViewById(R.id.iobw_tv_name)).getText().toString());
	}
}
