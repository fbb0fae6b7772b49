package com.seldevan.water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.goods.putin.ActGoodsPutIn;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.seldevan.water.goods.ActGoodsWater;
import com.seldevan.water.goods.ActShopGoodsWater;
import com.vellerix.mer.widget.WgInput;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import net.duohuo.dhroid.view.PullToRefreshListView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A water shop (type 4): its goods tab, the tickets of water goods, and its orders tab. */
@RunWith(RobolectricTestRunner.class)
public class WaterJobsTest {

	/** The seeded shop becomes one of the given type, its owner logs in; returns the main screen. */
	public static ActMain loginAs(int type) throws Exception {
		return loginAs(type, true);
	}

	/** As {@link #loginAs(int)}, on the running stand-in when fresh is false. */
	public static ActMain loginAs(int type, boolean fresh) throws Exception {
		if (fresh) {
			TestEnv.startServer();
		}
		TestEnv.post("shop/setShop", "id=" + TestEnv.stored("shop").get(0).getLong("id") + "&type=" + type);
		LoginActivity login = TestEnv.logIn();
		Intent next;
		do {
			next = shadowOf(login).getNextStartedActivity();
		} while (!ActMain.class.getName().equals(next.getComponent().getClassName()));
		return Robolectric.buildActivity(ActMain.class, next).setup().get();
	}

	private static AlertDialog typeTicket(String num, String price, String gift) {
		AlertDialog d = TestEnv.dialog();
		((EditText) d.findViewById(R.id.wgdt_et_num)).setText(num);
		((EditText) d.findViewById(R.id.wgdt_et_price)).setText(price);
		((EditText) d.findViewById(R.id.wgdt_et_gift)).setText(gift);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return d;
	}

	/** The put-in screen the tab opened: a new batch, then its add button opens the goods screen. */
	private static Intent throughPutin(ActMain main, int target, Class<?> screen) throws Exception {
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(target, it.getIntExtra(ActGoodsPutIn.INTENT_NAME_TARGET, 0));
		ActGoodsPutIn putin = Robolectric.buildActivity(ActGoodsPutIn.class, it).setup().get();
		putin.findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView lvPutin = (ListView) putin.findViewById(R.id.gap_lv);
		TestEnv.waitFor("put-in batch", () -> lvPutin.getAdapter().getCount() > 1);
		lvPutin.getAdapter().getView(0, null, lvPutin).findViewById(R.id.gpi_tv_add).performClick();
		Intent it2 = shadowOf(putin).getNextStartedActivity();
		assertEquals(screen.getName(), it2.getComponent().getClassName());
		return it2;
	}

	/** Adds water goods from the goods tab, with a ticket typed in first when asked; they come back listed. */
	private static ActMain addWaterGoods(boolean ticket) throws Exception {
		ActMain main = loginAs(4);
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("water goods tab", () -> main.findViewById(R.id.wfgw_lv) != null
				&& ((ListView) main.findViewById(R.id.wfgw_lv)).getAdapter() != null);
		ListView lv = (ListView) main.findViewById(R.id.wfgw_lv);
		int before = lv.getAdapter().getCount(); // the app keeps what an earlier test's login loaded
		main.findViewById(R.id.wfgw_tv_add_goods).performClick();
		ActGoodsWater act = Robolectric.buildActivity(ActGoodsWater.class, throughPutin(main, 1, ActGoodsWater.class)).setup().get();
		// each field shows its label
		int[] fields = { R.id.ga_wi_name, R.id.ga_wi_abs, R.id.ga_wi_label, R.id.ga_wi_mark, R.id.ga_wi_abbr };
		String[] labels = { "Name", "Description", "Label", "Mark", "Abbreviation" };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(labels[i], ((TextView) act.findViewById(fields[i]).findViewById(R.id.gwi_tv)).getText().toString());
		}

