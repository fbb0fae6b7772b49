package com.seldevan.mer.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stub.server.StubServer;

/**
 * The teams of a shop: a team added by typing its name on the team screen (opened from Me) reaches
 * the server and is listed there and on the team tab; an empty
 * or a repeated name is refused on the spot. A room team the server holds, with its rooms and the
 * orders that arrived there, opens its rooms, its orders grouped by room, and a room's orders,
 * where a long press on an order marks it delivered or cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActShopTeamTest {

	@After
	public void tearDown() {
		StubServer.stop();
		ShopBean.getIns().setTeamList(null); // the teams an account loaded stay with the app's process
	}

	/** The first list view under v that shows something. */
	private static ListView list(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView lv = list(((ViewGroup) v).getChildAt(i));
			if (lv != null) {
				return lv;
			}
		}
		return null;
	}

	private static ListView list(Activity act) {
		return list(act.getWindow().getDecorView());
	}

	/**
	 * The seeded shop takes up teams (orderType 16); its owner logs in and the main screen opens on
	 * its team tab, once the tab has loaded the teams.
	 */
	private static ActMain teamShop() throws Exception {
		TestEnv.post("shop/setShop", "id=" + StubServer.collection("shop").get(0).getLong("id") + "&orderType=16");
		LoginActivity login = TestEnv.logIn();
		ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		TestEnv.waitFor("team tab", () -> vp.getAdapter() != null);
		return main;
	}

	/** Me's delivery-scope button opens the team screen, which lists the teams. */
	private static ActShopTeam teamScreen(ActMain main) throws Exception {
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		TestEnv.waitFor("me tab", () -> main.findViewById(R.id.id_03_scope) != null);
		main.findViewById(R.id.id_03_scope).performClick();
		ActShopTeam act = TestEnv.next(main, ActShopTeam.class);
		ListView lv = (ListView) act.findViewById(R.id.ast_lv);
		TestEnv.waitFor("teams", () -> lv.getAdapter() != null);
		return act;
	}

	/** The seeded shop's room team, a room of it and the orders customers placed there (two arrived, one further on); the team shop logged in. */
	private static ActMain startRoomTeam() throws Exception {
		String order = "{teamId:93001,staid:93002,addr:'Room 5',tel:'13900000000',goodsList:[],status:";
		TestEnv.startServer("{team:[{id:93001,fk:49546860,name:Rooms,type:" + ActShopTeam.TYPE_ROOM_ADDR + "}],"
				+ "team_addr:[{id:93002,fk:93001,name:'Room 5'}],order_team:[" + order + "21,id:93003,name:Ann}," + order
				+ "21,id:93004,name:Bob}," + order + "60,id:93005,name:Cy}]}");
		return teamShop();
	}

	/** The team's "arrived" tab, opened from its row on the main team tab, once it lists its orders by room. */
	private static ActTeam arrivedByRoom(ActMain main) throws Exception {
		row((ViewPager) main.findViewById(R.id.bat_vp), 2).findViewById(R.id.it_tv).performClick();
		Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
		ActTeam team = Robolectric.buildActivity(ActTeam.class, it).setup().get();
		TestEnv.waitFor("orders by room", () -> list(team) != null);
		return team;
	}

	@Test
	public void roomTeamShowsOrdersByRoom() throws Exception {
		ActMain main = startRoomTeam();
		ActShopTeam shopTeam = teamScreen(main);
		ListView lv = (ListView) shopTeam.findViewById(R.id.ast_lv);
		assertEquals(2, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActTeamAddr rooms = TestEnv.next(shopTeam, ActTeamAddr.class);
		assertEquals("Room 5", list(rooms).getAdapter().getItem(0).toString());
		// a room added on the server shows once the user refreshes
		TestEnv.post("add_team_addr", "fk=93001&name=Room 6");
		rooms.findViewById(R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("rooms refreshed", () -> list(rooms).getAdapter().getCount() == 3); // and the "add" footer
		assertEquals("Room 6", list(rooms).getAdapter().getItem(1).toString());

		ActTeam team = arrivedByRoom(main);
		ListView byRoom = list(team);
		assertEquals(1, byRoom.getAdapter().getCount());
		assertEquals("Room 5", byRoom.getAdapter().getItem(0).toString());
		assertEquals(2, roomOrders(team).getAdapter().getCount());
	}

	/** A tap on the room's row opens its orders. */
	private static ListView roomOrders(ActTeam team) {
		ListView byRoom = list(team);
		byRoom.performItemClick(byRoom.getAdapter().getView(0, null, byRoom), 0, 0);
		Intent it = shadowOf(team).getNextStartedActivity();
		return list(Robolectric.buildActivity(ActTeamAddrOrder.class, it).setup().get());
	}

	/** The user long-presses the room's first order and picks an entry of its menu; returns the order's id. */
	private static long pickOnFirstOrder(ListView orders, int entry) {
		long id = ((BeanItemOrder) orders.getAdapter().getItem(0)).getId();
		orders.getAdapter().getView(0, null, orders).performLongClick();
		TestEnv.dialog().getListView().performItemClick(null, entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** A field of the order as the server holds it. */
	private static int held(long id, String field) {
		try {
			for (JSONObject o : StubServer.collection("order_team")) {
				if (o.optLong("id") == id) {
					return o.optInt(field);
				}
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return -1;
	}

	@Test
	public void roomOrderDelivered() throws Exception {
		ListView orders = roomOrders(arrivedByRoom(startRoomTeam()));
		long id = pickOnFirstOrder(orders, 0); // delivery finished
		assertEquals(1, orders.getAdapter().getCount());
		TestEnv.waitFor("delivered", () -> held(id, "status") == 65);
		assertEquals(21, held(id, "statusPre"));
	}

	@Test
	public void roomOrderCancelled() throws Exception {
		ListView orders = roomOrders(arrivedByRoom(startRoomTeam()));
		long id = pickOnFirstOrder(orders, 3); // cancel order
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, orders.getAdapter().getCount());
		TestEnv.waitFor("cancelled", () -> held(id, "status") == 91);
		assertEquals(21, held(id, "statusPre"));
	}

	@Test
	public void roomOrderRefusedStaysListed() throws Exception {
		ListView orders = roomOrders(arrivedByRoom(startRoomTeam()));
		// the server starts afresh from its seed, without the room's orders, and takes a status
		// change only from the status the order holds there
		File dir = Files.createTempDirectory("stub").toFile();
		Files.write(new File(dir, "routes.txt").toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/routes.txt")), "UTF-8")
				.replaceFirst("(?m)^(set_status\\s.*)$", "$1  ?status=~statusPre").getBytes("UTF-8"));
		Files.copy(Paths.get("stubs/server/seed.json"), new File(dir, "seed.json").toPath());
		System.setProperty("bbg.stub.dir", dir.getPath());
		TestEnv.startServer();
		System.clearProperty("bbg.stub.dir");
		pickOnFirstOrder(orders, 0); // delivery finished
		TestEnv.waitFor("refused", () -> orders.getContext().getString(R.string.t_set_order_status_fail)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, orders.getAdapter().getCount());
	}

	@Test
	public void orderTabShowsTotals() throws Exception {
		// a team shop whose team has new orders of two goods and an arrived one on the server
		String order = "{teamId:93101,status:";
		TestEnv.startServer("{team:[{id:93101,fk:49546860,name:North,type:0}],order_team:[" + order
				+ "6,id:93111,goodsList:[{gid:501,amount:2,comps:{}},{gid:502,amount:3,comps:{}}]}," + order
				+ "6,id:93112,goodsList:[{gid:501,amount:4,comps:{}}]}," + order + "21,id:93113,goodsList:[{gid:501,amount:5,comps:{}}]}]}");
		// the main screen opens the team shop's order tab, which sums the goods of the new orders
		ActMain main = teamShop();
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		View pageNew = (View) vp.getAdapter().instantiateItem(vp, 0);
		TextView all = (TextView) pageNew.findViewById(R.id.mtt_v_all).findViewById(R.id.it_tv_amount);
		TestEnv.waitFor("goods totals", () -> all.getText().length() > 0);
		assertEquals("9", all.getText().toString());
		ListView goods = (ListView) pageNew.findViewById(R.id.mtt_v_all).findViewById(R.id.it_lv);
		assertEquals(2, goods.getAdapter().getCount());
		// the team's new and arrived tabs show its totals
		assertEquals("9", amount(row(vp, 0)));
		assertEquals("5", amount(row(vp, 2)));

		// opening the team's new orders lists their goods
		row(vp, 0).findViewById(R.id.it_v_middle).performClick();
		TestEnv.waitFor("team's goods", () -> {
			ListView lv = (ListView) row(vp, 0).findViewById(R.id.it_lv);
			return lv.getVisibility() == View.VISIBLE && lv.getAdapter().getCount() == 2;
		});
		assertEquals("9", amount(row(vp, 0)));
	}

	/** The first team row of a tab, as it shows now. */
	private static View row(ViewPager vp, int tab) {
		ListView lv = (ListView) ((View) vp.getAdapter().instantiateItem(vp, tab)).findViewById(R.id.mtt_lv);
		return lv.getAdapter().getView(0, null, lv);
	}

	private static String amount(View row) {
		return ((TextView) row.findViewById(R.id.it_tv_amount)).getText().toString();
	}

	private static AlertDialog openAdd(ListView lv) {
		// the footer after the teams adds one
		int footer = lv.getAdapter().getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
		AlertDialog d = TestEnv.dialog();
		assertNotNull(d);
		return d;
	}

	@Test
	public void addTeamByName() throws Exception {
		// a team shop with no teams yet logs in; Me's button opens its team screen
		TestEnv.startServer();
		ActMain main = teamShop();
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		ActShopTeam act = teamScreen(main);
		ListView lv = (ListView) act.findViewById(R.id.ast_lv);
		assertEquals(1, lv.getAdapter().getCount());

		AlertDialog d = openAdd(lv);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(act.getString(R.string.st_t_team_name_null), ShadowToast.getTextOfLatestToast());

		((EditText) d.findViewById(R.id.dt_et_name)).setText(" Floor 3 ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("team added", () -> lv.getAdapter().getCount() == 2);
		assertEquals("Floor 3", lv.getAdapter().getItem(0).toString());
		List<JSONObject> teams = StubServer.collection("team");
		assertEquals(1, teams.size());
		assertEquals("Floor 3", teams.get(0).getString("name"));
		assertEquals(ActShopTeam.TYPE_LINE, teams.get(0).getInt("type"));
		assertEquals(StubServer.collection("shop").get(0).getLong("id"), teams.get(0).getLong("fk"));
		assertEquals(teams.get(0).getLong("id"), ((BeanTeam) lv.getAdapter().getItem(0)).getId().longValue());
		// the main screen's team tab lists it too
		assertEquals("Floor 3", ((TextView) row(vp, 0).findViewById(R.id.it_tv)).getText().toString());

		// "added": the user goes on adding, and the same name is refused without a request
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) d.findViewById(R.id.dt_et_name)).setText("Floor 3");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(act.getString(R.string.st_t_name_same), ShadowToast.getTextOfLatestToast());
		assertEquals(1, StubServer.collection("team").size());
	}

	/** A team's packed goods sent on their way join the goods already on the way, each once. */
	@Test
	public void packedGoodsGoOnTheWay() throws Exception {
		// the team shop sells two goods; its team has one of them packed and the other on the way
		TestEnv.startServer("{'goods.cata':[{id:94000,fk:49546860,name:Noodles}],goods:[{id:94001,cid:94000,name:Beef,price:1200,status:0,mark:7},"
				+ "{id:94002,cid:94000,name:Pork,price:1000,status:0,mark:7}],team:[{id:93201,fk:49546860,name:East,type:0}],order_team:["
				+ "{teamId:93201,status:9,id:93211,goodsList:[{gid:94002,amount:2,comps:{}}]},{teamId:93201,status:21,id:93212,goodsList:[{gid:94001,amount:3,comps:{}}]}]}");
		ActMain main = teamShop();
		ViewPager vp = (ViewPager) main.findViewById(R.id.bat_vp);
		com.seldevan.mer.goods.LogicGoods goods = com.seldevan.mer.goods.LogicGoods.getIns();
		goods.rqGetAllGoodsShop(main, null); // the shop's goods, as the goods tab loads them
		TestEnv.waitFor("goods", () -> !goods.getCatas().isEmpty());
		// the user opens the team's goods on the way, then its packed goods, and sends the packed ones on their way
		for (int tab = 2; tab > 0; tab--) {
			vp.setCurrentItem(tab);
			shadowOf(Looper.getMainLooper()).idle();
			row(vp, tab).findViewById(R.id.it_v_middle).performClick();
			int t = tab;
			TestEnv.waitFor("goods of tab " + tab, () -> ((ListView) row(vp, t).findViewById(R.id.it_lv)).getVisibility() == View.VISIBLE);
		}
		row(vp, 1).findViewById(R.id.it_tv_opt).performClick();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("on the way", () -> "5".equals(amount(row(vp, 2))));
		assertEquals(2, ((ListView) row(vp, 2).findViewById(R.id.it_lv)).getAdapter().getCount());
	}
}
