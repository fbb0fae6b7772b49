package com.vellerix.mer.device.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.SharedPref;
import com.seldevan.mer.order.ActOrderDetail;
import net.duohuo.dhroid.view.PullToRefreshListView;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.ActBluetooth;
import com.vellerix.mer.device.ActWifi;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.DeviceBle;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import stub.printer.StubPrinter;

/**
 * The printer screens as a user drives them: a network printer found at a typed address (the
 * printer stand-in listens on 127.0.0.1:9100) bound to the receipt slot, its print log, and a
 * Bluetooth printer (Robolectric's shadows); then the rules of the address screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
	private StubPrinter stubPrinter;

	@After
	public void tearDown() throws Exception {
		if (stubPrinter != null) stubPrinter.stop();
		// the printers the app keeps for the process go, with their connections
		Context ctx = RuntimeEnvironment.getApplication();
		for (Printer p : PrintUtil.getInstance(ctx).getAllPrinter(ctx)) PrintUtil.getInstance(ctx).del(p.getAddr());
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent request;

	private Activity startForResult(Activity from, Class<? extends Activity> expected) {
		request = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(expected, request).setup().get();
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static void save(Activity act) {
		act.findViewById(R.id.app_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
	}

	/** Logs in and opens Me's printers screen (the cloud printer's test starts there too). */
	public static Activity openPrinters() throws Exception {
		LoginActivity login = TestEnv.login();
		Intent next = shadowOf(login).getNextStartedActivity();
		while (!ActMain.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(login).getNextStartedActivity();
		}
		ActMain main = Robolectric.buildActivity(ActMain.class, next).setup().get();
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		TestEnv.waitFor("me tab", () -> main.findViewById(R.id.mt3_bt_printer) != null);
		main.findViewById(R.id.mt3_bt_printer).performClick();
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActPrinter.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActPrinter.class, next).setup().get();
	}

	/** Me tab, printers, tick "receipt", add a network printer at a typed address, test print, save all. */
	@Test
	public void receiptSlotGetsANetworkPrinterTypedIn() throws Exception {
		final File out = File.createTempFile("printer", ".bin");
		stubPrinter = StubPrinter.start(9100, out);
		final Activity printers = openPrinters();
		View slot = printers.findViewById(R.id.pa_wpc_receipt);
		slot.findViewById(R.id.pw_cb_cont).performClick();
		Intent toInfo = shadowOf(printers).getNextStartedActivityForResult().intent;
		assertEquals(PrintCont.BIT_RECEIPT, toInfo.getIntExtra(ActPrinterInfo.INTENT_CONT, 0));
		final Activity info = Robolectric.buildActivity(ActPrinterInfo.class, toInfo).setup().get();
		info.findViewById(R.id.pai_v_wifi).performClick();

		final Activity wifi = startForResult(info, ActWifi.class);
		type(wifi, R.id.daw_et_ip0, "127");
		type(wifi, R.id.daw_et_ip1, "0");
		type(wifi, R.id.daw_et_ip2, "0");
		type(wifi, R.id.daw_et_ip3, "1");
		wifi.findViewById(R.id.daw_bt_conn).performClick();
		waitFor(() -> wifi.isFinishing());
		Intent rs = shadowOf(wifi).getResultIntent();
		assertEquals("127.0.0.1", rs.getStringExtra(ActWifi.INTNET_IP));
		assertEquals(9100, rs.getIntExtra(ActWifi.RESULT_PORT, 0));

		shadowOf(info).receiveResult(request, Activity.RESULT_OK, rs);
		assertEquals("127.0.0.1", ((TextView) info.findViewById(R.id.pai_tv_wifi)).getText().toString());
		info.findViewById(R.id.pp_tv_test).performClick();
		final byte[] expected = ("\u001ba\u0000\u001d!\u0011" + ShopBean.getIns().getName() + "\n"
				+ info.getString(R.string.ip_bt_test_suc) + "\n\n\n\n\n").getBytes("GB18030");
		waitFor(() -> out.length() >= expected.length);
		assertArrayEquals(expected, Files.readAllBytes(out.toPath()));

		type(info, R.id.pp_et_name, "Front desk");
		save(info);
		waitFor(() -> info.isFinishing());
		assertTrue(DBPrinter.getIns(info).isExistAddrPhy("127.0.0.1"));

		shadowOf(printers).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		assertEquals("Front desk", ((TextView) slot.findViewById(R.id.pw_tv_name)).getText().toString());
		slot.findViewById(R.id.pwc_rb_receipt_big).performClick();
		printers.findViewById(R.id.pa_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		assertTrue(printers.isFinishing());
		assertEquals(PrintCont.BIT_RECEIPT, SharedPref.getIns().getPrintCont() & PrintCont.BIT_RECEIPT);
		Printer saved = null;
		for (Printer p : DBPrinter.getIns(info).initAllPrinter(info)) {
			if ("127.0.0.1".equals(p.getAddr())) saved = p;
		}
		assertEquals("Front desk", saved.getName().toString());
		assertEquals(FormatBase.PRINT_WIDTH_57, saved.getWidth());
		assertEquals(PrintCont.BIT_RECEIPT, saved.getCont());
		assertEquals(Printer.FORMAT_RECEIPT_BIG, saved.getFormat());
		assertEquals(saved.getAddr(), PrintUtil.getInstance(info).getPrinterNew(info, PrintCont.BIT_RECEIPT).getAddr());
	}

	/** A new order's receipt, printed from its detail screen, reaches the receipt printer. */
	@Test
	public void orderReceiptPrintsOnTheReceiptPrinter() throws Exception {
		final File out = File.createTempFile("printer", ".bin");
		stubPrinter = StubPrinter.start(9100, out);
		TestEnv.startServer();
		ShopBean.getIns().loginOut();
		LoginActivity login = TestEnv.login();
		ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
		android.support.v4.view.ViewPager vp = main.findViewById(R.id.bat_vp);
		final ListView lv = ((PullToRefreshListView) vp.getAdapter().instantiateItem(vp, 1)).getRefreshableView();
		// the order is listed before a receipt printer is set: a new order that arrives while one is
		// set is printed at once and moves on to the accepted orders
		TestEnv.waitFor("new orders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		// the receipt printer as the printer screens save it
		Printer printer = new Printer("127.0.0.1", 9100);
		printer.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, true);
		printer.setName("Front desk");
		printer.setCont(PrintCont.BIT_RECEIPT);
		PrintUtil.getInstance(main).addPrinter(printer);
		AppContext.printCont = PrintCont.BIT_RECEIPT;
		lv.getAdapter().getView(0, null, lv).performClick();
		final Activity detail = Robolectric.buildActivity(ActOrderDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final TextView tvStatus = detail.findViewById(R.id.aod_tv_status);
		TestEnv.waitFor("detail", () -> tvStatus.getText().length() > 0);
		detail.findViewById(R.id.od_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		final byte[] cut = "\u001dVB\u0000".getBytes("GB18030");
		TestEnv.waitFor("receipt", () -> endsWith(out, cut));
		String got = new String(Files.readAllBytes(out.toPath()), "GB18030");
		assertTrue(got, got.startsWith("\u001b2\u001d!\u0001\u001ba\u0001" + ShopBean.getIns().getName() + "\n"));
		assertTrue(got, got.contains("Amy"));
		// the printed order is accepted and its detail closes
		TestEnv.waitFor("accepted", () -> detail.isFinishing());
	}

	private static boolean endsWith(File f, byte[] tail) {
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			return b.length >= tail.length && java.util.Arrays.equals(tail, java.util.Arrays.copyOfRange(b, b.length - tail.length, b.length));
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** A printer's log, opened from its settings screen, prints again what it printed. */
	@Test
	public void printLogPrintsAgain() throws Exception {
		final File out = File.createTempFile("printer", ".bin");
		stubPrinter = StubPrinter.start(9100, out);
		Context ctx = RuntimeEnvironment.getApplication();
		Printer printer = new Printer("127.0.0.1", 9100);
		printer.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false);
		printer.setCont(PrintCont.BIT_RECEIPT);
		PrintUtil.getInstance(ctx).addPrinter(printer);
		BeanPrintLog log = new BeanPrintLog(printer);
		log.setCont("Order 7\n");
		new DBPrintLog(ctx).insert(log);

		Activity info = Robolectric.buildActivity(ActPrinterInfo.class, new Intent()
				.putExtra(ActPrinterInfo.INTENT_CONT, PrintCont.BIT_RECEIPT)
				.putExtra(ActPrinterInfo.INTENT_ADDR, "127.0.0.1")).setup().get();
		ListView logs = info.findViewById(R.id.pp_lv_log);
		shadowOf(logs).populateItems();
		shadowOf(logs).performItemClick(0);
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(ActPrintLog.class.getName(), next.getComponent().getClassName());
		Activity act = Robolectric.buildActivity(ActPrintLog.class, next).setup().get();
		assertEquals("Order 7\n", ((TextView) act.findViewById(R.id.pal_tv)).getText().toString());
		act.findViewById(R.id.pal_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		waitFor(() -> out.length() >= 8);
		assertEquals("Order 7\n", new String(Files.readAllBytes(out.toPath()), "GB18030"));
	}

	/** The label slot takes no receipt printer; a printer deleted from its slot leaves it unticked. */
	@Test
	public void printerSlotRules() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Printer printer = new Printer("127.0.0.1", 9100);
		printer.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false);
		printer.setName("Front desk");
		printer.setCont(PrintCont.BIT_RECEIPT);
		PrintUtil.getInstance(ctx).addPrinter(printer);
		AppContext.printCont = PrintCont.BIT_RECEIPT;
		Activity printers = Robolectric.buildActivity(ActPrinter.class).setup().get();
		View receipt = printers.findViewById(R.id.pa_wpc_receipt), label = printers.findViewById(R.id.pa_wpc_label);
		assertEquals("Front desk", ((TextView) receipt.findViewById(R.id.pw_tv_name)).getText().toString());

		label.findViewById(R.id.pw_cb_cont).performClick();
		android.app.AlertDialog choice = TestEnv.dialog();
		shadowOf(choice.getListView()).performItemClick(0);
		assertEquals(printers.getString(R.string.ac_dm_choice_printer_for_goods_label_error), ShadowToast.getTextOfLatestToast());
		choice.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, ((android.widget.CheckBox) label.findViewById(R.id.pw_cb_cont)).isChecked());

		receipt.findViewById(R.id.pw_tv_name).performLongClick();
		TestEnv.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, ((android.widget.CheckBox) receipt.findViewById(R.id.pw_cb_cont)).isChecked());
		assertEquals(null, PrintUtil.getInstance(ctx).getPrinter("127.0.0.1"));
		assertEquals(false, DBPrinter.getIns(ctx).isExistAddrPhy("127.0.0.1"));
	}

	/** Nothing answers on either port: the user is asked, and saving keeps the first port. */
	@Test
	public void wifiUnreachableTriesTheSecondPortThenSavesTheFirst() throws Exception {
		final Activity wifi = Robolectric.buildActivity(ActWifi.class,
				new Intent().putExtra(ActWifi.INTNET_IP, "127.0.0.1")).setup().get();
		wifi.findViewById(R.id.daw_bt_conn).performClick();
		waitFor(() -> TestEnv.dialog() != null);
		TestEnv.dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wifi.isFinishing());
		assertEquals("127.0.0.1", shadowOf(wifi).getResultIntent().getStringExtra(ActWifi.INTNET_IP));
		assertEquals(9100, shadowOf(wifi).getResultIntent().getIntExtra(ActWifi.RESULT_PORT, 0));
	}

	/** An octet over 255 is taken back to what was typed before; an empty one stops the connect. */
	@Test
	public void wifiOctetRules() throws Exception {
		Activity wifi = Robolectric.buildActivity(ActWifi.class).setup().get();
		EditText ip0 = wifi.findViewById(R.id.daw_et_ip0);
		ip0.append("2");
		ip0.append("5");
		ip0.append("6");
		assertEquals("25", ip0.getText().toString());
		assertEquals(wifi.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
		wifi.findViewById(R.id.daw_bt_conn).performClick();
		assertEquals(wifi.getString(R.string.ip_illegal), ShadowToast.getTextOfLatestToast());
		assertEquals(false, wifi.isFinishing());
	}

	@Test
	public void bluetoothPrinterPairedIsSavedAndPrintsOverRfcomm() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bta).setEnabled(true);
		BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(bonded).setName("Kitchen BT");
		shadowOf(bta).setBondedDevices(Collections.singleton(bonded));

		final ActPrinterInfo info = Robolectric.buildActivity(ActPrinterInfo.class,
				new Intent().putExtra(ActPrinterInfo.INTENT_CONT, PrintCont.BIT_DISPATCH)).setup().get();
		info.findViewById(R.id.pai_v_bt).performClick();
		final ActBluetooth bt = (ActBluetooth) startForResult(info, ActBluetooth.class);
		android.widget.ListView lvBond = bt.findViewById(R.id.dab_lv_bond);
		assertEquals(1, lvBond.getAdapter().getCount());

		shadowOf(lvBond).performItemClick(0);
		assertTrue(bt.isFinishing());
		Intent rs = shadowOf(bt).getResultIntent();
		assertEquals("00:11:22:33:44:55", rs.getStringExtra("A"));

		shadowOf(info).receiveResult(request, Activity.RESULT_OK, rs);
		assertEquals("Kitchen BT\n00:11:22:33:44:55",
				((TextView) info.findViewById(R.id.pai_tv_bt)).getText().toString());
		assertEquals("Kitchen BT", ((EditText) info.findViewById(R.id.pp_et_name)).getText().toString());
		save(info);
		waitFor(() -> info.isFinishing());
		Printer saved = PrintUtil.getInstance(info).getPrinter("00:11:22:33:44:55");
		assertEquals(PrintCont.BIT_DISPATCH, saved.getCont());

		// what is written to the printer goes out through its RFCOMM socket
		final boolean[] ok = new boolean[1];
		saved.write(new BbgWriter("Hello\n") {
			@Override
			public void suc() { ok[0] = true; }
		});
		waitFor(() -> ok[0]);
		InputStream sink = shadowOf(socketOf(saved)).getOutputStreamSink();
		byte[] got = new byte[6];
		assertEquals(6, sink.read(got));
		assertArrayEquals("Hello\n".getBytes("GB18030"), got);
	}

	/** A device the search finds shows once however often it is reported, and is connected when picked. */
	@Test
	public void bluetoothSearchFindsAndConnects() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final Activity bt = Robolectric.buildActivity(ActBluetooth.class).setup().get();
		bt.findViewById(R.id.dab_tv_search).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		for (int i = 0; i < 2; i++) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView lvUnbond = bt.findViewById(R.id.dab_lv_unbond);
		assertEquals(1, lvUnbond.getAdapter().getCount());
		shadowOf(lvUnbond).performItemClick(0);
		assertEquals(bt.getString(R.string.ab_tv_seach_suspend), ((TextView) bt.findViewById(R.id.dab_tv_search_rs)).getText().toString());
		waitFor(() -> bt.isFinishing());
		assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(bt).getResultIntent().getStringExtra("A"));
		assertTrue(DeviceBle.getInstance("AA:BB:CC:DD:EE:FF").isConn());
	}

	private static android.bluetooth.BluetoothSocket socketOf(Printer printer) throws Exception {
		java.lang.reflect.Field f = DeviceBle.class.getDeclaredField("_socket");
		f.setAccessible(true);
		return (android.bluetooth.BluetoothSocket) f.get(printer.getDevice());
	}
	/** On a new printer's screen, a log row tapped before a device is chosen asks for a printer. */
	@Test
	public void logRowBeforeAPrinterIsChosenAsksForOne() throws Exception {
		Printer printer = new Printer("127.0.0.1", 9100);
		printer.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false);
		BeanPrintLog log = new BeanPrintLog(printer);
		log.setCont("Order 7\n");
		new DBPrintLog(RuntimeEnvironment.getApplication()).insert(log);
		Activity info = Robolectric.buildActivity(ActPrinterInfo.class,
				new Intent().putExtra(ActPrinterInfo.INTENT_CONT, PrintCont.BIT_RECEIPT)).setup().get();
		info.findViewById(R.id.pp_rb_57).performClick();
		ListView logs = info.findViewById(R.id.pp_lv_log);
		shadowOf(logs).populateItems();
		shadowOf(logs).performItemClick(0);
		assertEquals(info.getString(R.string.api_t_no_printer), ShadowToast.getTextOfLatestToast());
	}
	/** A printer that can't be reached for the kitchen slot is rebound from the error dialog for that slot. */
	@Test
	public void unreachablePrinterIsReboundForTheSlot() throws Exception {
		Printer printer = new Printer("127.0.0.1", 9100);
		printer.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false);
		printer.setCont(PrintCont.BIT_RECEIPT);
		PrintUtil.getInstance(RuntimeEnvironment.getApplication()).addPrinter(printer);
		AppContext.printCont = PrintCont.BIT_RECEIPT;
		Activity printers = Robolectric.buildActivity(ActPrinter.class).setup().get();
		printers.findViewById(R.id.pa_wpc_kitchen).findViewById(R.id.pw_cb_cont).performClick();
		shadowOf(TestEnv.dialog().getListView()).performItemClick(0);
		waitFor(() -> TestEnv.dialog() != null
				&& printers.getString(R.string.ap_dm_conn_error).equals(shadowOf(TestEnv.dialog()).getMessage().toString()));
		TestEnv.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toInfo = shadowOf(printers).getNextStartedActivityForResult().intent;
		assertEquals(PrintCont.BIT_DISPATCH, toInfo.getIntExtra(ActPrinterInfo.INTENT_CONT, 0));
	}

	/** The receipt slot rebound to another printer shows and sets that printer's format. */
	@Test
	public void receiptFormatFollowsTheReboundPrinter() throws Exception {
		stubPrinter = StubPrinter.start(9100, File.createTempFile("printer", ".bin"));
		Context ctx = RuntimeEnvironment.getApplication();
		Printer first = new Printer("127.0.0.2", 9100);
		first.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false);
		first.setCont(PrintCont.BIT_RECEIPT);
		first.setFormat(Printer.FORMAT_RECEIPT_BIG);
		PrintUtil.getInstance(ctx).addPrinter(first);
		Printer second = new Printer("127.0.0.1", 9100);
		second.set(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false);
		PrintUtil.getInstance(ctx).addPrinter(second);
		AppContext.printCont = PrintCont.BIT_RECEIPT;
		Activity printers = Robolectric.buildActivity(ActPrinter.class).setup().get();
		WdPrinterCont receipt = printers.findViewById(R.id.pa_wpc_receipt);
		android.widget.RadioButton big = receipt.findViewById(R.id.pwc_rb_receipt_big);
		assertTrue(big.isChecked());

		receipt.findViewById(R.id.pw_tv_rebind).performClick();
		ListView choice = TestEnv.dialog().getListView();
		int pos = "127.0.0.1".equals(((Printer) choice.getAdapter().getItem(0)).getAddr()) ? 0 : 1;
		shadowOf(choice).performItemClick(pos);
		waitFor(() -> "127.0.0.1".equals(receipt.getPrinter().getAddr()));
		assertEquals(false, big.isChecked());
		big.performClick();
		assertEquals(Printer.FORMAT_RECEIPT_BIG, receipt.getPrinter().getFormat());
		assertEquals(Printer.FORMAT_RECEIPT_BIG, PrintUtil.getInstance(ctx).getPrinter("127.0.0.2").getFormat());
	}

	/** The last digit of an octet can be taken back and typed again. */
	@Test
	public void wifiOctetCanBeCleared() throws Exception {
		Activity wifi = Robolectric.buildActivity(ActWifi.class).setup().get();
		EditText ip0 = wifi.findViewById(R.id.daw_et_ip0);
		ip0.append("1");
		ip0.getText().clear();
		assertEquals("", ip0.getText().toString());
		ip0.append("2");
		assertEquals("2", ip0.getText().toString());
	}
}
