package com.seldevan.mer.buy.goods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.ActBuySetting;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;



import stub.server.StubServer;

/**
 * The buy screen's in-shop and online carts: the goods' marks in the grid, a comp's minus, the
 * detail of a cart's goods, the grid after a goods refresh, combining, and the search. Each test
 * leaves its screen, which empties the process-wide cart.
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

	@Test
	public void amountsChangedInTheCartsDetailReachTheTotal() throws Exception {
		TestEnv.loginWithGoods();
		ActivityController<ActBuy> c = open(4);
		Activity act = c.get();
		TestEnv.pick((GridView) act.findViewById(R.id.fg_gv_goods), 0);
		// The detail key with no mark opens the cart's goods: a plus, then cancel, keeps two pieces.
		press(act, 4009);
		TestEnv.dialog().findViewById(R.id.dgbi_wa).findViewById(R.id.va_tv_add).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("24", total(act));
		// Opened again, two minuses and confirm leave none.
		press(act, 4009);
		View sub = TestEnv.dialog().findViewById(R.id.dgbi_wa).findViewById(R.id.va_tv_sub);
		sub.performClick();
		sub.performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", total(act));
		c.pause().stop().destroy();
	}

	@Test
	public void goodsRefreshedFromTheSettingsShowOnceOnTheOpenBuyScreen() throws Exception {
		TestEnv.loginWithGoods();
		ActivityController<ActBuy> c = open(4);
		Activity act = c.get();
		long before = DBAccount.getIns().getTimeRefreshGoods();
		Robolectric.buildActivity(ActBuySetting.class).setup().get().findViewById(R.id.bs_v_update).performClick();
		TestEnv.waitFor("goods refreshed", () -> DBAccount.getIns().getTimeRefreshGoods() > before);
		assertEquals(1, ((GridView) act.findViewById(R.id.fg_gv_goods)).getAdapter().getCount());
		assertEquals(1, ((LinearLayout) act.findViewById(R.id.fg_ll_cata)).getChildCount());
		c.pause().stop().destroy();
	}

	@Test
	public void aSecondCombineAsksForNewPicks() throws Exception {
		TestEnv.loginWithGoods();
		long cid = TestEnv.stored("goods.cata").get(0).getLong("id");
		TestEnv.post("goods/add_goods", "name=Pork noodles&price=1300&status=0&mark=8&cid=" + cid);
		TestEnv.post("goods/add_goods", "name=Egg noodles&price=900&status=0&mark=9&cid=" + cid);
		long before = DBAccount.getIns().getTimeRefreshGoods();
		Robolectric.buildActivity(ActBuySetting.class).setup().get().findViewById(R.id.bs_v_update).performClick();
		TestEnv.waitFor("goods refreshed", () -> DBAccount.getIns().getTimeRefreshGoods() > before);
		ActivityController<ActBuy> c = open(4);
		Activity act = c.get();
		GridView gv = (GridView) act.findViewById(R.id.fg_gv_goods);
		for (int i = 0; i < 3; i++) {
			TestEnv.pick(gv, i);
		}
		// The names of the last two rows pick them, and the combine makes them one set meal.
		ListView cart = (ListView) act.findViewById(R.id.fg_lv_cart);
		cart.getAdapter().getView(1, null, cart).findViewById(R.id.igbc_tv_name).performClick();
		cart.getAdapter().getView(2, null, cart).findViewById(R.id.igbc_tv_name).performClick();
		act.findViewById(R.id.fg_bt_combine).performClick();
		assertEquals(2, cartCount(act));
		// Nothing is picked any more, so another combine only asks for picks.
		act.findViewById(R.id.fg_bt_combine).performClick();
		assertEquals(2, cartCount(act));
		assertEquals(act.getString(R.string.abuy_t_combine_num_lack), ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
	}

	@Test
	public void searchKeepsItsMatchesOnABackspaceAndOpensInTheOnlineModeToo() throws Exception {
		TestEnv.loginWithGoods();
		ActivityController<ActBuy> c = open(4);
		Activity act = c.get();
		// A long press on the mark field opens the search; a backspace leaves "Bee", which still
		// matches.
		act.findViewById(R.id.fg_et_sn).performLongClick();
		EditText et = (EditText) TestEnv.dialog().findViewById(R.id.dbgn_et_name);
		et.setText("Beef");
		et.setSelection(4);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals("Bee", et.getText().toString());
		assertEquals(1, ((ListView) TestEnv.dialog().findViewById(R.id.dbgn_lv)).getAdapter().getCount());
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Switched to the online mode from the keyboard's mode list, the search opens there as well.
		press(act, 3999);
		TestEnv.pick((ListView) act.findViewById(R.id.bwk_lv_mode), 2);
		shadowOf(Looper.getMainLooper()).idle();
		act.findViewById(R.id.fg_et_sn).performLongClick();
		assertEquals(act.getString(R.string.confirm), TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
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
