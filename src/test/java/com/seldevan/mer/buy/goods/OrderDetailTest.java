/*
 * Starts screens directly under Robolectric: the in-shop order detail, whose urge action is
 * followed through its dialogs to the terminal screen, and FgGoods in a bare FragmentActivity, fed
 * with stub-server categories and goods and wired to a plain list as its cart. Each test brings up
 * its own stub server and login, and the server is stopped after each.
 */
package com.seldevan.mer.buy.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.mer.buy.FgGoods;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActTerm;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/**
 * The buy part's screens that no screen opens, started directly: the in-shop order detail
 * screen and the goods fragment (FgGoods), hosted as a FragmentActivity would host it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void urgeWithNoKitchenTerminalOffersToConnectOne() throws Exception {
		TestEnv.login();
		ActBuyOrderDetailShop act = Robolectric.buildActivity(ActBuyOrderDetailShop.class).setup().get();
		// Confirming the urge leads, with no terminal connected, to the second dialog checked
		// below.
		act.findViewById(R.id.oad_tv_dispatch_urg).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog unconn = TestEnv.dialog();
		assertEquals(act.getString(R.string.bod_d_unconn), ((TextView) unconn.findViewById(android.R.id.message)).getText().toString());
		unconn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(ActTerm.class.getName(), it.getComponent().getClassName());
		// The default of true means the assertion passes only if the extra was set to false.
		assertFalse(it.getBooleanExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, true));
	}

	@Test
	public void goodsFragmentShowsACategorysGoodsAndHandsATappedOneToTheCart() throws Exception {
		// Logging out first makes the later logIn a fresh one against this test's server.
		ShopBean.getIns().loginOut();
		TestEnv.startServer();
		long sid = StubServer.collection("shop").get(0).getLong("id");
		TestEnv.post("goods/add_cata", "name=Noodles&fk=" + sid);
		TestEnv.post("goods/add_cata", "name=Drinks&fk=" + sid);
		// Indices 0 and 1 follow the order the categories were added in.
		long noodles = StubServer.collection("goods.cata").get(0).getLong("id");
		long drinks = StubServer.collection("goods.cata").get(1).getLong("id");
		TestEnv.post("goods/add_goods", "name=Beef noodles&price=1200&status=0&cid=" + noodles);
		TestEnv.post("goods/add_goods", "name=Tea&price=300&status=0&cid=" + drinks);
		TestEnv.post("goods/add_goods", "name=Juice&price=500&status=0&cid=" + drinks);
		LoginActivity login = TestEnv.logIn();
		// Login counts as done once LoginActivity starts the next screen.
		TestEnv.waitFor("login", () -> shadowOf(login).getNextStartedActivity() != null);
		LogicGoods.getIns().initData(RuntimeEnvironment.getApplication(), null);
		TestEnv.waitFor("goods loaded", () -> !LogicGoods.getIns().getCatas().isEmpty());

		// The list is the fragment's cart: the method reference cart::add receives each goods it
		// hands over.
		final List<BeanGoods> cart = new ArrayList<>();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow runs the transaction at once, so the fragment's views can be looked up on the
		// next line.
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new FgGoods(cart::add)).commitNow();

		GridView gv = (GridView) host.findViewById(R.id.bfg_gv);
		LinearLayout tabs = (LinearLayout) host.findViewById(R.id.bfg_ll_cata);
		assertEquals(2, tabs.getChildCount());
		// The first tab is selected at start, and Noodles holds one goods.
		assertEquals(1, gv.getAdapter().getCount());
		// The second category's tab shows its goods; a tap on one hands it to the cart.
		tabs.getChildAt(1).findViewById(R.id.bic_tv_name).performClick();
		assertEquals(2, gv.getAdapter().getCount());
		// Position 1 in Drinks is Juice, the second goods added there.
		gv.performItemClick(gv.getAdapter().getView(1, null, gv), 1, 1);
		assertEquals(1, cart.size());
		assertEquals("Juice", cart.get(0).getName());
	}
}
