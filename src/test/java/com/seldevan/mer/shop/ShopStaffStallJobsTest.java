/*
 * Drives the merchant app under Robolectric against the stub server to check three things: a
 * worker's job and rights, the worker's binding link, and a store shop's stalls. Each worker test
 * starts with openWorker, which seeds a worker on the server, logs in and walks from the staff
 * list to that worker's screen. next follows each screen change by taking the intent that the
 * previous activity started. Results are checked both on screen and in the records the stub server
 * stores, and logout runs after each test.
 */
package com.seldevan.mer.shop;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldevan.mer.hr.ActBindWx;
import com.seldevan.mer.hr.ActHr;
import com.seldevan.mer.hr.ActWorker;
import com.seldevan.mer.shop.stall.ActShopStall;
import com.seldevan.mer.shop.stall.ActStallDetail;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** A worker's rights, and the stalls of a store shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopStaffStallJobsTest {


	/**
	 * Fails the test unless the activity from started cls, then builds cls from that same intent
	 * and runs its setup, so the new screen gets the extras the app passed it.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** A worker added to the shop, opened from the staff list. */
	private static ActWorker openWorker() throws Exception {
		TestEnv.startServer();
		long sid = StubServer.collection("shop").get(0).getLong("id");
		// job=2 and perm=1 are the worker's starting job and rights; uid 30201 is what the
		// bind-link test later looks for in the link.
		TestEnv.post("add_worker", "fk=" + sid + "&name=Ann&account=13900000001&tel=13900000001&job=2&perm=1&uid=30201");
		TestEnv.logIn();
		ActHr hr = Robolectric.buildActivity(ActHr.class).setup().get();
		ListView lv = hr.findViewById(R.id.id_hr_lv_workers);
		// The staff list fills from the server after the screen opens, so the test polls until it
		// has rows before touching them.
		TestEnv.waitFor("workers", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// The worker just added is taken to be the last row of the staff list.
		int row = lv.getAdapter().getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
		ActWorker worker = next(hr, ActWorker.class);
		TextView account = worker.findViewById(R.id.haw_tv_account);
		// The account text shows that the detail for the seeded worker has loaded, not only that
		// the screen opened.
		TestEnv.waitFor("worker detail", () -> "13900000001".equals(account.getText().toString()));
		return worker;
	}

	/** The next test class logs in afresh: nothing of this shop stays cached. */
	@After
	public void logout() {
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
	}

	@Test
	public void setWorkerRights() throws Exception {
		ActWorker worker = openWorker();
		worker.findViewById(R.id.haw_tv_set_job_perm).performClick();
		AlertDialog d = dialog();
		for (int id : new int[] {R.id.hdjp_cb_perm_order, R.id.hdjp_cb_perm_goods, R.id.hdjp_cb_perm_dis}) {
			((CheckBox) d.findViewById(id)).setChecked(true);
		}
		((CheckBox) d.findViewById(R.id.hdjp_cb_perm_reply)).setChecked(false);
		d.getButton(OK).performClick();
		// One-slot array so the polling lambda can hand out the matching record, since a lambda
		// captures only effectively final locals.
		JSONObject[] saved = new JSONObject[1];
		TestEnv.waitFor("rights saved", () -> {
			try {
				for (JSONObject w : TestEnv.stored("worker")) {
					// Waits until the stored record holds perm 13, the value that the three
					// checked boxes and the cleared reply box are expected to save.
					if ("Ann".equals(w.optString("name")) && w.optInt("perm") == 13) {
						saved[0] = w;
					}
				}
			} catch (Exception e) {
				// The poll lambda can't throw checked exceptions, so a failed read of the stored
				// records fails the test at once.
				throw new AssertionError(e);
			}
			return saved[0] != null;
		});
		// the labels follow the screen's order, joined by the separator, none before the first
		String sep = worker.getString(com.seldevan.common.R.string.comma);
		// The perm label lists only the three checked rights; reply, left unchecked, must not
		// appear in it.
		assertEquals(worker.getString(R.string.ashw_cb_perm_order) + sep + worker.getString(R.string.ashw_cb_perm_goods)
				+ sep + worker.getString(R.string.ashw_cb_perm_dis),
				((TextView) worker.findViewById(R.id.haw_tv_perm)).getText().toString());
	}

	/** Ann, made the manager, keeps the job and is given the reply right as well. */
	@Test
	public void managerGetsNewRights() throws Exception {
		ActWorker worker = openWorker();
		worker.findViewById(R.id.haw_tv_set_job_perm).performClick();
		AlertDialog d = dialog();
		((Spinner) d.findViewById(R.id.hdjp_sp_job)).setSelection(0);
		// Drains the main looper so the spinner's selection callback runs before OK reads the
		// chosen job.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		d.getButton(OK).performClick();
		TextView job = (TextView) worker.findViewById(R.id.haw_tv_job);
		// A single save must move the job from 2 to 1 and the stored rights to 509, and the
		// screen's job label must switch to the manager caption.
		TestEnv.waitFor("made manager", () -> annHas(1, 509) && worker.getString(R.string.ash_job_cap).equals(job.getText().toString()));
		worker.findViewById(R.id.haw_tv_set_job_perm).performClick();
		AlertDialog again = dialog();
		((CheckBox) again.findViewById(R.id.hdjp_cb_perm_reply)).setChecked(true);
		again.getButton(OK).performClick();
		// Checking reply on the second save moves the stored rights from 509 to 511 while the job
		// stays 1.
		TestEnv.waitFor("rights saved", () -> annHas(1, 511));
	}

	/**
	 * True when any stored worker named Ann holds exactly this job and this rights value; both
	 * must match in the same record.
	 */
	private static boolean annHas(int job, int perm) {
		try {
			for (JSONObject w : TestEnv.stored("worker")) {
				if ("Ann".equals(w.optString("name")) && w.optInt("job") == job && w.optInt("perm") == perm) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void bindWorkerWx() throws Exception {
		ActWorker worker = openWorker();
		worker.findViewById(R.id.haw_bt_bind_wx).performClick();
		ActBindWx bind = next(worker, ActBindWx.class);
		TextView link = bind.findViewById(R.id.fa_tv_link);
		// nobody bound yet: the link that binds this worker is offered
		TestEnv.waitFor("link", () -> link.getText().toString().contains("@@@30201@@@"));
		bind.findViewById(R.id.fa_bt_copy).performClick();
		ClipboardManager cbm = (ClipboardManager) bind.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy must place the exact link text on the system clipboard.
		assertEquals(link.getText().toString(), cbm.getText().toString());
	}

	@Test
	public void storeStalls() throws Exception {
		TestEnv.startServer();
		long sid = StubServer.collection("shop").get(0).getLong("id");
		// mode=1 turns the seeded shop into a store shop with stalls before the login, so the
		// stall screen has data to show.
		TestEnv.post("shop/setShop", "id=" + sid + "&mode=1");
		TestEnv.logIn();
		ActShopStall act = Robolectric.buildActivity(ActShopStall.class).setup().get();
		ListView lv = act.findViewById(R.id.bal_lv);
		// header + the shop's one stall, fetched on first opening
		TestEnv.waitFor("stalls", () -> lv.getAdapter().getCount() == 2);

		// Position 1 is the seeded stall; the header sits at 0.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		ActStallDetail detail = next(act, ActStallDetail.class);
		TextView account = detail.findViewById(R.id.asd_tv_account);
		TestEnv.waitFor("stall detail", () -> "13700000001".equals(account.getText().toString()));

		// two new shops opened as stalls of this one
		act.findViewById(R.id.ssf_tv_new).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.ssa_et_username)).setText("13700000009");
		((EditText) d.findViewById(R.id.ssa_et_name)).setText("W");
		d.getButton(OK).performClick();
		// A form with only the account and the name filled must leave the server's stall store
		// unchanged.
		assertEquals(1, TestEnv.stored("mer.stall").size()); // the seeded one only
		String[][] shops = {{"13700000009", "Dumplings", "1 East Lane"}, {"13700000008", "Tea", "2 East Lane"}};
		for (String[] shop : shops) {
			((EditText) d.findViewById(R.id.ssa_et_username)).setText(shop[0]);
			((EditText) d.findViewById(R.id.ssa_et_name)).setText("Wang");
			((EditText) d.findViewById(R.id.ssa_et_shop_name)).setText(shop[1]);
			((EditText) d.findViewById(R.id.ssa_et_tel)).setText(shop[0]);
			((EditText) d.findViewById(R.id.ssa_et_addr)).setText(shop[2]);
			d.getButton(OK).performClick();
			// Success shows up as a new dialog replacing the form; its OK opens another, so the
			// same form d is filled again on the next pass.
			TestEnv.waitFor("stall opened", () -> dialog() != null && dialog() != d);
			dialog().getButton(OK).performClick(); // open another
		}
		// Header, seeded stall and the two new ones: 1 + 1 + 2 = 4 rows.
		assertEquals(4, lv.getAdapter().getCount());
		// the server lists them for this shop: a refresh keeps them, and so does a new login
		act.findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		// The test treats the right toolbar button showing again as the end of the refresh.
		TestEnv.waitFor("refreshed", () -> act.findViewById(com.seldevan.common.R.id.wtb_tv_right).getVisibility() == android.view.View.VISIBLE);
		assertStalls(lv);
		// Dropping the cached shop and logging in again makes the new screen load the stalls
		// afresh.
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActShopStall again = Robolectric.buildActivity(ActShopStall.class).setup().get();
		again.findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		TestEnv.waitFor("refreshed", () -> again.findViewById(com.seldevan.common.R.id.wtb_tv_right).getVisibility() == android.view.View.VISIBLE);
		assertStalls(again.findViewById(R.id.bal_lv));
	}

	/** The seeded stall, then the two opened in the app, with their addresses. */
	private static void assertStalls(ListView lv) {
		assertEquals(4, lv.getAdapter().getCount());
		String[][] rows = {{"Dumplings", "1 East Lane"}, {"Tea", "2 East Lane"}};
		for (int i = 0; i < rows.length; i++) {
			// Rows 2 and 3 hold the stalls opened in the test, after the header and the seeded
			// stall.
			android.view.View row = lv.getAdapter().getView(i + 2, null, lv);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.ssi_tv_name)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.ssi_tv_addr)).getText().toString());
		}
	}

	/** Stalls put in a new order keep it after a new login. */
	@Test
	public void reorderedStallsKeepOrder() throws Exception {
		// Seeds two more stalls for shop 49546860 on top of the stub's own seed, so the shop ends
		// up with three stalls.
		TestEnv.startServer("{'mer.stall':[{id:70002,sid:49546860,name:'Dumplings',tel:'13700000002',status:1,account:'13700000002'},"
				+ "{id:70003,sid:49546860,name:'Tea',tel:'13700000003',status:1,account:'13700000003'}]}");
		TestEnv.post("shop/setShop", "id=49546860&mode=1");
		TestEnv.logIn();
		// the goods, as the main screen reads them: a refresh drops the stalls of earlier tests with their goods
		com.seldevan.mer.goods.LogicGoods.getIns().initData(org.robolectric.RuntimeEnvironment.getApplication(), null);
		ActShopStall act = Robolectric.buildActivity(ActShopStall.class).setup().get();
		ListView lv = act.findViewById(R.id.bal_lv);
		// Header plus three stalls.
		TestEnv.waitFor("stalls", () -> lv.getAdapter().getCount() == 4);
		// Records the names shown in rows 1 to 3 before the move.
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			names[i] = ((TextView) lv.getAdapter().getView(i + 1, null, lv).findViewById(R.id.ssi_tv_name)).getText().toString();
		}
		// the first stall goes to the bottom
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		// The long press first shows a dialog whose negative button leads on to the ordering
		// dialog.
		ShopLogin.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog d = dialog();
		// Bottom moves the long-pressed stall, the first one, to the end of the list.
		d.findViewById(R.id.dso_bt_bottom).performClick();
		ShopLogin.click(d, OK);

		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActShopStall again = Robolectric.buildActivity(ActShopStall.class).setup().get();
		ListView lv2 = again.findViewById(R.id.bal_lv);
		for (int i = 0; i < 3; i++) {
			// The first stall now comes last, so for names A, B, C the rows must read B, C, A; row
			// i+1 holds names[(i+1) % 3], e.g. i=2 gives names[0].
			assertEquals(names[(i + 1) % 3], ((TextView) lv2.getAdapter().getView(i + 1, null, lv2).findViewById(R.id.ssi_tv_name)).getText().toString());
		}
	}
}
