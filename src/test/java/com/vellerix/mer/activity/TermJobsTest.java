package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.device.TermCtrl;
import com.vellerix.mer.service.ServiceBle;
import com.vellerix.mer.service.ServiceWifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.net.Socket;

/** A customer-facing terminal joins the shop's phone over Wi-Fi or Bluetooth, shows up as connected and has its orders answered. */
@RunWith(RobolectricTestRunner.class)
public class TermJobsTest {

	@Test
	public void terminalConnectsOverWifi() throws Exception {
		TestEnv.login();
		Intent in = new Intent().putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, true);
		ActTerm act = Robolectric.buildActivity(ActTerm.class, in).setup().get();
		act.findViewById(R.id.abt_rb_wifi).performClick();
		Intent service = shadowOf(act).getNextStartedService();
		while (!ServiceWifi.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(act).getNextStartedService(); // those that login started come first
		}
		assertTrue(service.getBooleanExtra(ServiceWifi.INTENT_EXTRA_IS_SERVER, false));

		Robolectric.buildService(ServiceWifi.class, service).create().startCommand(0, 1);
		Socket terminal = null;
		long end = System.currentTimeMillis() + 10000;
		while (terminal == null) {
			try {
				terminal = new Socket("127.0.0.1", 54322);
			} catch (java.io.IOException notYet) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		}
		try {
			ListView connected = act.findViewById(R.id.abt_lv_connected);
			TestEnv.waitFor("connected", () -> connected.getAdapter().getCount() == 1);
			android.view.View row = connected.getAdapter().getView(0, null, connected);
			assertEquals(act.getString(R.string.conn_status_suc), ((android.widget.TextView) row.findViewById(R.id.ibd_tv_status)).getText().toString());
			// an order of twenty goods, longer than one read, is taken and answered
			String one = "{\"id\":900,\"name\":\"Beef noodles\",\"abbr\":\"B\",\"numPre\":5,\"comps\":[{\"amount\":1}]}";
			StringBuilder goods = new StringBuilder(one);
			for (int i = 1; i < 20; i++) goods.append(',').append(one);
			terminal.setSoTimeout(10000);
			terminal.getOutputStream().write(("2a{\"sn\":\"3\",\"time\":1003,\"goods\":[" + goods + "]}").getBytes("UTF-8"));
			byte[] answer = new byte[16];
			int n = terminal.getInputStream().read(answer);
			assertEquals("121003", new String(answer, 0, n, "UTF-8"));
			// the kitchen terminals' screen does not list the buyer terminal
			ActTerm kitchen = Robolectric.buildActivity(ActTerm.class,
					new Intent().putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, false)).setup().get();
			assertEquals(0, ((ListView) kitchen.findViewById(R.id.abt_lv_connected)).getAdapter().getCount());
		} finally {
			terminal.close();
		}
	}

	@Test
	public void terminalConnectsOverBluetooth() throws Exception {
		TestEnv.login();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActTerm act = Robolectric.buildActivity(ActTerm.class,
				new Intent().putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, true)).setup().get();
		act.findViewById(R.id.abt_rb_ble).performClick();
		Intent service = shadowOf(act).getNextStartedService();
		while (!ServiceBle.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(act).getNextStartedService();
		}
		ServiceController<ServiceBle> controller = Robolectric.buildService(ServiceBle.class, service).create().startCommand(0, 1);
		ServiceBle ble = controller.get();
		java.lang.reflect.Field f = ServiceBle.class.getDeclaredField("_bleServerSocket");
		f.setAccessible(true);
		BluetoothSocket terminal = shadowOf((BluetoothServerSocket) f.get(ble))
				.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
		try {
			ListView connected = act.findViewById(R.id.abt_lv_connected);
			TestEnv.waitFor("connected", () -> connected.getAdapter().getCount() == 1);
			android.view.View row = connected.getAdapter().getView(0, null, connected);
			assertEquals(act.getString(R.string.conn_status_suc), ((android.widget.TextView) row.findViewById(R.id.ibd_tv_status)).getText().toString());
		} finally {
			shadowOf(terminal).getInputStreamFeeder().close();
			TermCtrl.getInstance(act).delBuyer("00:11:22:33:44:66"); // the terminals stay for the process
			controller.destroy();
		}
	}
}
