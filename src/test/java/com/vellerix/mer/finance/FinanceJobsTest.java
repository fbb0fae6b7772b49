/*
 * Robolectric tests that drive the shop's finance screens with a user logged in: accounts and
 * their withdrawal log, income and bills, picking a card for a withdrawal, and adding a card. Each
 * screen is built directly or from the intent the previous screen started. Results are handed back
 * by feeding the child screen's result code and intent into the parent's receiveResult. Values
 * that arrive asynchronously are awaited with TestEnv.waitFor before they are asserted. The card
 * tests post card records through TestEnv.post before a screen opens, and read the records back
 * through TestEnv.stored("card").
 */
package com.vellerix.mer.finance;

import static com.vellerix.mer.TestEnv.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop's money: accounts and their draw log, income and withdrawable amount, bills, bank cards. */
@RunWith(RobolectricTestRunner.class)
public class FinanceJobsTest {

	/**
	 * Runs before every test, so each case starts from a fresh TestEnv.login().
	 */
	@Before
	public void login() throws Exception {
		// The login activity returned here is not needed, because every test builds its own
		// screens.
		TestEnv.login();
	}

	@Test
	public void accountsAndDrawLog() throws Exception {
		ActFinanceNew act = Robolectric.buildActivity(ActFinanceNew.class).setup().get();
		ListView lv = act.findViewById(com.seldevan.common.R.id.bal_lv);
		// The account list fills asynchronously, so the test waits for exactly one row before it
		// reads anything.
		TestEnv.waitFor("accounts", () -> lv.getAdapter().getCount() == 1);
		// populateItems lays out the adapter's rows; without it, getChildAt(0) would have no row
		// to return.
		shadowOf(lv).populateItems();
		android.view.View row = lv.getChildAt(0);
		assertEquals("Shop wallet", ((TextView) row.findViewById(R.id.ifp_tv_name)).getText().toString());
		assertEquals("¥500", ((TextView) row.findViewById(R.id.ifp_tv_num)).getText().toString());
		// The draw-log button on the first row starts ActFinanceDrawLog, which is built from that
		// started intent.
		row.findViewById(R.id.ifp_bt_draw_log).performClick();

		ActFinanceDrawLog log = Robolectric.buildActivity(ActFinanceDrawLog.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// the day of the first of the wallet's two withdrawals, picked for both ends of the range
		for (int end : new int[] { R.id.wqd_tv_begin, R.id.wqd_tv_end }) {
			log.findViewById(end).performClick();
			DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePickerDialog.updateDate takes a zero-based month. The same day is set for both
			// the begin and end fields, so the query covers that one day.
			day.updateDate(2023, 10, 18);
			day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work posted by the OK button, so the field is set
			// before the next picker opens.
			shadowOf(Looper.getMainLooper()).idle();
		}
		log.findViewById(R.id.wqd_bt_query).performClick();
		// The count text turns to "1" once the query answers, because only one withdrawal falls on
		// the chosen day.
		TestEnv.waitFor("draw log", () -> text(log, R.id.afdl_tv_num).equals("1"));
		assertEquals("¥200", text(log, R.id.afdl_tv_money));
	}

	@Test
	public void incomeAndBill() throws Exception {
		ActFinance act = Robolectric.buildActivity(ActFinance.class).setup().get();
		// The shown amounts are compared as strings, currency sign included.
		TestEnv.waitFor("withdrawable", () -> text(act, R.id.af_tv_can).equals("¥500"));
		assertEquals("¥888", text(act, R.id.af_tv_total));
		// The title bar's right button opens the bill screen, passing the wallet id 7001 under
		// extra "A".
		act.findViewById(R.id.af_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		Intent bill = shadowOf(act).getNextStartedActivity();
		assertEquals(7001L, bill.getLongExtra("A", 0));
		ActFinanceBill acb = Robolectric.buildActivity(ActFinanceBill.class, bill).setup().get();
		// The previous period is chosen first, because the one bill lies there.
		acb.findViewById(R.id.afi_rb_period_pre).performClick();
		ListView lv = acb.findViewById(R.id.afb_lv);
		TestEnv.waitFor("bills", () -> lv.getAdapter().getCount() == 1);
		// the bill lies in the last period, none today
		acb.findViewById(R.id.afi_rb_today).performClick();
		// With no bill for today, the list is replaced by the visible alert view.
		TestEnv.waitFor("no bills", () -> acb.findViewById(R.id.afb_tv_alert).getVisibility() == View.VISIBLE);
	}

	/**
	 * With no default card the screen asks for one; the card picked takes the withdrawal, whose fee the wallet sets,
	 * and is the default the screen shows next time, until another is picked; another wallet's card is not listed.
	 */
	@Test
	public void withdrawalToThePickedCard() throws Exception {
		// Two cards are posted for wallet 7001 and one for wallet 7002, all with status=1. The
		// default-card test below posts status=2 for a card that shows as the default.
		TestEnv.post("add_card", "parseId=7001&no=6222000011112222&type=0&company=Test%20Bank&status=1");
		TestEnv.post("add_card", "parseId=7001&no=6222000099990000&type=0&company=Other%20Bank&status=1");
		TestEnv.post("add_card", "parseId=7002&no=6222000055556666&type=0&company=Far%20Bank&status=1");
		ActFinance act = Robolectric.buildActivity(ActFinance.class).setup().get();
		// No card has the default status yet, so the screen opens by asking for one.
		TestEnv.waitFor("no-card prompt", () -> TestEnv.dialog() != null);
		assertEquals(act.getString(R.string.af_dm_no_card), shadowOf(TestEnv.dialog()).getMessage().toString());
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// req keeps the request intent, so the picked card's result can be delivered back against
		// it.
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		ActFinanceCard cards = Robolectric.buildActivity(ActFinanceCard.class, req.intent).setup().get();
		ListView lv = cards.findViewById(R.id.finance_card_list);
		// Only wallet 7001's two cards are listed.
		TestEnv.waitFor("cards", () -> lv.getAdapter().getCount() == 2);
		TestEnv.pick(lv, 0);
		cards.findViewById(R.id.afc_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		// The card screen's result is passed back to the finance screen, as the system would do
		// when the picker closes.
		shadowOf(act).receiveResult(req.intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());

		((EditText) act.findViewById(R.id.af_tv_draw)).setText("120.5");
		act.findViewById(R.id.af_bt_confirm).performClick();
		// The confirm button opens a dialog whose view is the password field.
		AlertDialog passwd = TestEnv.dialog();
		((EditText) shadowOf(passwd).getView()).setText("123456");
		passwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("applied", () -> act.findViewById(R.id.af_tv_apply).getVisibility() == View.VISIBLE);
		String applied = text(act, R.id.af_tv_apply);
		// Only the tail is asserted: the card number, the bank, the typed amount and the fee.
		assertTrue(applied, applied.endsWith(" to 6222000011112222\nTest Bank; amount ¥120.5, fee ¥2."));
		assertEquals("Applied", ShadowToast.getTextOfLatestToast());

		// A fresh finance screen shows the card picked above as its default.
		ActFinance again = Robolectric.buildActivity(ActFinance.class).setup().get();
		TestEnv.waitFor("default card", () -> text(again, R.id.af_tv_card).equals("6222000011112222\nTest Bank"));
		again.findViewById(R.id.af_tv_card).performClick();
		req = shadowOf(again).getNextStartedActivityForResult();
		ActFinanceCard change = Robolectric.buildActivity(ActFinanceCard.class, req.intent).setup().get();
		ListView lvChange = change.findViewById(R.id.finance_card_list);
		TestEnv.waitFor("cards again", () -> lvChange.getAdapter().getCount() == 2);
		TestEnv.pick(lvChange, 1);
		change.findViewById(R.id.afc_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		// The test polls until the second stored card record has status 2. A read that throws
		// counts as not yet.
		TestEnv.waitFor("default sent", () -> {
			try {
				return TestEnv.stored("card").get(1).optInt("status") == 2;
			} catch (Exception e) {
				return false;
			}
		});
		ActFinance last = Robolectric.buildActivity(ActFinance.class).setup().get();
		TestEnv.waitFor("new default card", () -> text(last, R.id.af_tv_card).equals("6222000099990000\nOther Bank"));
	}

	@Test
	public void cardAdded() throws Exception {
		// The card screen takes the wallet id as a long under "parseId".
		Intent in = new Intent().putExtra("parseId", 7001L);
		ActFinanceCard cards = Robolectric.buildActivity(ActFinanceCard.class, in).setup().get();
		cards.findViewById(R.id.finance_card_add).performClick();
		ShadowActivity.IntentForResult req = shadowOf(cards).getNextStartedActivityForResult();
		ActFinanceCardAdd add = Robolectric.buildActivity(ActFinanceCardAdd.class, req.intent).setup().get();
		// the first card type, which saves an Alipay account (type 1)
		assertEquals("Alipay account", ((android.widget.Spinner) add.findViewById(R.id.finance_card_add_type)).getSelectedItem());
		((EditText) add.findViewById(R.id.finance_card_add_account)).setText("owner@pay.example");
		((EditText) add.findViewById(R.id.finance_card_add_account_again)).setText("owner@pay.example");
		((EditText) add.findViewById(R.id.finance_card_add_name)).setText("Owner");
		((EditText) add.findViewById(R.id.finance_card_add_idno)).setText("110101199001011234");
		add.findViewById(R.id.finance_card_add_apply).performClick();
		AlertDialog passwd = TestEnv.dialog();
		((EditText) shadowOf(passwd).getView()).setText("123456");
		passwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait ends when the apply button hides, or when a dialog other than the password
		// dialog appears.
		TestEnv.waitFor("card added", () -> add.findViewById(R.id.finance_card_add_apply).getVisibility() != android.view.View.VISIBLE
				|| TestEnv.dialog() != passwd && TestEnv.dialog() != null);
		// The stored record keeps the typed account, the wallet id from the intent, and type 1.
		JSONObject card = TestEnv.stored("card").get(0);
		assertEquals("owner@pay.example", card.getString("no"));
		assertEquals(7001L, card.getLong("parseId"));
		assertEquals(1, card.getInt("type"));

		// Pressing back finishes the add screen, and its result then refreshes the applied-cards
		// list.
		add.onBackPressed();
		shadowOf(cards).receiveResult(req.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		ListView applied = cards.findViewById(R.id.finance_card_applied_list);
		assertEquals(1, applied.getAdapter().getCount());
		assertTrue(applied.getAdapter().getItem(0).toString().contains("owner@pay.example"));
	}

	@Test
	public void defaultCardConfirmedAsShown() throws Exception {
		// This card is posted with status=2, so the finance screen shows it as the default at
		// once.
		TestEnv.post("add_card", "parseId=7001&no=6222000011112222&type=0&company=Test%20Bank&status=2");
		ActFinance act = Robolectric.buildActivity(ActFinance.class).setup().get();
		TestEnv.waitFor("default card", () -> text(act, R.id.af_tv_card).equals("6222000011112222\nTest Bank"));
		act.findViewById(R.id.af_tv_card).performClick();
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		ActFinanceCard cards = Robolectric.buildActivity(ActFinanceCard.class, req.intent).setup().get();
		ListView lv = cards.findViewById(R.id.finance_card_list);
		// Only the one card exists, so it is the only row.
		TestEnv.waitFor("cards", () -> lv.getAdapter().getCount() == 1);
		// the default card stands checked: confirmed as it is
		cards.findViewById(R.id.afc_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		// Confirming without picking a row returns the default card as the result.
		shadowOf(act).receiveResult(req.intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
		((EditText) act.findViewById(R.id.af_tv_draw)).setText("120.5");
		// With a card already chosen, confirming goes straight to the password dialog.
		act.findViewById(R.id.af_bt_confirm).performClick();
		// the password is asked for, not a card
		assertTrue(shadowOf(TestEnv.dialog()).getView() instanceof EditText);
	}
}
