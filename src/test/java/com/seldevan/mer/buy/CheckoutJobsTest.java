package com.seldevan.mer.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.app.Application;
import android.content.ComponentName;

import android.app.Dialog;

import com.seldevan.mer.canteen.ActCanteen;
import com.seldevan.mer.buy.cashier.ActCashier;
import com.seldevan.mer.buy.stall.ActBuyBill;
import java.net.URLEncoder;
import com.seldevan.mer.buy.desk.LogicDesk;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.buy.goods.BeanOrderOnline;
import com.vellerix.mer.app.SharedPref;
import android.content.DialogInterface;
import android.widget.ListView;
import com.seldevan.mer.canteen.SecondScreen;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.seldevan.mer.filling.ActFillingGoods;
import com.vellerix.mer.service.ServiceNotice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import com.seldevan.mer.filling.ActFillingPos;
import com.seldevan.mer.kitchen.ActKitchen;
import com.vellerix.mer.activity.ActTerm;
import com.vellerix.mer.device.ActWifi;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.ActPrinterInfo;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.service.ServiceWifi;
import stub.printer.StubPrinter;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.widget.WgInput;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/**
 * The checkout screens as login opens them for the shop's type and first page: the stall
 * counter and its bill, the desks, the cashier, the filling station's point of sale and the
 * kitchen; each job typed on its keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void stallAmountsTypedOnTheKeyboardAddUpAndSettle() throws Exception {
		Activity act = open(loginAs("mode=1", 3), ActBuy.class);
		final GridView gv = (GridView) act.findViewById(R.id.fbs_gv_stall);
		TestEnv.waitFor("stalls", () -> gv.getAdapter() != null && gv.getAdapter().getCount() == 1);

		KeyboardView kv = (KeyboardView) act.findViewById(R.id.fbs_keyboardview);
		TestEnv.pick(gv, 0);
		type(kv, "12");
		TestEnv.press(kv, 4013);
		TestEnv.pick(gv, 0);
		type(kv, "3.5");
		assertEquals("15.5", ((TextView) act.findViewById(R.id.fbs_tv_total)).getText().toString());
		TestEnv.press(kv, 4000);
		// No printer is set up on this device: the counter offers to set one up.
		assertNotNull(TestEnv.dialog());
		// Declined, the orders are kept unprinted and the field is emptied for the next customer.
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) act.findViewById(R.id.fbs_et_money)).getText().toString());
	}

	@Test
	public void stallKeyPressedBeforeTheStallsCameAsksForAStall() throws Exception {
		ShopBean.getIns().loginOut();
		Intent toBuy = loginAs("mode=1", 3);
		// The server is gone before the stalls were asked for: none come.
		StubServer.stop();
		Activity act = open(toBuy, ActBuy.class);
		TestEnv.press((KeyboardView) act.findViewById(R.id.fbs_keyboardview), 4000);
		assertEquals(act.getString(R.string.abuy_fs_t_stall_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stallOrdersOpenFromTheSettings() throws Exception {
		Activity buy = open(loginAs("mode=1", 3), ActBuy.class);
		buy.findViewById(R.id.ab_tv_setting).performClick();
		Activity setting = open(shadowOf(buy).getNextStartedActivity(), ActBuySetting.class);
		setting.findViewById(R.id.bs_bt_order).performClick();
		ActOrder order = (ActOrder) open(shadowOf(setting).getNextStartedActivityForResult().intent, ActOrder.class);
		assertTrue(order.getSupportFragmentManager().findFragmentById(R.id.ab_main) instanceof FgOrder);
	}

	/** Sells 12 at the one stall without printing, then opens the orders from the settings. */
	private static ActOrder sellAtTheStallThenOpenTheOrders(Activity buy) throws Exception {
		final GridView gv = (GridView) buy.findViewById(R.id.fbs_gv_stall);
		TestEnv.waitFor("stalls", () -> gv.getAdapter() != null && gv.getAdapter().getCount() == 1);
		KeyboardView kv = (KeyboardView) buy.findViewById(R.id.fbs_keyboardview);
		TestEnv.pick(gv, 0);
		type(kv, "12");
		TestEnv.press(kv, 4000);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		buy.findViewById(R.id.ab_tv_setting).performClick();
		Activity setting = open(shadowOf(buy).getNextStartedActivity(), ActBuySetting.class);
		setting.findViewById(R.id.bs_bt_order).performClick();
		ActOrder orders = (ActOrder) open(shadowOf(setting).getNextStartedActivityForResult().intent, ActOrder.class);
		return orders;
	}

	@Test
	public void stallOrderDeletedWhileTheOrdersGoUpIsSentNext() throws Exception {
		Activity buy = open(loginAs("mode=1", 3), ActBuy.class);
		ActOrder orders = sellAtTheStallThenOpenTheOrders(buy);
		View queryAll = orders.getSupportFragmentManager().findFragmentById(R.id.ab_main).getView().findViewById(R.id.wq_bt_query_all);

		// The order is deleted on the counter, confirmed just as the orders screen sends it up.
		ListView lv = (ListView) buy.findViewById(R.id.fbs_lv_order);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		queryAll.performClick();
		TestEnv.waitFor("order sent", () -> !ShopLogin.stored("order.order_stall").isEmpty());
		// Asked again once that answer is in, the deletion goes up too.
		TestEnv.waitFor("deletion sent", () -> {
			queryAll.performClick();
			return ShopLogin.stored("order.order_stall").stream().anyMatch(o -> o.optInt("status") == 16);
		});
	}

	@Test
	public void stallOrdersAskedForWhenTheirUploadFailsStillComeFromTheServer() throws Exception {
		Activity buy = open(loginAs("mode=1", 3), ActBuy.class);
		ActOrder orders = sellAtTheStallThenOpenTheOrders(buy);
		View fg = orders.getSupportFragmentManager().findFragmentById(R.id.ab_main).getView();

		// The pending order's upload finds no server; the server is back before that answer is read,
		// holding two orders of another till.
		int port = Integer.parseInt(System.getProperty("bbg.ip").replaceAll(".*:", ""));
		StubServer.stop();
		fg.findViewById(R.id.wq_bt_query_all).performClick();
		Thread.sleep(1000);
		StubServer.start(port);
		long now = System.currentTimeMillis();
		TestEnv.post("order/batch_add_order_stall", "sid=" + StubServer.collection("shop").get(0).getLong("id") + "&uid=1&list="
				+ URLEncoder.encode("[{\"stallId\":70001,\"total\":800,\"orderTime\":" + now + "},{\"stallId\":70001,\"total\":500,\"orderTime\":"
				+ (now + 1) + "}]", "UTF-8"));
		final ListView lv = (ListView) fg.findViewById(R.id.bab_lv);
		TestEnv.waitFor("the server's orders", () -> lv.getAdapter().getCount() == 2);
	}

	@Test
	public void fillingGoodsAddedIsSoldAtThePointOfSale() throws Exception {
		ActFillingPos pos = (ActFillingPos) open(loginAs("type=66", 0), ActFillingPos.class);
		final GridView gv = (GridView) pos.findViewById(R.id.fap_gv_goods);
		TestEnv.waitFor("goods loaded", () -> gv.getAdapter() != null);

		// The goods tab of the main screen opens the add screen.
		ActFillingGoods add = Robolectric.buildActivity(ActFillingGoods.class).setup().get();
		((WgInput) add.findViewById(R.id.fag_wi_name)).setText("Diesel");
		((RadioButton) ((RadioGroup) add.findViewById(R.id.fag_rg_unit)).getChildAt(0)).setChecked(true);
		((EditText) add.findViewById(R.id.fag_et_price)).setText("7.5");
		add.findViewById(R.id.fag_bt_save).performClick();
		TestEnv.waitFor("goods added", () -> gv.getAdapter().getCount() == 1);
		assertEquals("Diesel", TestEnv.stored("filling.goods").get(0).getString("name"));

		TestEnv.pick(gv, 0);
		KeyboardView kv = (KeyboardView) pos.findViewById(R.id.fap_keyboardview);
		type(kv, "20");
		TestEnv.press(kv, 4000);
		TestEnv.waitFor("order added", () -> !ShopLogin.stored("filling.order").isEmpty());
		JSONObject order = ShopLogin.stored("filling.order").get(0);
		assertEquals(20000, order.getInt("num"));
		assertEquals(TestEnv.stored("filling.goods").get(0).getLong("id"), order.getLong("gid"));
	}

	@Test
	public void canteenShowsTheCustomerScreenAndSettlesPickedGoods() throws Exception {
		// Whoever used this process before logs out, so the goods are fetched for this shop.
		ShopBean.getIns().loginOut();
		withSecondDisplay();
		Activity act = open(loginAs("mode=0&tagLoc=8", 3, () -> {
			TestEnv.post("goods/add_cata", "name=Noodles&fk=" + StubServer.collection("shop").get(0).getLong("id"));
			TestEnv.post("goods/add_goods", "name=Beef noodles&price=1200&status=0&cid=" + StubServer.collection("goods.cata").get(0).getLong("id"));
			return null;
		}), ActCanteen.class);
		SecondScreen second = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SecondScreen && d.isShowing()) {
				second = (SecondScreen) d;
			}
		}
		assertTrue(second.getDisplay().getDisplayId() != 0);

		final GridView gv = (GridView) act.findViewById(R.id.cg_gv_goods);
		TestEnv.waitFor("goods shown", () -> gv.getAdapter().getCount() == 1);
		View cell = gv.getAdapter().getView(0, null, gv);
		cell.findViewById(R.id.big_v_abbr).performClick();
		cell.findViewById(R.id.big_v_abbr).performClick();
		TestEnv.press((KeyboardView) act.findViewById(R.id.c_keyboard), 4000);
		// With pay codes on (tagLoc 8) the settled order goes up to the server to be paid.
		TestEnv.waitFor("order uploaded", () -> !ShopLogin.stored("loc.os").isEmpty());
		assertEquals(2400, ShopLogin.stored("loc.os").get(0).getInt("total"));
	}

	@Test
	public void deskOpenedTakesGoodsAndSettles() throws Exception {
		ShopBean.getIns().loginOut();
		loginAs("mode=0", 0, () -> {
			long sid = StubServer.collection("shop").get(0).getLong("id");
			TestEnv.post("goods/add_cata", "name=Noodles&fk=" + sid);
			TestEnv.post("goods/add_goods", "name=Beef noodles&price=1200&status=0&cid=" + StubServer.collection("goods.cata").get(0).getLong("id"));
			TestEnv.post("desk/add_desk", "name=Window 1&num=4&sid=" + sid);
			return null;
		});
		// The goods tab of the main screen loads the goods; the buy settings' goods refresh brings the desks with them.
		LogicGoods.getIns().initData(RuntimeEnvironment.getApplication(), null);
		Robolectric.buildActivity(ActBuySetting.class).setup().get().findViewById(R.id.bs_v_update).performClick();
		TestEnv.waitFor("desk loaded", () -> LogicDesk.getIns(RuntimeEnvironment.getApplication()).getDesks().size() == 1);
		// No opener starts the buy screen for a shop that is no store: started here in desk mode.
		SharedPref.getIns().saveModeBuy(1);
		Activity act = Robolectric.buildActivity(ActBuy.class).setup().get();

		GridView desks = (GridView) act.findViewById(R.id.bdfd_gv);
		TestEnv.pick(desks, 0);
		act.findViewById(R.id.bdfd_tv_open).performClick();
		act.findViewById(R.id.dwn3).performClick();
		act.findViewById(R.id.dwn_confirm).performClick();
		TestEnv.waitFor("desk opened", () -> act.findViewById(R.id.dfg_lv_cart) != null
				&& ((ListView) act.findViewById(R.id.dfg_lv_cart)).getAdapter() != null);
		long orderId = ShopLogin.stored("desk.order").get(0).getLong("id");

		TestEnv.pick((GridView) act.findViewById(R.id.bdfg_gv), 0);
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.dfg_keyboardview).findViewById(R.id.bwk_keyboard);
		TestEnv.press(kv, 4019);
		TestEnv.waitFor("goods committed", () -> !ShopLogin.stored("desk.desk_goods").isEmpty());
		assertEquals(orderId, ShopLogin.stored("desk.desk_goods").get(0).getLong("oid"));
		assertEquals(1200, ShopLogin.stored("desk.order").get(0).getLong("totalUnpaid"));

		TestEnv.press(kv, 4016);
		act.findViewById(R.id.dfg_wds).findViewById(R.id.dws_tv_settle).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("desk settled", () -> ShopLogin.stored("desk.order").get(0).has("totalPaid"));
		JSONObject order = ShopLogin.stored("desk.order").get(0);
		assertEquals(ShopLogin.stored("desk").get(0).getLong("id"), order.getLong("did"));
		assertEquals(3, order.getInt("num"));
		assertEquals(12.0, order.getDouble("totalPaid"), 0.001);
	}

	@Test
	public void inshopCartIsPaidByScannedCodeAndUploaded() throws Exception {
		Activity act = openBuyMode(4);
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_keyboard);
		// The goods' mark typed with the in-shop key puts it in the cart; a tap adds one more.
		((EditText) act.findViewById(R.id.fg_et_sn)).setText("7");
		TestEnv.press(kv, 4001);
		TestEnv.pick((GridView) act.findViewById(R.id.fg_gv_goods), 0);
		assertEquals("24", ((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString());
		long before = System.currentTimeMillis();
		SharedPref.getIns().getSnShop(); // today's count begins in this test's preferences
		TestEnv.press(kv, 4000);
		// Settling waits for the customer's pay code, which the scanner types ending with enter.
		for (int code : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_ENTER }) {
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
		TestEnv.waitFor("order uploaded", () -> !ShopLogin.stored("oso").isEmpty());
		JSONObject order = ShopLogin.stored("oso").get(0);
		assertEquals("28", order.getString("authCode"));
		assertEquals(2400, order.getInt("total"));
		assertEquals(66, order.getInt("type"));
		assertTrue(order.getLong("orderTime") >= before && order.getLong("orderTime") <= System.currentTimeMillis());
		// Its serial number is stored, so that the next start goes on from it.
		assertEquals(order.getInt("sn"), SharedPref.getIns().getSnShop());
		JSONObject goods = order.getJSONArray("goodses").getJSONObject(0);
		assertEquals(ShopLogin.stored("goods").get(0).getLong("id"), goods.getLong("id"));
		assertEquals(2, goods.getInt("amount"));
		// The paid cart is emptied, and its goods are no longer marked.
		TestEnv.waitFor("cart emptied", () -> "0".equals(((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString()));
		GridView gv = (GridView) act.findViewById(R.id.fg_gv_goods);
		assertTrue(gv.getAdapter().getView(0, null, gv).findViewById(R.id.ibg_tv_amount).getVisibility() != View.VISIBLE);
	}

	@Test
	public void onlineCartWithAddressIsSavedAndListed() throws Exception {
		Activity act = openBuyMode(8);
		GridView gv = (GridView) act.findViewById(R.id.fg_gv_goods);
		TestEnv.pick(gv, 0);
		TestEnv.pick(gv, 0);
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_keyboard);
		TestEnv.press(kv, 4010);
		((EditText) act.findViewById(R.id.bwa_et_tel)).setText("13900001111");
		((EditText) act.findViewById(R.id.bwa_et_name)).setText("Li");
		((EditText) act.findViewById(R.id.bwa_et_addr)).setText("1 Long Road");
		TestEnv.press(kv, 4000);
		assertEquals("0", ((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString());

		// The order list key opens the orders; the online tab lists the day's saved orders.
		TestEnv.press(kv, 4012);
		ActOrder orders = Robolectric.buildActivity(ActOrder.class, shadowOf(act).getNextStartedActivity()).setup().get();
		orders.findViewById(R.id.ab_tv_online).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) orders.getSupportFragmentManager().findFragmentById(R.id.ab_main).getView().findViewById(R.id.bab_lv);
		assertEquals(1, lv.getAdapter().getCount());
		BeanOrderOnline order = (BeanOrderOnline) lv.getAdapter().getItem(0);
		assertEquals(2400, order.getTotal());
		assertEquals("13900001111", order.getTel());

		// Asking the server for all of them first uploads the saved order.
		orders.getSupportFragmentManager().findFragmentById(R.id.ab_main).getView().findViewById(R.id.wq_bt_query_all).performClick();
		TestEnv.waitFor("order uploaded", () -> !ShopLogin.stored("loc.os").isEmpty());
		JSONObject up = ShopLogin.stored("loc.os").get(0);
		assertEquals(2400, up.getInt("total"));
		assertEquals("Li", up.getString("name"));
		assertEquals("1 Long Road", up.getString("addr"));
		assertEquals(2, up.getJSONArray("goodses").getJSONObject(0).getInt("amount"));
		assertEquals(ShopLogin.stored("goods").get(0).getLong("id"), up.getJSONArray("goodses").getJSONObject(0).getLong("id"));
		TestEnv.waitFor("server's orders shown", () -> lv.getAdapter().getCount() == 1
				&& ((BeanOrderOnline) lv.getAdapter().getItem(0)).getId() == ShopLogin.stored("loc.os").get(0).optLong("id"));
	}

	@Test
	public void goodsTakenOutOfTheCartAndPickedAgainCountsRight() throws Exception {
		Activity act = openBuyMode(8);
		GridView gv = (GridView) act.findViewById(R.id.fg_gv_goods);
		ListView cart = (ListView) act.findViewById(R.id.fg_lv_cart);
		TestEnv.pick(gv, 0);
		TestEnv.pick(gv, 0);
		assertEquals("2", ((TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.ibg_tv_amount)).getText().toString());
		// One less keeps the goods in the cart; none takes it out.
		View sub = cart.getAdapter().getView(0, null, cart).findViewById(R.id.igbc_wa).findViewById(R.id.va_tv_sub);
		sub.performClick();
		assertEquals(1, cart.getAdapter().getCount());
		sub.performClick();
		assertEquals(0, cart.getAdapter().getCount());
		assertEquals("0", ((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString());
		// No row is selected now: the detail key with no mark opens nothing.
		TestEnv.press((KeyboardView) act.findViewById(R.id.fg_keyboardview).findViewById(R.id.bwk_keyboard), 4009);
		assertNull(TestEnv.dialog());

		TestEnv.pick(gv, 0);
		assertEquals(1, cart.getAdapter().getCount());
		assertEquals("12", ((TextView) act.findViewById(R.id.fg_tv_total)).getText().toString());
		assertEquals("1", ((TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.ibg_tv_amount)).getText().toString());
		// The goods are the app's own: the cart is left empty for the next screen.
		cart.getAdapter().getView(0, null, cart).findViewById(R.id.igbc_wa).findViewById(R.id.va_tv_sub).performClick();
	}

	@Test
	public void cashierAmountIsSettledAndMarkedPaid() throws Exception {
		Activity act = open(loginAs("mode=1", 8, () -> {
			// An order taken earlier today. The day's list, when it comes, takes the place of the
			// one shown: the new order is taken once it is there.
			TestEnv.post("qrcode/addPayOfflineOrder", "total=800&fk=" + StubServer.collection("shop").get(0).getLong("id"));
			return null;
		}), ActCashier.class);
		ListView orders = (ListView) act.findViewById(R.id.bca_lv_order);
		TestEnv.waitFor("day's orders listed", () -> orders.getAdapter().getCount() == 1);
		KeyboardView kv = (KeyboardView) act.findViewById(R.id.bca_keyboardview);
		type(kv, "12.5");
		TestEnv.press(kv, 4000);
		TestEnv.waitFor("pay code shown", () -> TestEnv.dialog() != null && TestEnv.dialog().findViewById(R.id.bcdq_btv_pay_finish) != null);
		TestEnv.dialog().findViewById(R.id.bcdq_btv_pay_finish).performClick();
		// No customer scanned the code: the cashier confirms the payment by hand.
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("order paid", () -> ShopLogin.stored("qrcode.offline_order").get(1).optInt("payStatus") == 8);
		assertEquals(1250, ShopLogin.stored("qrcode.offline_order").get(1).getInt("total"));
		assertEquals(2, orders.getAdapter().getCount());
	}

	@Test
	public void billSumsTheDaysStallOrdersPerStall() throws Exception {
		loginAs("mode=1", 0, () -> {
			long now = System.currentTimeMillis();
			// Another till of the shop has uploaded its stall orders.
			TestEnv.post("order/batch_add_order_stall", "sid=" + StubServer.collection("shop").get(0).getLong("id") + "&list="
					+ URLEncoder.encode("[{\"stallId\":70001,\"total\":800,\"orderTime\":" + now + "},{\"stallId\":70001,\"total\":1200,\"orderTime\":"
					+ now + "},{\"stallId\":70002,\"total\":500,\"orderTime\":" + now + "}]", "UTF-8"));
			return null;
		});
		// The settings' bill button opens it.
		ActBuyBill act = Robolectric.buildActivity(ActBuyBill.class).setup().get();
		final ListView lv = (ListView) act.findViewById(R.id.bab_lv);
		act.findViewById(R.id.wq_bt_query_all).performClick();
		TestEnv.waitFor("bill shown", () -> lv.getAdapter().getCount() == 2);
		assertEquals("3", ((TextView) act.findViewById(R.id.bab_tv_amount)).getText().toString());
		assertTrue(((TextView) act.findViewById(R.id.bab_wm)).getText().toString().contains("25"));
	}

	/**
	 * The canteen's kitchen printer is off when the printer settings are saved: the order sold
	 * then gets no kitchen slip, until the settings are saved again with the printer back on.
	 */
	@Test
	public void canteenSlipMissedByAnUnconnectedPrinterIsPrintedOnceItIsSetAgain() throws Exception {
		File out = File.createTempFile("canteen", ".bin");
		StubPrinter printer = StubPrinter.start(0, out);
		int port = printer.getPort();
		try {
			ShopBean.getIns().loginOut();
			withSecondDisplay();
			Activity act = open(loginAs("mode=0", 3, () -> {
				TestEnv.post("goods/add_cata", "name=Noodles&fk=" + StubServer.collection("shop").get(0).getLong("id"));
				TestEnv.post("goods/add_goods", "name=Beef noodles&price=1200&status=0&cid=" + StubServer.collection("goods.cata").get(0).getLong("id"));
				return null;
			}), ActCanteen.class);
			// By its name: the app keeps one connection per address, whatever its port.
			kitchenPrinter(Robolectric.buildActivity(ActPrinter.class).setup().get(), "localhost", port);
			// The save has the canteen connect its kitchen printer again, on the printer's own thread; a
			// connect queued behind it ends after it, so the printer goes off only once that one is made.
			CountDownLatch connected = new CountDownLatch(1);
			PrintUtil.getInstance(act).getPrinterNew(act, PrintCont.BIT_DISPATCH).conn(new CallbackConn() {
				@Override
				public void suc() {
					connected.countDown();
				}

				@Override
				public void fail() {
				}
			});
			assertTrue(connected.await(10, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
			// The printer goes off, and the settings are saved again: it cannot be connected.
			printer.stop();
			Robolectric.buildActivity(ActPrinter.class).setup().get().findViewById(R.id.pa_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
			TestEnv.waitFor("connection error", () -> TestEnv.dialog() != null);
			TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

			// A bowl sold meanwhile gets no slip.
			final GridView gv = (GridView) act.findViewById(R.id.cg_gv_goods);
			TestEnv.waitFor("goods shown", () -> gv.getAdapter().getCount() == 1);
			gv.getAdapter().getView(0, null, gv).findViewById(R.id.big_v_abbr).performClick();
			TestEnv.press((KeyboardView) act.findViewById(R.id.c_keyboard), 4000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, out.length());

			// Back on, the printer is connected by the printer screen, whose settings are saved.
			printer = StubPrinter.start(port, out);
			Activity printers = Robolectric.buildActivity(ActPrinter.class).setup().get();
			TestEnv.waitFor("printer connected", () -> "KitchenConnected".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			printers.findViewById(R.id.pa_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
			TestEnv.waitFor("slip printed", () -> out.length() > 0);
			String slip = new String(Files.readAllBytes(out.toPath()), "GB18030");
			assertTrue(slip, slip.contains("Beef noodles"));
		} finally {
			printer.stop();
			// the printer the app keeps for the process goes, so that the kitchen slot is free again
			PrintUtil.getInstance(RuntimeEnvironment.getApplication()).del("localhost");
		}
	}

	@Test
	public void kitchenQueuesTerminalOrdersAndPrintsTheSlip() throws Exception {
		File out = File.createTempFile("kitchen", ".bin");
		StubPrinter printer = StubPrinter.start(0, out);
		try {
			Activity act = open(loginAs("type=1", 5), ActKitchen.class);
			// The printer button: the kitchen slot gets the network printer.
			act.findViewById(R.id.ad_bt_printer).performClick();
			kitchenPrinter(Robolectric.buildActivity(ActPrinter.class, shadowOf(act).getNextStartedActivity()).setup().get(), "127.0.0.1", printer.getPort());

			// The device button opens the terminals; Wi-Fi lets the buyer terminals connect.
			act.findViewById(R.id.ad_bt_device).performClick();
			ActTerm term = Robolectric.buildActivity(ActTerm.class, shadowOf(act).getNextStartedActivity()).setup().get();
			term.findViewById(R.id.abt_rb_wifi).performClick();
			Intent service = shadowOf(term).getNextStartedService();
			while (!ServiceWifi.class.getName().equals(service.getComponent().getClassName())) {
				service = shadowOf(term).getNextStartedService();
			}
			Robolectric.buildService(ServiceWifi.class, service).create().startCommand(0, 1);
			TestEnv.waitFor("terminal server", () -> sent(ServiceWifi.ACTION_SERVER_STARTED));
			try (Socket terminal = new Socket("127.0.0.1", 54322)) {
				terminal.setSoTimeout(10000);
				// A buyer terminal sends two orders, each after the kitchen has taken the one before.
				order(terminal, 1001, "{\"id\":851,\"name\":\"Beef noodles\",\"abbr\":\"B\",\"numPre\":5,\"comps\":[{\"amount\":2,\"normal\":\"Large\"}]}");
				order(terminal, 1002, "{\"id\":852,\"name\":\"Fried rice\",\"abbr\":\"F\",\"numPre\":5,\"comps\":[{\"amount\":1}]}");
			}
			TextView goods = (TextView) act.findViewById(R.id.ad_tv_goods);
			TextView name = (TextView) act.findViewById(R.id.ad_tv_name);
			TextView amount = (TextView) act.findViewById(R.id.ad_tv_goods_amount);
			TestEnv.waitFor("both orders queued", () -> ((AdapterView<?>) act.findViewById(R.id.ad_lv_goods)).getAdapter().getCount() == 2);
			assertEquals("Beef noodles", name.getText().toString());
			assertEquals("B", goods.getText().toString());
			assertEquals("2", amount.getText().toString());

			// The remote's keys: next, then back to the first.
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			assertEquals("Fried rice", name.getText().toString());
			assertEquals("1", amount.getText().toString());
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
			assertEquals("Beef noodles", name.getText().toString());

			// Printed, the slip goes to the kitchen printer and the next goods comes up.
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
			TestEnv.waitFor("next goods", () -> "Fried rice".equals(name.getText().toString()));
			String slip = new String(Files.readAllBytes(out.toPath()), "GB18030");
			assertTrue(slip, slip.contains("Beef noodles") && slip.contains("Large"));
		} finally {
			printer.stop();
		}
	}

	/**
	 * On the printer screen, the kitchen slot gets a network printer (the address screen's answer
	 * handed back: it tries the fixed printer ports, and this one listens on its own); then saved.
	 */
	private static void kitchenPrinter(Activity printers, String ip, int port) throws Exception {
		printers.findViewById(R.id.pa_wpc_kitchen).findViewById(R.id.pw_cb_cont).performClick();
		Intent toInfo = shadowOf(printers).getNextStartedActivityForResult().intent;
		Activity info = Robolectric.buildActivity(ActPrinterInfo.class, toInfo).setup().get();
		info.findViewById(R.id.pai_v_wifi).performClick();
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(ActWifi.INTNET_IP, ip).putExtra(ActWifi.RESULT_PORT, port));
		((EditText) info.findViewById(R.id.pp_et_name)).setText("Kitchen");
		info.findViewById(R.id.pp_rb_h40).performClick();
		info.findViewById(R.id.app_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("printer saved", info::isFinishing);
		shadowOf(printers).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		printers.findViewById(R.id.pa_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
	}

	/** A buyer terminal's add-order frame: the opcode, the terminal's mark, then the order; it waits for the kitchen's answer. */
	private static void order(Socket terminal, long time, String goods) throws Exception {
		terminal.getOutputStream().write(("2a{\"sn\":\"" + time % 100 + "\",\"time\":" + time + ",\"goods\":[" + goods + "]}").getBytes("UTF-8"));
		byte[] answer = new byte[16];
		int n = terminal.getInputStream().read(answer);
		assertEquals("12" + time, new String(answer, 0, n, "UTF-8"));
	}

	private static boolean sent(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- the user's hands

	/** A customer display is plugged in, and the notice service answers the canteen's bind. */
	private static void withSecondDisplay() {
		ShadowDisplayManager.addDisplay("w480dp-h320dp");
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, ServiceNotice.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ServiceNotice.class),
				Robolectric.buildService(ServiceNotice.class).create().get().onBind(bind));
	}

	/**
	 * Logs a shop that is no store in with one goods, and starts the buy screen in the saved buy
	 * mode (4 in-shop, 8 online): no screen of the app opens it in those modes.
	 */
	private static Activity openBuyMode(int modeBuy) throws Exception {
		TestEnv.loginWithGoods();
		SharedPref.getIns().saveModeBuy(modeBuy);
		return Robolectric.buildActivity(ActBuy.class).setup().get();
	}

	/** Sets the shop's fields and the owner's first page, logs in, and gives the screen login opens. */
	private static Intent loginAs(String shopFields, int firstPage) throws Exception {
		return loginAs(shopFields, firstPage, () -> null);
	}

	/** As above, with what the shop already holds on the server put there first. */
	private static Intent loginAs(String shopFields, int firstPage, Callable<?> serverHolds) throws Exception {
		TestEnv.startServer();
		serverHolds.call();
		long sid = StubServer.collection("shop").get(0).getLong("id");
		long wid = StubServer.collection("account").get(0).getLong("wid");
		TestEnv.post("shop/setShop", "id=" + sid + "&" + shopFields);
		TestEnv.post("user/setFirstPage", "id=" + wid + "&firstPage=" + firstPage);
		LoginActivity login = TestEnv.logIn();
		final Intent[] next = new Intent[1];
		TestEnv.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	private static Activity open(Intent intent, Class<? extends Activity> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Not drawn: the stall cells and the kitchen's goods view resize themselves on every
		// layout pass, which asks for the next pass, so the host's looper would never fall idle.
		return Robolectric.buildActivity(expected, intent).create().start().postCreate(null).resume().get();
	}


	private static void type(KeyboardView kv, String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			TestEnv.press(kv, c);
		}
	}
}
