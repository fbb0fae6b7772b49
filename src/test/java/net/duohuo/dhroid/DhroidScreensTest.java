package net.duohuo.dhroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.seldevan.mer.team.ActShopTeam;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.ActRegist;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.IocContainer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The dhroid library as the screens use it: InjectUtil sets a screen's views and wires their
 * clicks, DhNet carries a screen's request to the server and its answer back, and EventBus hands
 * one screen's change to another.
 */
@RunWith(RobolectricTestRunner.class)
public class DhroidScreensTest {

	/** BaseAct.setContentView injects ActRegist's views; the register click reaches onClickCallBack. */
	@Test
	public void injectedViewsAndTheirClicks() {
		ActRegist act = Robolectric.buildActivity(ActRegist.class).setup().get();
		((EditText) act.findViewById(R.id.id_register_username)).setText("shopowner1");
		((EditText) act.findViewById(R.id.id_register_password)).setText("secret1");
		((EditText) act.findViewById(R.id.id_register_repassword)).setText("secret2");
		((Button) act.findViewById(R.id.id_register)).performClick();
		assertEquals(act.getString(R.string.t_repasswd_unsame), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * DhNet and EventBus through a screen: a team typed on the team screen goes to the server
	 * (add_team), the id it answers joins the team to the screen's list, and the screen tells the
	 * app's bus ("J", add, the team), where the main screen's team tab listens.
	 */
	@Test
	public void teamAddedOnTheTeamScreen() throws Exception {
		LoginActivity login = TestEnv.login();
		ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// the shop takes up teams (orderType 16): the "me" tab opens the team screen
		ShopBean.getIns().setOrderType(16);
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		TestEnv.waitFor("me tab", () -> main.findViewById(R.id.id_03_scope) != null);
		main.findViewById(R.id.id_03_scope).performClick();
		ActShopTeam team = Robolectric.buildActivity(ActShopTeam.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final List<Object[]> events = new ArrayList<Object[]>();
		IocContainer.getShare().get(EventBus.class).registerListener("J", "", new OnEventListener() {
			@Override
			public Boolean doInUI(Event event) {
				events.add(event.getParams());
				return false;
			}
		});
		ListView lv = team.findViewById(R.id.ast_lv);
		TestEnv.waitFor("team list", () -> lv.getAdapter() != null);
		lv.performItemClick(null, lv.getAdapter().getCount() - 1, 0);
		AlertDialog dg = TestEnv.dialog();
		((EditText) dg.findViewById(R.id.dt_et_name)).setText("Morning line");
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("team added", () -> lv.getAdapter().getCount() == 2);
		assertEquals(1, teams());
		assertEquals("Morning line", TestEnv.stored("team").get(0).getString("name"));
		assertEquals("Morning line", lv.getAdapter().getItem(0).toString());
		assertEquals(1, events.size());
		assertEquals(0, events.get(0)[0]);
		assertSame(lv.getAdapter().getItem(0), events.get(0)[1]);
	}

	private static int teams() {
		try {
			return TestEnv.stored("team").size();
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}
}
