/*
 * Runs the buy screen and its settings and order screens against a stub server after a test login,
 * with the buy mode written to SharedPref before each screen is built, and drives them by clicks,
 * list picks and keyboard key codes. Server-side results are read back from stored collections,
 * and TestEnv.waitFor is used where work finishes off the main thread. The stub server is stopped
 * after every test so each starts from its own seed.
 */
package com.seldevan.mer.buy.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.ActBuySetting;
import com.seldevan.mer.buy.ActOrder;
import com.seldevan.mer.buy.goods.FragmentOnline;
import com.seldevan.mer.buy.goods.FragmentShop;
import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import stub.server.StubServer;

/** The buy screen's modes of a shop that is no store, and a desk's committed lines. */
@RunWith(RobolectricTestRunner.class)
public class DeskTest {

	/**
	 * Runs after each test, failed ones included, so a server left running never carries over into
	 * the next.
	 */
	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void committedLineTakenOutIsDeletedOnTheNextCommit() throws Exception {
		TestEnv.loginWithGoods();
		// Another till has added a desk: the buy settings' goods refresh brings it with the goods.
		TestEnv.post("desk/add_desk", "name=Window 1&num=4&sid=" + ShopBean.getIns().getId());
		Robolectric.buildActivity(ActBuySetting.class).setup().get().findViewById(R.id.bs_v_update).performClick();
		// Holds the test until LogicDesk has exactly the desk just added; the buy screen below is
		// built only after that.
		TestEnv.waitFor("desk loaded", () -> LogicDesk.getIns(RuntimeEnvironment.getApplication()).getDesks().size() == 1);
		// Mode 1 is the one whose buy screen shows the desk grid that the next lines pick from.
		SharedPref.getIns().saveModeBuy(1);
		Activity act = Robolectric.buildActivity(ActBuy.class).setup().get();
		TestEnv.pick((GridView) act.findViewById(R.id.bdfd_gv), 0);
		act.findViewById(R.id.bdfd_tv_open).performClick();
		act.findViewById(R.id.dwn_confirm).performClick();
		// The cart list only exists once the desk is open, so the null check comes before the cast
		// and the adapter lookup.
		TestEnv.waitFor("desk opened", () -> act.findViewById(R.id.dfg_lv_cart) != null
				&& ((ListView) act.findViewById(R.id.dfg_lv_cart)).getAdapter() != null);
		ListView cart = (ListView) act.findViewById(R.id.dfg_lv_cart);
		TestEnv.pick((GridView) act.findViewById(R.id.bdfg_gv), 0);
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.dfg_keyboardview).findViewById(R.id.bwk_keyboard);
		// Key 4019 is the commit used twice in this test; the wait below on the commit success
		// toast shows the first one went through.
		TestEnv.press(kv, 4019);
		TestEnv.waitFor("line committed", () -> ShadowToast.showedToast(act.getString(R.string.commit_suc)));

