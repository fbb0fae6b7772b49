package com.seldevan.mer.buy.goods;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.buy.ActBuy;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;



import stub.server.StubServer;

/**
 * The buy screen's in-shop and online carts: the goods' marks in the grid and a comp's minus. Each
 * test leaves its screen, which empties the process-wide cart.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void leavingTheBuyScreenDropsTheCartAndItsMarks() throws Exception {
		TestEnv.loginWithGoods();
		ActivityController<ActBuy> online = open(8);
		GridView gv = (GridView) online.get().findViewById(R.id.fg_gv_goods);
		TestEnv.pick(gv, 0);
		TestEnv.pick(gv, 0);
		online.pause().stop().destroy();

		// Back in the in-shop mode the goods are neither marked nor counted in its cart.
		ActivityController<ActBuy> inshop = open(4);
		Activity act = inshop.get();
		gv = (GridView) act.findViewById(R.id.fg_gv_goods);
		assertEquals("", badge(gv));
		TestEnv.pick(gv, 0);
		assertEquals(1, cartCount(act));
		assertEquals("12", total(act));
		assertEquals("1", badge(gv));
		inshop.pause().stop().destroy();
	}

	@Test
	public void inshopMinusOnACompTakesItOffTheTotals() throws Exception {
		TestEnv.loginWithGoods();
		ActivityController<ActBuy> c = open(4);
		Activity act = c.get();
		GridView gv = (GridView) act.findViewById(R.id.fg_gv_goods);
		// The goods' mark typed with the taken key puts it in the cart as taken; typed with the detail
		// key and confirmed, it adds an in-shop comp.
		((EditText) act.findViewById(R.id.fg_et_sn)).setText("7");
		press(act, 4008);
		((EditText) act.findViewById(R.id.fg_et_sn)).setText("7");
		press(act, 4009);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView cart = (ListView) act.findViewById(R.id.fg_lv_cart);
		TestEnv.waitFor("cart laid out", () -> cart.getChildCount() == 1);
		assertEquals("24", total(act));
		// The cart row shows both of the goods' comps, each with its own amount.
		ListView comps = (ListView) cart.getChildAt(0).findViewById(R.id.igbc_lv);
		assertEquals(2, comps.getChildCount());
		assertEquals(act.getString(R.string.taken), TestEnv.text(comps.getChildAt(0), R.id.igbci_name));
		assertEquals(act.getString(R.string.inshop), TestEnv.text(comps.getChildAt(1), R.id.igbci_name));
		compSub(cart).performClick();
		assertEquals("12", total(act));
		assertEquals("1", badge(gv));
		compSub(cart).performClick();
		assertEquals("0", total(act));
		assertEquals(0, cartCount(act));
		assertEquals("", badge(gv));
		c.pause().stop().destroy();
	}

	// ---------------------------------------------------------------- the user's hands

	private static String badge(GridView gv) {
		TextView tv = (TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.ibg_tv_amount);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** The minus of the first comp of the cart's first goods. */
	private static View compSub(ListView cart) {
		ListView comps = (ListView) cart.getAdapter().getView(0, null, cart).findViewById(R.id.igbc_lv);
		return comps.getAdapter().getView(0, null, comps).findViewById(R.id.igbci_wa).findViewById(R.id.va_tv_sub);
	}

	private static String total(Activity act) {
		return ((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString();
	}

	private static int cartCount(Activity act) {
		return ((ListView) act.findViewById(R.id.fg_lv_cart)).getAdapter().getCount();
	}

	/** No screen opens the buy screen in the in-shop (4) or online (8) mode: started directly. */
	private static ActivityController<ActBuy> open(int modeBuy) {
		SharedPref.getIns().saveModeBuy(modeBuy);
		return Robolectric.buildActivity(ActBuy.class).setup();
	}

	private static void press(Activity act, int code) throws Exception {
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_keyboard);
		TestEnv.press(kv, code);
	}
}
