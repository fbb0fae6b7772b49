/*
 * Adds a promotion, a notice and a stored-value card rule through the add dialog of each screen.
 * Each test checks the refusals, shown as toasts or by the dialog staying open, the converted
 * values the stub server stores, and the rows the screen lists. type sets the text of an EditText
 * found by id under a given view.
 */
package com.seldevan.mer.shop;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.seldevan.mer.shop.act.ActShopAct;
import com.seldevan.mer.shop.card.ActShopCard;
import com.seldevan.mer.shop.notice.ActNotice;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** The shop's promotions, notices and stored-value cards, each added from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopPromoJobsTest {

	@Before
	public void login() throws Exception {
		ShopLogin.login();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	@Test
	public void addPromotion() throws Exception {
		ActShopAct act = Robolectric.buildActivity(ActShopAct.class).setup().get();
		ListView lv = act.findViewById(R.id.id_shop_act_now);
		act.findViewById(com.seldevan.common.R.id.wtb_iv_right).performClick();
		AlertDialog d = dialog();
		// money off: its own inputs replace the discount inputs
		((RadioButton) d.findViewById(R.id.da_rb_sub)).setChecked(true);
		// Choosing money off hides the discount inputs and shows its own inputs.
		assertEquals(View.GONE, d.findViewById(R.id.dsa_v_discount).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.dsa_v_sub).getVisibility());
		type(d.getWindow().getDecorView(), R.id.dsa_et_sub_point, "50");
		type(d.getWindow().getDecorView(), R.id.dsa_et_sub_num, "5");
		// no scene picked: the dialog stays
		click(d, OK);
		// With no scene picked, OK sends nothing to the server.
		assertEquals(0, ShopLogin.stored("act").size());
		((RadioButton) d.findViewById(R.id.da_rb_all)).setChecked(true);
		// With the all-customers scene picked, the same OK now saves.
		click(d, OK);
		TestEnv.waitFor("promotion listed", () -> lv.getAdapter().getCount() == 1);

		JSONObject saved = ShopLogin.stored("act").get(0);
		// The promotion is stored as type 1 with premise 0; its 50 and 5 become point 5000 and num
		// 500, each amount times 100.
		assertEquals(1, saved.getInt("type"));
		assertEquals(0, saved.getInt("premise"));
		assertEquals(5000, saved.getJSONObject("tip").getInt("point"));
		assertEquals(500, saved.getJSONObject("tip").getInt("num"));

		// a second promotion for the same scene is refused
		act.findViewById(com.seldevan.common.R.id.wtb_iv_right).performClick();
		d = dialog();
		((RadioButton) d.findViewById(R.id.da_rb_all)).setChecked(true);
		// Picking the all-customers scene again is refused as soon as it is checked, before OK is
		// pressed.
		assertEquals(act.getString(R.string.sa_t_one_act), ShadowToast.getTextOfLatestToast());
		// a discount for new customers: its text reads in words
		((RadioButton) d.findViewById(R.id.da_rb_new)).setChecked(true);
		((RadioButton) d.findViewById(R.id.da_rb_discount)).setChecked(true);
		type(d.getWindow().getDecorView(), R.id.dsa_et_discout_point, "50");
		type(d.getWindow().getDecorView(), R.id.dsa_et_discout_num, "9");
		click(d, OK);
		TestEnv.waitFor("discount listed", () -> lv.getAdapter().getCount() == 2);
		// Row 1, the discount, reads its threshold of 50 and the 9 typed as 9/10 of the price.
		assertEquals("Over \u00a550 pay 9/10 of the price", ((android.widget.TextView) lv.getAdapter().getView(1, null, lv)
				.findViewById(R.id.isa_tv_content)).getText().toString());
	}

	@Test
	public void addNotice() throws Exception {
		ActNotice act = Robolectric.buildActivity(ActNotice.class).setup().get();
		act.findViewById(com.seldevan.common.R.id.wtb_iv_right).performClick();
		AlertDialog d = dialog();
		click(d, OK);
		// OK with no content gives the asn_cont_null toast.
		assertEquals(act.getString(R.string.asn_cont_null), ShadowToast.getTextOfLatestToast());
		type(d.getWindow().getDecorView(), R.id.dn_et_cont, "Closed on Monday");
		click(d, OK);
		ListView lv = act.findViewById(R.id.asn_lv);
		TestEnv.waitFor("notice listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		List<JSONObject> saved = ShopLogin.stored("mer.notice");
		// The notice text is stored under name.
		assertEquals("Closed on Monday", saved.get(0).getString("name"));
		assertEquals("Added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addCardRule() throws Exception {
		ActShopCard act = Robolectric.buildActivity(ActShopCard.class).setup().get();
		ListView lv = act.findViewById(R.id.vcr_lv);
		TestEnv.waitFor("card rules", () -> lv.getVisibility() == View.VISIBLE);
		// On an empty rule list, position 0 is the add footer.
		lv.performItemClick(null, 0, 0); // the footer "add a card"
		AlertDialog d = dialog();
		type(d.getWindow().getDecorView(), R.id.dcr_et_par, "100");
		type(d.getWindow().getDecorView(), R.id.dcr_et_total, "120");
		click(d, OK);
		// A total of 120, above the par of 100, is refused with scard_t_total_large.
		assertEquals(act.getString(R.string.scard_t_total_large), ShadowToast.getTextOfLatestToast());
		type(d.getWindow().getDecorView(), R.id.dcr_et_total, "90");
		((RadioButton) d.findViewById(R.id.dcr_rb_custom)).setChecked(true);
		type(d.getWindow().getDecorView(), R.id.dcr_et_valid, "30");
		click(d, OK);
		// A count of 2 is the new rule plus the footer.
		TestEnv.waitFor("card listed", () -> lv.getAdapter().getCount() == 2);
		JSONObject saved = ShopLogin.stored("card_rule").get(0);
		// A par of 100 and a total of 90 are stored as 10000 and 9000; the custom validity keeps
		// 30 days as dayValid.
		assertEquals(10000, saved.getInt("par"));
		assertEquals(9000, saved.getInt("total"));
		assertEquals(30, saved.getInt("dayValid"));
		// No dialog is left open after the save.
		assertNull(dialog());
	}
}
