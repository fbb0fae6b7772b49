package com.vellerix.mer.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Binding a cloud printer from its screen: the typed serial and brand go to the backend stand-in,
 * and a serial too short for the chosen brand is refused on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrinterTest {

	@Before
	public void setUp() throws Exception {
		System.setProperty("bbg.ip", "http://127.0.0.1:" + StubServer.start(0));
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void bindTypedSerial() throws Exception {
		ActCloud act = Robolectric.buildActivity(ActCloud.class).setup().get();
		((RadioButton) act.findViewById(R.id.apc_rb_jiabo)).setChecked(true);
		assertEquals(act.getString(R.string.printer_sn_jiabo), ((TextView) act.findViewById(R.id.apc_tv_sn)).getText().toString());
		((EditText) act.findViewById(R.id.apc_et_sn)).setText("JB1234");
		act.findViewById(R.id.apc_bt_bind).performClick();
		assertEquals(act.getString(R.string.printer_sn_jiabo) + act.getString(R.string.sapc_t_sn_error), ShadowToast.getTextOfLatestToast());

		((EditText) act.findViewById(R.id.apc_et_sn)).setText("JB12345678901234567");
		act.findViewById(R.id.apc_bt_bind).performClick();
		assertTrue(act.isFinishing());
		assertEquals("JB12345678901234567", shadowOf(act).getResultIntent().getStringExtra("A"));
		long end = System.currentTimeMillis() + 10000;
		while (!act.getString(R.string.sapc_t_add_suc).equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("no answer", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<JSONObject> printers = StubServer.collection("printer");
		JSONObject bound = printers.get(printers.size() - 1);
		assertEquals("JB12345678901234567", bound.getString("msn"));
		assertEquals(2, bound.getInt("brand"));
		assertEquals("JB12345678901234567", ShopBean.getIns().getPrinterSn());
		assertTrue(DeviceCloud.getInstance(ShopBean.getIns()).isConn());
	}
}
