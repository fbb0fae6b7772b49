/*
 * Robolectric tests of the approval chain for chain type 2 (org buying), run against the stub
 * server. The org-buy screen's WdVerify widget opens ActVerify, where steps are added through a
 * header row and a dialog. A step row opens ActVerifyDepartment to pick its approvers. Results are
 * checked both in the server's stored collections and in the widget's rows. setUp clears the
 * cached chain so each test fetches it again. openOrgBuy, addStep and openApprovers chain these
 * screens for the tests that build on them.
 */
package com.seldevan.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.mer.shop.orgBuy.ActOrgBuy;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Approvals: the org-buy screen shows its chain, and a step added on ActVerify joins it. */
@RunWith(RobolectricTestRunner.class)
public class VerifyJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.login();
		// The 2 here is the chain key openOrgBuy waits on and the fkType each stored step carries.
		LogicVerify.getIns().putListVerify(2, null); // the chain is cached for the process: each test fetches afresh
	}

	private static void idle() {
		// Runs the main looper's queued tasks right away. Tests call it where adapter views or a
		// received result are built by posted work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens ActOrgBuy, waits for its approval chain and returns the chain's widget. */
	private static WdVerify openOrgBuy(ActOrgBuy[] out) throws Exception {
		// The activity goes out through the one-element array because tests need both it and the
		// widget returned.
		ActOrgBuy ob = Robolectric.buildActivity(ActOrgBuy.class).setup().get();
		out[0] = ob;
		WdVerify wv = (WdVerify) ob.findViewById(R.id.asob_wv);
		// The wait is on the cache filling, not on the widget, so the chain has been fetched
		// before any assertion.
		TestEnv.waitFor("verify list", () -> LogicVerify.getIns().getListVerify(2) != null);
		return wv;
	}

	/** Adds a step on ActVerify through its header row and dialog, as a person would. */
	private static void addStep(ActVerify av, String name, boolean inner) throws Exception {
		// The ListView is the grandparent of R.id.ifb, whose parent is the clickable header row.
		ListView lv = (ListView) av.findViewById(R.id.ifb).getParent().getParent();
		((View) av.findViewById(R.id.ifb).getParent()).performClick();
		AlertDialog dg = TestEnv.dialog();
		((EditText) dg.findViewById(R.id.vd_et_name)).setText(name);
		((RadioButton) dg.findViewById(inner ? R.id.vd_rb_inner : R.id.vd_rb_department)).setChecked(true);
		// The count is taken before OK so the wait checks that exactly one row was added.
		int before = lv.getAdapter().getCount();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("step added", () -> lv.getAdapter().getCount() == before + 1);
	}

	@Test
	public void addStepsFromOrgBuy() throws Exception {
		ActOrgBuy[] ob = new ActOrgBuy[1];
		WdVerify wv = openOrgBuy(ob);
		TextView first = (TextView) wv.findViewById(R.id.wv_first);
		// An empty chain shows the nothing string in the first slot.
		assertEquals(ob[0].getString(R.string.nothing), first.getText().toString());

		wv.performClick();
		Intent it = shadowOf(ob[0]).getNextStartedActivity();
		assertEquals(ActVerify.class.getName(), it.getComponent().getClassName());
		ActVerify av = Robolectric.buildActivity(ActVerify.class, it).setup().get();
		addStep(av, "Manager", true);
		addStep(av, "Finance", false);

		long shop = ShopBean.getIns().getId();
		JSONObject a = null, b = null;
		// Steps are matched by name, so the test assumes no order among stored records.
		for (JSONObject jo : TestEnv.stored("verify")) {
			if ("Manager".equals(jo.optString("name"))) a = jo;
			if ("Finance".equals(jo.optString("name"))) b = jo;
		}
		// Checking the inner radio stores type 0. The step is tied to the shop with fkType 2.
		assertEquals(2, a.optInt("fkType"));
		assertEquals(shop, a.optLong("fk"));
		assertEquals(0, a.optInt("type"));
		assertEquals("the second step names the first as its predecessor", a.optLong("id"), b.optLong("idPre"));

		// back on the org-buy screen the chain shows both steps, first to last
		shadowOf(ob[0]).receiveResult(it, android.app.Activity.RESULT_OK, null);
		// The result triggers a refresh of the chain, which must run before the text is read.
		idle();
		assertEquals("Manager", first.getText().toString());
		// Manager sits in the first slot, so the remaining rows hold only Finance.
		LinearLayoutAssert.rows(wv, "Finance");
	}

	/** A missing name or type is refused and nothing is sent. */
	@Test
	public void addStepRefusesIncompleteInput() throws Exception {
		ActOrgBuy[] ob = new ActOrgBuy[1];
		WdVerify wv = openOrgBuy(ob);
		wv.performClick();
		ActVerify av = Robolectric.buildActivity(ActVerify.class, shadowOf(ob[0]).getNextStartedActivity()).setup().get();
		((View) av.findViewById(R.id.ifb).getParent()).performClick();
		AlertDialog dg = TestEnv.dialog();
		// The checks run in order. With no name, only the name-null toast shows. With a name but
		// no type, the type toast shows and the dialog stays open.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(av.getString(R.string.t_name_null), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((EditText) dg.findViewById(R.id.vd_et_name)).setText("Boss");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(av.getString(R.string.verify_t_type_not_choice), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(dg.isShowing());
		assertTrue(TestEnv.stored("verify").isEmpty());
	}

	/** Adds a step and opens its approvers on ActVerifyDepartment, once the department's workers show. */
	private static ActVerifyDepartment openApprovers() throws Exception {
		ActOrgBuy[] ob = new ActOrgBuy[1];
		WdVerify wv = openOrgBuy(ob);
		wv.performClick();
		ActVerify av = Robolectric.buildActivity(ActVerify.class, shadowOf(ob[0]).getNextStartedActivity()).setup().get();
		addStep(av, "Head cook", true);
		ListView lv = (ListView) av.findViewById(R.id.ifb).getParent().getParent();
		int last = lv.getAdapter().getCount() - 1;
		// The last position is the new step, since the header fills position 0. The view is null
		// and the id equals the position.
		lv.performItemClick(null, last, last);
		Intent it = shadowOf(av).getNextStartedActivity();
		assertEquals(ActVerifyDepartment.class.getName(), it.getComponent().getClassName());
		ActVerifyDepartment ad = Robolectric.buildActivity(ActVerifyDepartment.class, it).setup().get();
		ListView workers = (ListView) ad.findViewById(R.id.vad_lv_worker);
		TextView checked = (TextView) ad.findViewById(R.id.vad_tv_checked);
		// The checked text is also waited on because it fills in only after loading; before any
		// pick it reads nothing.
		TestEnv.waitFor("workers", () -> workers.getAdapter().getCount() == 2 && checked.getText().length() > 0);
		return ad;
	}

	/** A step's approvers: picked from a department on ActVerifyDepartment and saved. */
	@Test
	public void pickApprovers() throws Exception {
		ActVerifyDepartment ad = openApprovers();
		ListView workers = (ListView) ad.findViewById(R.id.vad_lv_worker);
		TextView checked = (TextView) ad.findViewById(R.id.vad_tv_checked);
		assertEquals(ad.getString(R.string.nothing), checked.getText().toString());

		idle();
		// Each row is built afresh by getView with no recycled view. Clicking it toggles the
		// worker into the checked text.
		View row = workers.getAdapter().getView(0, null, workers);
		assertEquals("Li Lei", ((TextView) row.findViewById(R.id.vwi_tv_name)).getText().toString());
		row.performClick();
		assertEquals("Li Lei", checked.getText().toString());
		ad.findViewById(R.id.vad_tv_save_check).performClick();
		TestEnv.waitFor("saved", () -> !stored("verify.verify_worker").isEmpty());
		JSONObject saved = stored("verify.verify_worker").get(0);
		// The saved record carries department 9101 and the picked worker's uid 9201 in uidAdd.
		assertEquals(9101, saved.optLong("did"));
		assertEquals(9201, saved.optJSONArray("uidAdd").optLong(0));
	}

	/** A worker known by staff number only is saved by it, takes the uid the server gives, and is dropped by that uid. */
	@Test
	public void pickApproverBySno() throws Exception {
		ActVerifyDepartment ad = openApprovers();
		ListView workers = (ListView) ad.findViewById(R.id.vad_lv_worker);
		idle();
		// The worker at position 1 has a staff number but no uid yet, so the save sends sno and
		// name.
		workers.getAdapter().getView(1, null, workers).performClick();
		ad.findViewById(R.id.vad_tv_save_check).performClick();
		TestEnv.waitFor("saved", () -> !stored("verify.verify_worker").isEmpty());
		JSONObject saved = stored("verify.verify_worker").get(0);
		assertEquals("S02", saved.optString("sno"));
		assertEquals("Han Mei", saved.optString("name"));
		BeanDepartmentWorker han = (BeanDepartmentWorker) workers.getAdapter().getItem(1);
		// The bean's uid starts at 0 and is filled only when the server answers the save.
		TestEnv.waitFor("uid given", () -> han.getUid() != 0);
		assertEquals(saved.optLong("uid"), han.getUid());
		for (JSONObject u : stored("org.user")) { // the roster knows the new user too
			if ("S02".equals(u.optString("sno"))) {
				assertEquals(han.getUid(), u.optLong("uid"));
			}
		}

		// A second click unchecks the worker, and saving again deletes the record by the uid just
		// given.
		workers.getAdapter().getView(1, null, workers).performClick();
		ad.findViewById(R.id.vad_tv_save_check).performClick();
		TestEnv.waitFor("dropped", () -> stored("verify.verify_worker").isEmpty());
	}

	/**
	 * A fixed step opened after another step has loaded the department's workers still shows the
	 * approvers saved for it, and OK with nothing changed saves nothing.
	 */
	@Test
	public void fixedStepShowsItsSavedApprovers() throws Exception {
		ActOrgBuy[] ob = new ActOrgBuy[1];
		openOrgBuy(ob).performClick();
		ActVerify av = Robolectric.buildActivity(ActVerify.class, shadowOf(ob[0]).getNextStartedActivity()).setup().get();
		addStep(av, "Head cook", true);
		addStep(av, "Finance", false);
		long fin = 0;
		for (JSONObject jo : stored("verify")) {
			// Keeps the id of the last stored step named Finance; fin stays 0 if there is none.
			fin = "Finance".equals(jo.optString("name")) ? jo.optLong("id") : fin;
		}
		// the shop's other device saved the step's approver earlier
		TestEnv.post("verify/setVerifyWorker", "fkType=2&fk=" + fin + "&did=9101&vType=1&uidAdd=[9201]");
		// Position 0 is the header, so 1 is Head cook and 2 is Finance, in the order they were
		// added.
		ListView lv = (ListView) av.findViewById(R.id.ifb).getParent().getParent();

		lv.performItemClick(null, 1, 1); // Head cook: the department's workers load
		org.robolectric.android.controller.ActivityController<ActVerifyDepartment> first =
				Robolectric.buildActivity(ActVerifyDepartment.class, shadowOf(av).getNextStartedActivity()).setup();
		ListView workers = (ListView) first.get().findViewById(R.id.vad_lv_worker);
		TestEnv.waitFor("workers", () -> workers.getAdapter().getCount() == 2);
		// The first screen is fully torn down first, so the second one opens after the workers
		// were already loaded once.
		first.pause().stop().destroy();

		lv.performItemClick(null, 2, 2); // Finance
		ActVerifyDepartment ad = Robolectric.buildActivity(ActVerifyDepartment.class, shadowOf(av).getNextStartedActivity()).setup().get();
		TextView checked = (TextView) ad.findViewById(R.id.vad_tv_checked);
		// Li Lei is worker 9201 of department 9101, as posted above for the Finance step.
		TestEnv.waitFor("saved approver shown", () -> "Li Lei".equals(checked.getText().toString()));
		assertEquals("Kitchen", ((TextView) ad.findViewById(R.id.vad_tv_department)).getText().toString());
		ad.findViewById(R.id.vad_tv_save_check).performClick();
		// An unchanged OK still shows the success toast, and the count stays at the one record
		// posted earlier.
		assertEquals(ad.getString(R.string.t_set_suc), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored("verify.verify_worker").size());
	}

	/** The server lists a chain's steps last step first: the org-buy screen still shows them first to last. */
	@Test
	public void chainShowsInStepOrder() throws Exception {
		String step = "{fkType:2,fk:" + ShopBean.getIns().getId() + ",type:0,";
		// The steps are seeded out of order. The idNext links run 9601 to 9602 to 9603, and idNext
		// 0 ends the chain.
		TestEnv.startServer("{verify:[" + step + "id:9603,name:Pay,idNext:0}," + step + "id:9601,name:Ask,idNext:9602},"
				+ step + "id:9602,name:Check,idNext:9603}]}");
		WdVerify wv = openOrgBuy(new ActOrgBuy[1]);
		assertEquals("Ask", ((TextView) wv.findViewById(R.id.wv_first)).getText().toString());
		// Ask, Check, Pay: the order follows idNext, not the order of the server's list.
		LinearLayoutAssert.rows(wv, "Check", "Pay");
	}

	private static java.util.List<JSONObject> stored(String c) {
		try {
			// Checked JSONException becomes AssertionError; the waitFor lambdas call this wrapper
			// rather than TestEnv.stored.
			return TestEnv.stored(c);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static final class LinearLayoutAssert {
		static void rows(WdVerify wv, String... names) {
			android.widget.LinearLayout ll = (android.widget.LinearLayout) wv.findViewById(R.id.wv_verify);
			// The layout holds one more child than there are names; child 0 is skipped and names
			// are compared from child 1 on.
			assertEquals(names.length + 1, ll.getChildCount());
			for (int i = 0; i < names.length; i++) {
				assertEquals(names[i], ((TextView) ll.getChildAt(i + 1).findViewById(R.id.vwi_tv_name)).getText().toString());
			}
		}
	}
}
