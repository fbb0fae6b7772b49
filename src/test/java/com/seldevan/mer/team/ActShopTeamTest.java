package com.seldevan.mer.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.server.StubServer;

/**
 * The teams of a shop: a team added by typing its name reaches the server and is listed; an empty
 * or a repeated name is refused on the spot.
 */
@RunWith(RobolectricTestRunner.class)
public class ActShopTeamTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.login();
	}

	@After
	public void tearDown() {
		StubServer.stop();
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
