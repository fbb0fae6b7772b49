package com.seldevan.mer.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stub.server.StubServer;

/**
 * The teams of a shop: a team added by typing its name reaches the server and is listed; an empty
 * or a repeated name is refused on the spot. A room team the server holds, with its rooms and the
 * orders that arrived there, opens its rooms, its orders grouped by room, and a room's orders.
 */
@RunWith(RobolectricTestRunner.class)
public class ActShopTeamTest {

	@After
	public void tearDown() {
		StubServer.stop();
		System.clearProperty("bbg.stub.dir");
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

	@Test
	public void roomTeamShowsOrdersByRoom() throws Exception {
		// the server already holds a room team of the shop, a room of it and orders (placed by customers)
		File dir = Files.createTempDirectory("stub").toFile();
		Files.copy(new File("stubs/server/routes.txt").toPath(), new File(dir, "routes.txt").toPath());
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
		long sid = seed.getJSONArray("shop").getJSONObject(0).getLong("id");
		seed.put("team", new org.json.JSONArray().put(new JSONObject().put("id", 93001).put("fk", sid).put("name", "Rooms").put("type", ActShopTeam.TYPE_ROOM_ADDR)));
		seed.put("team_addr", new org.json.JSONArray().put(new JSONObject().put("id", 93002).put("fk", 93001).put("name", "Room 5")));
		String order = "{teamId:93001,staid:93002,addr:'Room 5',tel:'13900000000',goodsList:[],status:";
		seed.put("order_team", new org.json.JSONArray("[" + order + "21,id:93003,name:Ann}," + order + "21,id:93004,name:Bob},"
				+ order + "60,id:93005,name:Cy}]"));
		Files.write(new File(dir, "seed.json").toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("bbg.stub.dir", dir.getPath());
		TestEnv.login();

		ActShopTeam shopTeam = Robolectric.buildActivity(ActShopTeam.class).setup().get();
		ListView lv = (ListView) shopTeam.findViewById(R.id.ast_lv);
		TestEnv.waitFor("teams", () -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		shadowOf(shopTeam).getNextStartedActivity(); // the main screen, started by the login
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent it = shadowOf(shopTeam).getNextStartedActivity();
		assertEquals(ActTeamAddr.class.getName(), it.getComponent().getClassName());
		ActTeamAddr rooms = Robolectric.buildActivity(ActTeamAddr.class, it).setup().get();
		assertEquals("Room 5", list(rooms).getAdapter().getItem(0).toString());

		// the "arrived" tab of the main team tab opens the team as its rows do
		ActTeam team = Robolectric.buildActivity(ActTeam.class, new Intent().putExtra("a", 0).putExtra("f", 2).putExtra("g", 21)).setup().get();
		TestEnv.waitFor("orders by room", () -> list(team) != null);
		ListView byRoom = list(team);
		assertEquals(1, byRoom.getAdapter().getCount());
		assertEquals("Room 5", byRoom.getAdapter().getItem(0).toString());

		ActTeamAddrOrder roomOrders = Robolectric.buildActivity(ActTeamAddrOrder.class,
				new Intent().putExtra("A", 0).putExtra("B", 0).putExtra("C", 21)).setup().get();
		ListView orders = list(roomOrders);
		assertEquals(2, orders.getAdapter().getCount());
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
		TestEnv.login();
		ActShopTeam act = Robolectric.buildActivity(ActShopTeam.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.ast_lv);
		TestEnv.waitFor("teams", () -> lv.getAdapter() != null);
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

		// "added": the user goes on adding, and the same name is refused without a request
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) d.findViewById(R.id.dt_et_name)).setText("Floor 3");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(act.getString(R.string.st_t_name_same), ShadowToast.getTextOfLatestToast());
		assertEquals(1, StubServer.collection("team").size());
	}
}