		// The line's minus takes its only one out; the next commit deletes it on the server.
		cart.getAdapter().getView(0, null, cart).findViewById(R.id.va_tv_sub).performClick();
		// Runs the main looper's queued work so the emptied cart is laid out before its child
		// count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cart.getChildCount());
		TestEnv.press(kv, 4019);
		TestEnv.waitFor("line deleted", () -> ShopLogin.stored("desk.desk_goods").isEmpty());
		// The order's unpaid total falls back to 0 once its only line is gone.
		assertEquals(0, TestEnv.stored("desk.order").get(0).getInt("totalUnpaid"));
	}

	@Test
	public void deskScreenTurnedStillOpensADesk() throws Exception {
		TestEnv.loginWithGoods();
		TestEnv.post("desk/add_desk", "name=Window 1&num=4&sid=" + ShopBean.getIns().getId());
		Robolectric.buildActivity(ActBuySetting.class).setup().get().findViewById(R.id.bs_v_update).performClick();
		TestEnv.waitFor("desk loaded", () -> LogicDesk.getIns(RuntimeEnvironment.getApplication()).getDesks().size() == 1);
		SharedPref.getIns().saveModeBuy(1);
		// The device is turned: the screen is built again from what it saved.
		Activity act = Robolectric.buildActivity(ActBuy.class).setup().recreate().get();
		TestEnv.pick((GridView) act.findViewById(R.id.bdfd_gv), 0);
		act.findViewById(R.id.bdfd_tv_open).performClick();
		act.findViewById(R.id.dwn_confirm).performClick();
		TestEnv.waitFor("desk opened", () -> act.findViewById(R.id.dfg_lv_cart) != null
				&& ((ListView) act.findViewById(R.id.dfg_lv_cart)).getAdapter() != null);
		// A count of one, not zero or two, shows the rebuilt screen still opens the desk and does
		// so only once.
		assertEquals(1, TestEnv.stored("desk.order").size());
	}

	@Test
	public void ordersOpenOnTheSavedStallMode() throws Exception {
		TestEnv.loginWithGoods();
		SharedPref.getIns().saveModeBuy(2);
		ActOrder act = Robolectric.buildActivity(ActOrder.class).setup().get();
		// Only the stall tab is shown, and it is the one open.
		TextView stall = (TextView) act.findViewById(R.id.ab_tv_stall);
		assertEquals(View.VISIBLE, stall.getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.ab_tv_inshop).getVisibility());
		// The open tab is the one whose text takes the app_style colour.
		assertEquals(act.getResources().getColor(R.color.app_style), stall.getCurrentTextColor());
	}

	@Test
	public void ordersTurnedStillListTheOrders() throws Exception {
		TestEnv.loginWithGoods();
		SharedPref.getIns().saveModeBuy(4);
		// The device is turned: the screen is built again from what it saved.
		ActOrder act = Robolectric.buildActivity(ActOrder.class).setup().recreate().get();
		// A single fragment after recreate shows the restored screen did not add a second one
		// beside the saved one.
		assertEquals(1, act.getSupportFragmentManager().getFragments().size());
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.ab_main).getView().findViewById(R.id.bab_lv).isShown());
	}

	@Test
	public void columnCountTooLongForANumberLeavesTheCountAsItWas() throws Exception {
		TestEnv.loginWithGoods();
		int before = SharedPref.getIns().getColumnNumGoods();
		ActBuySetting setting = Robolectric.buildActivity(ActBuySetting.class).setup().get();
		setting.findViewById(R.id.bs_v_column_num).performClick();
		AlertDialog dialog = TestEnv.dialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("12345678901");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, SharedPref.getIns().getColumnNumGoods());
	}

	@Test
	public void modePickedFromTheDialogAndSwitchedOnTheKeyboard() throws Exception {
		TestEnv.loginWithGoods();
		// Mode 0 counts as no saved mode, so building the screen brings up the mode dialog read
		// just below.
		SharedPref.getIns().saveModeBuy(0);
		FragmentActivity act = Robolectric.buildActivity(ActBuy.class).setup().get();
		// With no saved mode the screen asks for one: desk, in-shop and online.
		AlertDialog dialog = TestEnv.dialog();
		ListView modes = dialog.getListView();
		assertEquals(3, modes.getAdapter().getCount());
		// Clicking the radio button of the second entry picks in-shop.
		modes.getAdapter().getView(1, null, modes).findViewById(R.id.uim_rb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.ab_main) instanceof FragmentShop);
		// The choice is kept for the next start, its tab is marked and the settings are the in-shop ones.
		assertEquals(4, SharedPref.getIns().getModeBuy());
		TextView tab = (TextView) act.findViewById(R.id.ab_tv_inshop);
		assertEquals(act.getResources().getColor(R.color.app_style), tab.getCurrentTextColor());
		act.findViewById(R.id.ab_tv_setting).performClick();
		// The settings screen is started for a result, and its type extra says which mode's
		// settings to show: 2 here for in-shop.
		assertEquals(2, shadowOf(act).getNextStartedActivityForResult().intent.getIntExtra(ActBuySetting.INTENT_TYPE, 0));

		ListView keyboardModes = (ListView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_lv_mode);
		// Entry 2 of the keyboard's mode list is online, which saves mode 8 and asks the settings
		// for type 4.
		TestEnv.pick(keyboardModes, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.ab_main) instanceof FragmentOnline);
		assertEquals(8, SharedPref.getIns().getModeBuy());
		act.findViewById(R.id.ab_tv_setting).performClick();
		assertEquals(4, shadowOf(act).getNextStartedActivityForResult().intent.getIntExtra(ActBuySetting.INTENT_TYPE, 0));
		// Back to in-shop, which was shown before.
		keyboardModes = (ListView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_lv_mode);
		TestEnv.pick(keyboardModes, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = act.getSupportFragmentManager().findFragmentById(R.id.ab_main);
		// isAdded checks that the in-shop fragment shown again is attached to the activity, not
		// only found by its container id.
		assertTrue(shown instanceof FragmentShop && shown.isAdded());
		// The desk's own keyboard switches on too.
		TestEnv.pick((ListView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_lv_mode), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The desk keyboard's list sits under dfo_keyboard rather than fg_keyboardview, and its
		// entry 2 switches to online just as the in-shop keyboard's does.
		TestEnv.pick((ListView) act.findViewById(R.id.dfo_keyboard).findViewById(R.id.bwk_lv_mode), 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.ab_main) instanceof FragmentOnline);
	}
}
