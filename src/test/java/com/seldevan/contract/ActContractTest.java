/*
 * Drives the purchase contract screen, reached from the "me" tab, and checks the stored contract
 * records and each row's text as the list adapter draws it. The add dialog's supplier field opens
 * a picker. When no supplier is bound, the picker's only item starts `ActSuppliers` for a result,
 * and the test builds and drives that screen itself through `bindSupplier`. Amounts are typed in
 * whole units and stored at 100 times that: a total of 5000 is stored as 500000, and a delivery of
 * 120 as 12000. The last case checks `LogicContract.sortList` on its own, with no screens.
 */
package com.seldevan.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.supply.buy.ActSuppliers;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Purchase contracts: one is made with a supplier bound on the way, then a delivery is logged on it. */
@RunWith(RobolectricTestRunner.class)
public class ActContractTest {

	private static void idle() {
		// Runs the main-thread tasks queued by a click, such as dialog handlers and delivered
		// results, so that checks made right after see their effect. It does not wait for a server
		// answer; `TestEnv.waitFor` does that.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds the seeded supplier on the suppliers screen, as ActSuppliersTest's person does. */
	private static void bindSupplier(ActSuppliers sup) throws Exception {
		ListView lv = sup.findViewById(R.id.sas_lv_supplier);
		// The suppliers list is loaded from the server, so the menu must wait for it.
		TestEnv.waitFor("suppliers loaded", () -> lv.getAdapter() != null);
		sup.findViewById(R.id.wtb_tv_right).performClick();
		// Item 1 of the top bar's menu opens a dialog whose whole view is a text field, and the
		// search words go there.
		shadowOf(TestEnv.dialog()).clickOnItem(1);
		AlertDialog search = TestEnv.dialog();
		((EditText) shadowOf(search).getView()).setText("Green Valley");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The results come in a new dialog, so the wait must tell it apart from the search dialog,
		// which may still be the one on top.
		TestEnv.waitFor("results shown", () -> TestEnv.dialog() != null && TestEnv.dialog() != search);
		shadowOf(TestEnv.dialog()).clickOnItem(0);
		// The list shows bound suppliers, so one row means Green Valley is now bound.
		TestEnv.waitFor("bound", () -> lv.getAdapter().getCount() == 1);
	}

	/** The text of a view of the list's row at position, as the list shows it. */
	private static String rowText(ListView list, int position, int id) {
		// The row is built anew from the adapter with no recycled view. It shows the adapter's
		// current data even though the list was never laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addContractAndLog() throws Exception {
		// the owner may manage contracts (permission 256): Me, then Contracts
		ActMain main = TestEnv.openMe(TestEnv.login());
		main.findViewById(R.id.mt3_bt_contract).performClick();
		ActContract act = TestEnv.next(main, ActContract.class);
		// The list id comes from the `com.seldevan.common` resources, not from the app's own `R`.
		ListView list = (ListView) act.findViewById(com.seldevan.common.R.id.bal_lv);
		TestEnv.waitFor("list", () -> list.getAdapter() != null);
		assertEquals(1, list.getCount()); // only the "add" row

		// Child 0 is the "add" row; a click opens the add dialog.
		list.getChildAt(0).performClick();
		AlertDialog add = TestEnv.dialog();
		add.findViewById(R.id.contract_dialog_add_et_supplier).performClick();
		TestEnv.waitFor("supplier picker", () -> TestEnv.dialog() != null && TestEnv.dialog() != add);
		shadowOf(TestEnv.dialog()).clickOnItem(0); // no supplier yet: the last item adds one
		// Robolectric starts no activity by itself, so the request the picker made is taken and
		// `ActSuppliers` is built from its intent.
		ShadowActivity.IntentForResult rq = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ActSuppliers.class.getName(), rq.intent.getComponent().getClassName());
		bindSupplier(Robolectric.buildActivity(ActSuppliers.class, rq.intent).setup().get());
		// The result carries no data. The supplier field still fills with Green Valley, so the
		// name is not read from the result intent.
		shadowOf(act).receiveResult(rq.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("Green Valley", ((EditText) add.findViewById(R.id.contract_dialog_add_et_supplier)).getText().toString());

		// the total is missing: refused on the spot
		((EditText) add.findViewById(R.id.contract_dialog_add_et_mark)).setText("Vegetables 2027");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The missing total is refused before any request, and nothing reaches the contract
		// collection.
		assertEquals(act.getString(R.string.contract_buy_t_total), ShadowToast.getTextOfLatestToast());
		assertTrue(TestEnv.stored("contract").isEmpty());

		// The second try opens a fresh dialog. Now that a supplier is bound, picker item 0 is
		// Green Valley itself.
		list.getChildAt(0).performClick();
		AlertDialog add2 = TestEnv.dialog();
		add2.findViewById(R.id.contract_dialog_add_et_supplier).performClick();
		TestEnv.waitFor("supplier picker", () -> TestEnv.dialog() != null && TestEnv.dialog() != add2);
		shadowOf(TestEnv.dialog()).clickOnItem(0);
		idle();
		((EditText) add2.findViewById(R.id.contract_dialog_add_et_mark)).setText("Vegetables 2027");
		((EditText) add2.findViewById(R.id.contract_dialog_add_et_total)).setText("5000");
		add2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two rows are the "add" row plus the new contract.
		TestEnv.waitFor("contract listed", () -> list.getCount() == 2);
		JSONObject c = TestEnv.stored("contract").get(0);
		assertEquals(ShopBean.getIns().getId(), c.getLong("a"));
		assertEquals(8001L, c.getLong("b"));
		// A total typed as 5000 is stored as 500000, 100 times the typed amount.
		assertEquals(500000, c.getInt("total"));
		assertEquals("Vegetables 2027", c.getString("mark"));
		assertEquals("Green Valley", rowText(list, 1, R.id.contract_item_tv_bname));
		// Nothing delivered yet: 5000 of 5000 is left, shown as 100%.
		assertEquals("100% left: 5000 / 5000", rowText(list, 1, R.id.contract_item_tv_amount));

		// a delivery logged on the contract: no amount is refused, 120 is what is left less
		list.performItemClick(null, 1, 1);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(act.getString(R.string.contract_buy_t_log_num), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 1);
		AlertDialog log = TestEnv.dialog();
		((EditText) log.findViewById(R.id.contract_dialog_log_et_num)).setText("120");
		log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 5000 - 120 = 4880 is left, and 4880 / 5000 = 97.6% is shown as 97%.
		TestEnv.waitFor("left drops", () -> "97% left: 4880 / 5000".equals(rowText(list, 1, R.id.contract_item_tv_amount)));
		assertEquals(1, TestEnv.stored("contract.log").size());
		JSONObject l = TestEnv.stored("contract.log").get(0);
		assertEquals(c.getLong("id"), l.getLong("fk"));
		// The delivery record keeps 120 as 12000, points at the contract through `fk`, and adds
		// the same amount to the contract's `used`.
		assertEquals(12000, l.getInt("num"));
		assertEquals(12000, TestEnv.stored("contract").get(0).getInt("used"));
	}

	/** With a supplier bound, the user opens adding another from the picker and backs out: none is picked. */
	@Test
	public void addSupplierBackedOut() throws Exception {
		ActMain main = TestEnv.openMe(TestEnv.login());
		main.findViewById(R.id.mt3_bt_contract).performClick();
		ActContract act = TestEnv.next(main, ActContract.class);
		ListView list = (ListView) act.findViewById(com.seldevan.common.R.id.bal_lv);
		TestEnv.waitFor("list", () -> list.getAdapter() != null);
		// Binds Green Valley by building the suppliers screen directly, before any add dialog, so
		// that the picker already lists it.
		bindSupplier(Robolectric.buildActivity(ActSuppliers.class, new Intent(act, ActSuppliers.class).putExtra("a", (byte) 1)).setup().get());

		list.getChildAt(0).performClick();
		AlertDialog add = TestEnv.dialog();
		add.findViewById(R.id.contract_dialog_add_et_supplier).performClick();
		TestEnv.waitFor("supplier picker", () -> TestEnv.dialog() != null && TestEnv.dialog() != add);
		shadowOf(TestEnv.dialog()).clickOnItem(1); // the item after Green Valley adds one
		ShadowActivity.IntentForResult rq = shadowOf(act).getNextStartedActivityForResult();
		// Backing out returns `RESULT_CANCELED`, and the supplier field must stay empty.
		shadowOf(act).receiveResult(rq.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("", ((EditText) add.findViewById(R.id.contract_dialog_add_et_supplier)).getText().toString());
	}

	/** Contracts list by status, highest first, then newest first. */
	@Test
	public void sortedByStatusThenNewest() throws Exception {
		java.util.List<BeanContractBuy> list = new java.util.ArrayList<BeanContractBuy>();
		// Pairs of id and status. Two contracts have status 0 and two have status 1.
		long[][] rows = { { 1, 0 }, { 2, 1 }, { 3, 0 }, { 4, 1 } };
		for (long[] r : rows) {
			list.add(new BeanContractBuy(new JSONObject().put("id", r[0]).put("status", r[1])));
		}
		// Status 1 comes before status 0; within a status, the larger id comes first. So ids 4 and
		// 2 come first, then 3 and 1.
		LogicContract.sortList(list);
		long[] ids = new long[4];
		for (int i = 0; i < 4; i++) {
			ids[i] = list.get(i).getId();
		}
		org.junit.Assert.assertArrayEquals(new long[] { 4, 2, 3, 1 }, ids);
	}
}