		((WgInput) act.findViewById(R.id.ga_wi_name)).setText("Spring water");
		((EditText) act.findViewById(R.id.gvp_et_price)).setText("9");
		((EditText) act.findViewById(R.id.gip_et_buy_num)).setText("20");
		((EditText) act.findViewById(R.id.gip_et_buy_price)).setText("5");
		if (ticket) {
			act.findViewById(R.id.wgaw_tv_add_ticket).performClick();
			typeTicket("10", "80", "");
			assertEquals(1, ((ListView) act.findViewById(R.id.wgaw_lv_ticket)).getAdapter().getCount());
		}
		act.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods listed", () -> lv.getAdapter().getCount() == before + 1);
		assertEquals("¥9/bucket", TestEnv.text(lv.getAdapter().getView(before, null, lv), R.id.gi_tv_price));
		JSONObject g = TestEnv.stored("water.goods").get(0);
		assertEquals("Spring water", g.getString("name"));
		assertEquals(900, g.getInt("price"));
		return main;
	}

	/** A ticket typed in while adding goods goes to the server with them, and is held as the goods' ticket. */
	@Test
	public void addGoodsWithTicket() throws Exception {
		addWaterGoods(true);
		JSONObject t = TestEnv.stored("water.ticket").get(0);
		assertEquals(TestEnv.stored("water.goods").get(0).getLong("id"), t.getLong("gid"));
		assertEquals(8000, t.getInt("price"));
		assertEquals(10, t.getInt("num"));
	}

	/** Opens the listed water goods and adds a ticket, then changes it and saves the goods; the server holds each. */
	@Test
	public void addAndSetTicket() throws Exception {
		ActMain main = addWaterGoods(false);
		ListView lv = (ListView) main.findViewById(R.id.wfgw_lv);
		shadowOf(lv).performItemClick(0);
		ActGoodsWater act = Robolectric.buildActivity(ActGoodsWater.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lvTicket = (ListView) act.findViewById(R.id.wgaw_lv_ticket);

		act.findViewById(R.id.wgaw_tv_add_ticket).performClick();
		AlertDialog d = typeTicket("10", "", "");
		assertEquals(true, d.isShowing()); // no price: refused, the dialog stays
		typeTicket("10", "80", "1 bucket");
		TestEnv.waitFor("ticket listed", () -> lvTicket.getAdapter().getCount() == 1);
		JSONObject t = TestEnv.stored("water.ticket").get(0);
		assertEquals(TestEnv.stored("water.goods").get(0).getLong("id"), t.getLong("gid"));
		assertEquals(8000, t.getInt("price"));
		assertEquals("1 bucket", t.getString("gift"));
		ViewGroup row = (ViewGroup) lvTicket.getAdapter().getView(0, null, lvTicket);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			sb.append(((TextView) row.getChildAt(i)).getText()).append(' ');
		}
		assertEquals("10 tickets ¥80 gift 1 bucket Modify ", sb.toString());

		lvTicket.getAdapter().getView(0, null, lvTicket).findViewById(R.id.wit_tv_set).performClick();
		typeTicket("12", "90", "");
		TestEnv.waitFor("ticket set", () -> {
			try {
				return TestEnv.stored("water.ticket").get(0).getInt("num") == 12;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(9000, TestEnv.stored("water.ticket").get(0).getInt("price"));

		act.findViewById(R.id.wgaw_tv_add_ticket).performClick(); // a second ticket: both rows show in the scrolling screen
		typeTicket("20", "150", "");
		TestEnv.waitFor("two tickets listed", () -> lvTicket.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lvTicket.getChildCount());

		act.findViewById(R.id.ga_bt_save).performClick(); // the goods saved again, their ticket's id back
		TestEnv.waitFor("goods saved", () -> TestEnv.dialog() != null && act.getString(R.string.goods_detail_dt_modify)
				.equals(TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
	}

	/**
	 * The put-in screen lists the batches the server sends newest first. Named to run
	 * first in JUnit's order, while the app's put-in list is still empty and gets fetched.
	 */
	@Test
	public void putinListNewestFirst() throws Exception {
		long day = 86400000L, noon = 1709294400000L; // 2024-03-01 12:00 UTC
		TestEnv.startServer("{putin:[{id:9,fk:49546860,time:" + (noon + 2 * day) + "},{id:8,fk:49546860,time:"
				+ (noon + day) + "},{id:5,fk:49546860,time:" + noon + "}]}");
		ShopBean.getIns().loginOut();
		ActMain main = loginAs(4, false);
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("water goods tab", () -> main.findViewById(R.id.wfgw_tv_add_goods) != null);
		main.findViewById(R.id.wfgw_tv_add_goods).performClick();
		ActGoodsPutIn putin = Robolectric.buildActivity(ActGoodsPutIn.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) putin.findViewById(R.id.gap_lv);
		TestEnv.waitFor("batches listed", () -> lv.getAdapter().getCount() == 4);
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			days.append(TestEnv.text(lv.getAdapter().getView(i, null, lv), R.id.gpi_tv_time), 0, 10).append(' ');
		}
		assertEquals("2024-03-03 2024-03-02 2024-03-01 ", days.toString());
		// The list outlives the test; emptied again, as the later tests find it.
		LogicPutin.getIns().delAll(new String[] { Long.toString(ShopBean.getIns().getIdloc()) });
	}

	/** A new single-goods order, as its message brings it, reads its goods, count and unit on the orders tab. */
	@Test
	public void newOrderRow() throws Exception {
		TestEnv.startServer("{msg:[{id:7002,type:1,fk:49546860,cont:'{\\'id\\':8002,\\'sn\\':13,\\'gname\\':\\'Spring water\\',"
				+ "\\'num\\':2,\\'group\\':\\'B\\',\\'addr\\':\\'3 Hill Road\\'}'}]}");
		ShopBean.getIns().loginOut(); // the new orders are fetched afresh at the next login
		ActMain main = loginAs(4, false);
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		ListView lv = ((PullToRefreshListView) vp.getAdapter().instantiateItem(vp, 0)).getRefreshableView();
		TestEnv.waitFor("new orders", () -> lv.getAdapter().getCount() > 2);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Spring water 2 bucket", TestEnv.text(row, R.id.iol_tv_remark));
		assertEquals("B-3 Hill Road", TestEnv.text(row, R.id.id_order_item_tv_order_addr));
	}

	/** Logged out and in as another water shop: the orders tab lists that shop's orders, not the last shop's. */
	@Test
	public void ordersOfShopLoggedInNext() throws Exception {
		long other = 49546861;
		TestEnv.startServer("{shop:[{id:" + other + ",name:'Hill Water',type:4,status:1}],'water.order':["
				+ "{id:8101,sid:49546860,status:17,sn:21,name:Ann,gname:'Spring water',num:1},"
				+ "{id:8102,sid:" + other + ",status:17,sn:22,name:Bob,gname:'Spring water',num:2}]}");
		ShopBean.getIns().loginOut();
		ActMain main = loginAs(4, false);
		TestEnv.waitFor("first shop's orders", () -> "Ann".equals(firstOrderName(main, 1)));
		ShopBean.getIns().loginOut();
		TestEnv.post("user/setAccount", "uid=30001&sid=" + other);
		ActMain again = loginAs(4, false);
		TestEnv.waitFor("other shop's orders", () -> "Bob".equals(firstOrderName(again, 1)));
	}

	/** The customer's name on the first order of an orders page of the main screen (null while none). */
	private static String firstOrderName(ActMain main, int page) {
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		ListView lv = ((PullToRefreshListView) vp.getAdapter().instantiateItem(vp, page)).getRefreshableView();
		return lv.getAdapter() == null || lv.getAdapter().getCount() == 0 ? null
				: TestEnv.text(lv.getAdapter().getView(0, null, lv), R.id.id_order_item_tv_client_name);
	}

	/** The supermarket tab: a category typed in, then goods added to it. */
	@Test
	public void addShopCategoryAndGoods() throws Exception {
		ActMain main = supermarketTab();
		main.findViewById(R.id.gm_tv_add_cata).performClick();
		((EditText) TestEnv.dialog().findViewById(R.id.det)).setText("Snacks");
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("category listed", () -> lvCata.getAdapter() != null && lvCata.getAdapter().getCount() == 1);
		assertEquals("Snacks", TestEnv.stored("water.goods_cata").get(0).getString("name"));

		main.findViewById(R.id.gm_tv_put_in).performClick();
		ActShopGoodsWater act = Robolectric.buildActivity(ActShopGoodsWater.class,
				throughPutin(main, 2, ActShopGoodsWater.class)).setup().get();
		((WgInput) act.findViewById(R.id.ga_wi_name)).setText("Crisps");
		((EditText) act.findViewById(R.id.gvp_et_price)).setText("3");
		((EditText) act.findViewById(R.id.gip_et_buy_num)).setText("24");
		((EditText) act.findViewById(R.id.gip_et_buy_price)).setText("1.5");
		act.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods stored", () -> {
			try {
				return TestEnv.stored("water.goods").size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject g = TestEnv.stored("water.goods").get(0);
		assertEquals("Crisps", g.getString("name"));
		assertEquals(TestEnv.stored("water.goods_cata").get(0).getLong("id"), g.getLong("cid"));
		assertEquals(24, g.getJSONObject("putin").getInt("numBuy"));
	}

	/** The goods tab sets the shop's deposit; an empty one is refused, naming the field, and the dialog stays. */
	@Test
	public void setDeposit() throws Exception {
		ActMain main = loginAs(4);
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("water goods tab", () -> main.findViewById(R.id.wfgw_tv_set) != null);
		main.findViewById(R.id.wfgw_tv_set).performClick();
		AlertDialog d = TestEnv.dialog();
		assertEquals(main.getString(R.string.modify) + " " + main.getString(R.string.water_deposit), shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.det)).setText("");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Deposit cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.det)).setText("30");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView tv = (TextView) main.findViewById(R.id.wfgw_tv_deposit);
		TestEnv.waitFor("deposit shown", () -> "¥30".equals(tv.getText().toString()));
		assertEquals(3000, TestEnv.stored("water.deposit").get(0).getInt("deposit"));
	}

	/** A supermarket goods' unit typed over and then typed back: the stock-in unit follows it back. */
	@Test
	public void unitTypedBack() throws Exception {
		ActMain main = supermarketTab();
		main.findViewById(R.id.gm_tv_add_cata).performClick();
		AlertDialog add = TestEnv.dialog();
		((EditText) add.findViewById(R.id.det)).setText("Snacks");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("category added", () -> TestEnv.dialog() != null && TestEnv.dialog() != add); // the app keeps an earlier test's categories
		main.findViewById(R.id.gm_tv_put_in).performClick();
		ActShopGoodsWater act = Robolectric.buildActivity(ActShopGoodsWater.class,
				throughPutin(main, 2, ActShopGoodsWater.class)).setup().get();
		EditText unit = (EditText) act.findViewById(R.id.gvus_et_unit);
		String unitDef = unit.getText().toString();
		for (String typed : new String[] { "box", unitDef }) {
			unit.requestFocus();
			unit.setText(typed);
			act.findViewById(R.id.gvp_et_price).requestFocus();
			assertEquals(typed, TestEnv.text(act, R.id.gip_tv_unit));
		}
	}

	/** The main screen made again (as on turning the device) shows the water goods list once. */
	@Test
	public void recreatedGoodsTabOnce() throws Exception {
		ActMain first = loginAs(4);
		ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class, first.getIntent()).setup();
		c.get().findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("water goods tab", () -> c.get().findViewById(R.id.wfgw_lv) != null);
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(c.get().getWindow().getDecorView(), R.id.wfgw_lv));
	}

	/** The supermarket tab of a logged-in water shop's goods. */
	private static ActMain supermarketTab() throws Exception {
		ActMain main = loginAs(4);
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("water goods tab", () -> main.findViewById(R.id.wgf_tv_supermarket) != null);
		main.findViewById(R.id.wgf_tv_supermarket).performClick();
		TestEnv.waitFor("supermarket tab", () -> main.findViewById(R.id.gm_tv_add_cata) != null);
		return main;
	}

	private static int count(View v, int id) {
		int n = v.getId() == id ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += count(((ViewGroup) v).getChildAt(i), id);
			}
		}
		return n;
	}
}
