/*
 * Binds a cloud printer through the printers screen, the receipt printer's ActPrinterInfo and
 * ActCloud, each built from the intent the one before it started for a result. A six-character
 * Jiabo serial is refused with a toast, while a nineteen-character one finishes ActCloud with the
 * serial in extra "A". The test server then holds a printer record with brand 2 for the shop,
 * ShopBean keeps the serial and DeviceCloud reports connected. After the result is fed back,
 * saving ActPrinterInfo returns address "B", whose stored printer has the cloud connection type.
 */
package com.vellerix.mer.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.device.printer.ActPrinterInfo;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.PrinterJobsTest;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Binding a cloud printer from the receipt printer's settings (Me, printers, receipt), as the
 * logged-in shop: a serial too short for the chosen brand is refused on the screen; the typed
 * serial and brand go to the backend stand-in for the shop, and the bound printer is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrinterTest {

	@After
	public void tearDown() {
		// Logging out and stopping the server after each test keeps ShopBean and the stored
		// records from carrying over.
		ShopBean.getIns().loginOut();
		StubServer.stop();
	}

	@Test
	public void bindTypedSerial() throws Exception {
		Activity printers = PrinterJobsTest.openPrinters();
		printers.findViewById(R.id.pa_wpc_receipt).findViewById(R.id.pw_cb_cont).performClick();
		ActPrinterInfo info = Robolectric.buildActivity(ActPrinterInfo.class,
				shadowOf(printers).getNextStartedActivityForResult().intent).setup().get();
		info.findViewById(R.id.pai_v_cloud).performClick();
		Intent toCloud = shadowOf(info).getNextStartedActivityForResult().intent;
		ActCloud act = Robolectric.buildActivity(ActCloud.class, toCloud).setup().get();
		((RadioButton) act.findViewById(R.id.apc_rb_jiabo)).setChecked(true);
		assertEquals(act.getString(R.string.printer_sn_jiabo), ((TextView) act.findViewById(R.id.apc_tv_sn)).getText().toString());
		((EditText) act.findViewById(R.id.apc_et_sn)).setText("JB1234");
		act.findViewById(R.id.apc_bt_bind).performClick();
		assertEquals("Jiabo SN is too short", ShadowToast.getTextOfLatestToast());

		((EditText) act.findViewById(R.id.apc_et_sn)).setText("JB12345678901234567");
		act.findViewById(R.id.apc_bt_bind).performClick();
		// The screen finishes at once, while the binding finishes later and is polled through its
		// success toast.
		assertTrue(act.isFinishing());
		assertEquals("JB12345678901234567", shadowOf(act).getResultIntent().getStringExtra("A"));
		TestEnv.waitFor("bound", () -> act.getString(R.string.sapc_t_add_suc).equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> printersBound = StubServer.collection("printer");
		JSONObject bound = printersBound.get(printersBound.size() - 1);
		assertEquals("JB12345678901234567", bound.getString("msn"));
		// The Jiabo radio button is stored as brand 2, tied to the first stored shop's id.
		assertEquals(2, bound.getInt("brand"));
		assertEquals(StubServer.collection("shop").get(0).getLong("id"), bound.getLong("sid"));
		assertEquals("JB12345678901234567", ShopBean.getIns().getPrinterSn());
		assertTrue(DeviceCloud.getInstance(ShopBean.getIns()).isConn());

		// back on the settings, the cloud printer is shown and saved
		shadowOf(info).receiveResult(toCloud, Activity.RESULT_OK, shadowOf(act).getResultIntent());
		assertEquals(DeviceCloud.getInstance(ShopBean.getIns()).getNameDef().toString(),
				((TextView) info.findViewById(R.id.pai_tv_cloud)).getText().toString());
		info.findViewById(R.id.app_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		assertTrue(info.isFinishing());
		// Extra "B" is the address under which the printer was saved, used here to look it up
		// through PrintUtil.
		String addr = shadowOf(info).getResultIntent().getStringExtra("B");
		assertEquals(DeviceBase.CONN_TYPE_CLOUD, PrintUtil.getInstance(info).getPrinter(addr).getType());
	}
}
