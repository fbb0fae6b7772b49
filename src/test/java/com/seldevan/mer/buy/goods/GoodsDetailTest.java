/*
 * Seeds the stub server with one goods that has sized price combinations, a spice attribute and an
 * egg extra, logs in and loads the goods, then opens the in-shop buy screen. It works the detail
 * dialog's size, extra, amount and remark controls and checks the WdPrice value after each change,
 * then settles the order and reads the uploaded goods line back from the server's stored orders.
 * Prices are in hundredths, so 3400 is shown as 34.
 */
package com.seldevan.mer.buy.goods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.SharedPref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stub.server.StubServer;

/**
 * The detail dialog of the in-shop buy screen, for a goods with choices: sizes at their own
 * prices, a spice level and an egg to add.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {

	/** The shop's attributes, their values and its extra, and noodles that use them. */
	private static final String SEED = "{"
			+ "\"attr\":[{\"id\":801,\"sid\":49546860,\"name\":\"Size\",\"tag\":2},"
			+ "{\"id\":802,\"sid\":49546860,\"name\":\"Spice\",\"tag\":4}],"
			+ "\"goods.attr_value\":[{\"id\":811,\"aid\":801,\"name\":\"Small\"},{\"id\":812,\"aid\":801,\"name\":\"Large\"},"
			+ "{\"id\":821,\"aid\":802,\"name\":\"Mild\"},{\"id\":822,\"aid\":802,\"name\":\"Hot\"}],"
			+ "\"extra\":[{\"id\":831,\"sid\":49546860,\"name\":\"Egg\",\"unit\":\"pc\",\"price\":200,\"status\":0}],"
			+ "\"goods.cata\":[{\"id\":841,\"fk\":49546860,\"name\":\"Noodles\"}],"
			+ "\"goods\":[{\"id\":851,\"cid\":841,\"name\":\"Beef noodles\",\"price\":1200,\"status\":0,\"mark\":7,\"tag\":22,"
			+ "\"aps\":[{\"id\":861,\"avids\":\"811\",\"price\":1200,\"def\":true},{\"id\":862,\"avids\":\"812\",\"price\":1500}],"
			+ "\"a1s\":[{\"id\":802,\"tag\":0,\"num\":1,\"avs\":[{\"id\":821,\"checked\":true},{\"id\":822}]}],"
			+ "\"eids\":[831]}]}";

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void choicesAndExtrasPickedInTheDetailDialogArePriced() throws Exception {
		TestEnv.startServer(SEED);
		TestEnv.logIn();
		// initData loads the goods in the background; the wait holds the test until a category has
		// arrived.
		LogicGoods.getIns().initData(RuntimeEnvironment.getApplication(), null);
		TestEnv.waitFor("goods loaded", () -> !LogicGoods.getIns().getCatas().isEmpty());
		// With this action declared unbindable, a bindService call for it fails under Robolectric,
		// so the screen runs without that service bound.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
		SharedPref.getIns().saveModeBuy(4);
		Activity act = Robolectric.buildActivity(ActBuy.class).setup().get();
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_keyboard);

		// The goods' mark typed with the detail key opens its dialog at the default choices.
		((EditText) act.findViewById(R.id.fg_et_sn)).setText("7");
		TestEnv.press(kv, 4009);
		AlertDialog d = TestEnv.dialog();
		ListView lvAttr = (ListView) d.findViewById(R.id.dgbi_lv_a0);
		// Two rows: Size, whose values the price combinations use, and Spice from a1s.
		assertEquals(2, lvAttr.getAdapter().getCount());
		View size = lvAttr.getAdapter().getView(0, null, lvAttr);
		assertEquals("Size", ((TextView) size.findViewById(R.id.igba_tv_attr)).getText().toString());
		GridView gvSize = (GridView) size.findViewById(R.id.igba_gv_value);
		CompoundButton small = (CompoundButton) gvSize.getAdapter().getView(0, null, gvSize);
		CompoundButton large = (CompoundButton) gvSize.getAdapter().getView(1, null, gvSize);
		assertEquals("Small", small.getText().toString());
		// Small is checked because its combination 861 carries def true.
		assertEquals(true, small.isChecked());
		assertEquals("Large", large.getText().toString());
		View spice = lvAttr.getAdapter().getView(1, null, lvAttr);
		assertEquals("Spice", ((TextView) spice.findViewById(R.id.igba_tv_attr)).getText().toString());
		ListView lvExtra = (ListView) d.findViewById(R.id.dgbi_lv_extra);
		assertEquals(1, lvExtra.getAdapter().getCount());
		View egg = lvExtra.getAdapter().getView(0, null, lvExtra);
		assertEquals("Egg", ((TextView) egg.findViewById(R.id.igbe_tv_name)).getText().toString());
		WdPrice wp = (WdPrice) d.findViewById(R.id.dgbi_wp);
		// The price starts at the default combination's 1200.
		assertEquals(1200, wp.getPrice());

		// The large size is its own combination at 15.00, and one egg adds 2.00.
		large.performClick();
		// Large selects combination 862, whose own price 1500 replaces the base rather than adding
		// to it.
		assertEquals(1500, wp.getPrice());
		egg.findViewById(R.id.igbe_wa).findViewById(R.id.va_tv_add).performClick();
		// One egg at 200 on top of 1500 gives 1700.
		assertEquals(1700, wp.getPrice());
		// Two pieces, with a remark.
		d.findViewById(R.id.dgbi_wa).findViewById(R.id.va_tv_add).performClick();
		((EditText) d.findViewById(R.id.dgbi_et_remark)).setText("No onion");
		// Confirm adds two pieces at 1700, 3400 in all, which the total shows as 34.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("34", ((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString());

		// The detail key with no mark opens the cart's selected comp again, with its remark.
		TestEnv.press(kv, 4009);
		// The remark typed before the confirm comes back in the reopened dialog, so it was kept on
		// the comp.
		assertEquals("No onion", ((EditText) TestEnv.dialog().findViewById(R.id.dgbi_et_remark)).getText().toString());
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Settled by a scanned pay code, the order is uploaded at that price, with its remark.
		TestEnv.press(kv, 4000);
		// Only key-down events are sent, straight to the activity, which takes them as the scanned
		// code ending in ENTER.
		for (int code : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_ENTER }) {
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
		// The upload finishes off the main thread, so the test waits for the first stored oso
		// record.
		TestEnv.waitFor("order uploaded", () -> !ShopLogin.stored("oso").isEmpty());
		JSONObject goods = ShopLogin.stored("oso").get(0).getJSONArray("goodses").getJSONObject(0);
		// The line keeps the unit price 1700 with amount 2, not the 3400 line total.
		assertEquals(1700, goods.getInt("price"));
		assertEquals(2, goods.getInt("amount"));
		assertEquals("No onion", goods.getString("remark"));
	}
}
