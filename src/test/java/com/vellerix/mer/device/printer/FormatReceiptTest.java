package com.vellerix.mer.device.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.seldevan.mer.order.BeanOrderGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the receipt formats build from an order and from a test print, checked as the bytes the
 * printer gets (ESC/POS commands, GB18030 text, columns counted in GB18030 bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class FormatReceiptTest {
	private static final String L = "\u001ba\u0000", C = "\u001ba\u0001", R_ = "\u001ba\u0002";
	private static final String N = "\u001d!\u0000", M = "\u001d!\u0001", BIG = "\u001d!\u0011";
	private static final String B = "\u001bE\u0001", B0 = "\u001bE\u0000", CUT = "\u001dVB\u0000";
	private static final String SP_DEF = "\u001b2", SP0 = "\u001b3\u0000";

	private Resources res;
	private String shop;

	@Before
	public void setUp() {
		res = RuntimeEnvironment.getApplication().getResources();
		shop = ShopBean.getIns().getName();
	}

	private static String sp(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(' ');
		return sb.toString();
	}

	private static String dashes(int n) {
		return sp(n).replace(' ', '-');
	}

	private static byte[] gb(String s) throws Exception {
		return s.getBytes("GB18030");
	}

	private Printer printer(int width, int height, String align, boolean cut) {
		Printer p = new Printer("127.0.0.1", 9100);
		p.set(width, height, align, cut);
		return p;
	}

	private static BeanOrderGoods goods(String name, int price, int amount) throws Exception {
		return new BeanOrderGoods(new JSONObject().put("name", name).put("price", price).put("num", amount));
	}

	private static IOrderReceipt order(final BeanOrderGoods[] goods, final int payMethod) {
		return new IOrderReceipt() {
			public int getSn() { return 12345; }
			public Integer getFreight() { return 500; }
			public String getTimeExpe() { return null; }
			public int getPayPoint() { return 0; }
			public String getName() { return "Li"; }
			public String getTel() { return "13800000000"; }
			public String getAddr() { return "1 Main St"; }
			public String getTitle() { return null; }
			public String getRemark() { return "no onion"; }
			public BeanOrderGoods[] getListGoods() { return goods; }
			public int getPayMethod() { return payMethod; }
			public int getFeeSub() { return 0; }
			public String getOrgBuy() { return null; }
			public long getOrderTime() { return 1700000000000L; }
			public byte getType() { return 0; }
			public int getFeePack() { return 0; }
			public int getTotal() { return 4550; }
		};
	}

	@Test
	public void receipt57mm() throws Exception {
		Printer p = printer(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, true);
		FormatReceiptBbgBase f = new FormatReceiptBbgBase(p) {};
		f.initReceiptNet(res, p);
		String data = f.formatOrder(order(new BeanOrderGoods[] { goods("Tea", 350, 2),
				goods("Jasmine green tea with milk", 1250, 1), goods("\u5976\u8336", 800, 1) }, 0));

		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L));
		String sep = B0 + N + SP0 + dashes(32) + "\n";
		String expected = SP_DEF + M + C + shop + "\n" + L
				+ B0 + N + L + res.getString(R.string.aod_tv_sn) + "12" + B + BIG + "345" + B0 + N + "\n"
				+ B0 + N + L + res.getString(R.string.order_time) + time + "\n"
				+ M + "1 Main St" + N + "\n" + "Li 13800000000\n"
				+ res.getString(R.string.remark) + res.getString(R.string.colon) + M + "no onion\n"
				+ sep
				+ B + L + res.getString(R.string.receipt_name) + sp(16) + res.getString(R.string.receipt_num_price) + SP_DEF + "\n"
				// name area of 20 columns, then the count right-aligned in 4 columns
				+ B0 + "Tea" + B + sp(20) + "2 \u00a53.5\n"
				+ B0 + "Jasmine green tea wi" + B + sp(3) + "1 \u00a512.5\n" + B0 + "th milk\n"
				// two CJK characters take four columns
				+ B0 + "\u5976\u8336" + B + sp(19) + "1 \u00a58\n"
				+ sep
				+ res.getString(R.string.freight_fee) + res.getString(R.string.colon) + sp(17) + "\u00a55\n"
				+ M + res.getString(R.string.ss_paid) + sp(32 - 14 - 5) + res.getString(R.string.receipt_total) + "\u00a545.5\n"
				+ B0 + N + C + res.getString(R.string.print_bbg1) + B + res.getString(R.string.print_bbg2) + B0
				+ res.getString(R.string.print_bbg3) + CUT;
		assertEquals(expected, data);
		assertArrayEquals(gb(expected), f.rsBytes(data));
	}

	@Test
	public void receipt80mmBigOfflineKeepsOnlyTheShopHeader() throws Exception {
		Printer p = printer(FormatBase.PRINT_WIDTH_80, -1, FormatBase.ALIGN_LEFT, false);
		p.setFormat(Printer.FORMAT_RECEIPT_BIG);
		FormatReceiptBbgBase f = new FormatReceiptBbgBase(p) {};
		f.initReceiptNet(res, p);
		f.formatOrder(order(new BeanOrderGoods[] { goods("Tea", 350, 2) }, 0));
		String data = f.formatOrder(order(new BeanOrderGoods[] { goods("Tea", 350, 2) }, 1));

		String head = SP_DEF + M + C + shop + "\n" + L;
		// the earlier receipt is gone: the shop header is followed by the offline mark
		assertEquals(head + B + BIG + res.getString(R.string.pay_method_offline) + "\n",
				data.substring(0, data.indexOf('\n', head.length()) + 1));
		assertEquals(2, data.split(java.util.regex.Pattern.quote(dashes(48) + "\n"), -1).length - 1);
		// big names: 18 columns at double width, count and price in a middle font
		String line = B + BIG + "Tea" + B0 + M + sp((18 - 3) * 2 + 4 - 1) + "2 \u00a53.5\n";
		assertEquals(true, data.contains(line));
		assertEquals(true, data.contains(M + res.getString(R.string.pay_method_offline) + sp(48 - 16 - 5)));
		assertEquals(false, data.endsWith(CUT));
	}

	@Test
	public void testPrint() throws Exception {
		Printer p = printer(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, true);
		assertArrayEquals(gb(L + BIG + shop + "\n" + res.getString(R.string.ip_bt_test_suc) + "\n" + CUT),
				new FormatTest(p).formatText(res));

		p = printer(FormatBase.PRINT_WIDTH_40, FormatBase.PRINT_HEIGHT_30, FormatBase.ALIGN_RIGHT, false);
		assertArrayEquals(gb(R_ + res.getString(R.string.print_suc) + "\n" + "\n\n\n\n\n\n\n\n\n"
				+ "\u001b3\u0016" + N + "\n"), new FormatTest(p).formatText(res));
	}

	@Test
	public void qrCodeOfALongTextWithCjk() throws Exception {
		FormatBase f = new FormatTest(printer(FormatBase.PRINT_WIDTH_57, -1, FormatBase.ALIGN_LEFT, false));
		String text = "https://shop.example/order?sn=" + sp(110).replace(' ', '7') + "&name=\u5976\u8336";
		byte[] data = text.getBytes();
		int n = data.length + 3;
		java.io.ByteArrayOutputStream want = new java.io.ByteArrayOutputStream();
		want.write(new byte[] { 0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08,
				0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31, 0x1d, 0x28, 0x6b, (byte) n, (byte) (n / 256), 0x31, 0x50, 0x30 });
		want.write(data);
		want.write(new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 });
		assertArrayEquals(want.toByteArray(), f.getQrCodeCmd(text));
	}
}
