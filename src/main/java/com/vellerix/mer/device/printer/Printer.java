/*
 * Holds one printer's stored settings (content bits, receipt format, size, alignment, cut flag)
 * and wraps the DeviceBase that reaches it over Wi-Fi, Bluetooth, USB or cloud. The cursor
 * constructor rebuilds a saved printer and picks its device from the stored type. The other
 * constructors start a new printer from a device or an address. Changes made through set and
 * setFormat are pushed to registered listeners. Connecting, writing and closing are passed
 * straight to the device.
 */
package com.vellerix.mer.device.printer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceBle;
import com.vellerix.mer.device.DeviceCloud;
import com.vellerix.mer.device.DeviceUsbBBg;
import com.vellerix.mer.device.DeviceWifi;
import com.vellerix.mer.device.UsbUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Printer {
	public static final int FORMAT_RECEIPT_NORMAL = 0;
	public static final int FORMAT_RECEIPT_BIG = 1;
	// 宽
	private int width;
	// 高
	private int height;
	// 对齐方式 全自动切刀
	private String align;
	private boolean cut;
	// 标记
	private int tag;

	private boolean isWorker;
	private DeviceBase _device;
	private long printerId;
	/**
	 * 打印内容，按位组合
	 */
	private int cont;
	private int format;
	private long depart;
	private CharSequence name;
	/**
	 * True when the name equals the device's default name. Only the cursor constructor computes
	 * it; the other constructors leave it true.
	 */
	private boolean isDefName = true;

	/**
	 * Columns are read by position 0 to 12, so the query's column order must match. Column 0 is
	 * the device type: 0 Wi-Fi, -1 Bluetooth, -2 USB, -3 cloud.
	 */
	Printer(Context mContext, Cursor mCursor, ShopBean shop) {
		int type = mCursor.getInt(0);
		String addrPhy = mCursor.getString(1);
		printerId = mCursor.getLong(2);
		name = mCursor.getString(3);
		cont = mCursor.getInt(4);
		format = mCursor.getInt(5);
		depart = mCursor.getInt(6);
		width = mCursor.getInt(7);
		height = mCursor.getInt(8);
		align = mCursor.getString(9);
		cut = mCursor.getInt(10) > 0;
		tag = mCursor.getInt(11);
		int port = mCursor.getInt(12);
		switch (type) {
		case 0: _device = new DeviceWifi(addrPhy, port); break;
		case -1: _device = DeviceBle.getInstance(addrPhy); break;
		case -2: _device = UsbUtil.getIns().getDeviceUsbBbgForInitPrinter(mContext, addrPhy); break;
		case -3: _device = DeviceCloud.getInstance(shop); break;
		}
		isDefName = MyUtils.equal(name, _device.getNameDef());
	}
	/**
	 * A new cloud printer starts with content bit 1 and left alignment; the other constructors
	 * leave cont at 0.
	 */
	Printer(DeviceCloud device) {
		_device = device;
		cont = 1;
		align = FormatBase.ALIGN_LEFT;
		name = _device.getNameDef();
	}
	Printer(DeviceUsbBBg deviceUsbBbg) {
		_device = deviceUsbBbg;
		name = _device.getNameDef();
	}
	Printer(String addrBluetooth) {
		_device = DeviceBle.getInstance(addrBluetooth);
		name = _device.getNameDef();
	}
	/**
	 * @param ip IP
	 * @param port 端口
	 */
	Printer(String ip, int port) {
		// Uses DeviceWifi.getInstance, whereas the cursor constructor and setIp create a new
		// DeviceWifi.
		_device = DeviceWifi.getInstance(ip, port);
		name = _device.getNameDef();
	}

	void set(int width, int height, String align, boolean cut) {
		this.width = width;
		this.height = height;
		this.align = align;
		this.cut = cut;
		// Each params listener is notified only after all four fields are set, so it reads a
		// consistent set of values.
		Iterator<OnParamsChangedListener> iterator = listenersParams.iterator();
		while (iterator.hasNext()) {
			iterator.next().notifyChanged();
		}
	}
	/**
	 * Field initializers run before any constructor body, wherever they appear. A HashSet ignores
	 * the same listener added twice.
	 */
	private Set<OnParamsChangedListener> listenersParams = new HashSet<>();

	public interface OnParamsChangedListener {
		void notifyChanged();
	}

	public void setOnParamsChangedListener(OnParamsChangedListener listener) {
		listenersParams.add(listener);
	}

	private Set<OnFormatChangedListener> listenersFormat = new HashSet<>();

	interface OnFormatChangedListener {
		void notifyChanged(int format);
	}

	void setOnFormatChangedListener(OnFormatChangedListener listener) {
		listenersFormat.add(listener);
	}

	public long getPrinterId() {
		return printerId;
	}
	void setPrinterId(long printerId) {
		this.printerId = printerId;
	}
	CharSequence getName() {
		return name;
	}
	boolean isDefName() {
		return isDefName;
	}
	void setName(String name) {
		this.name = name;
	}
	public int getCont() {
		return cont;
	}
	public int getFormat() {
		return format;
	}
	void setFormat(int format) {
		this.format = format;
		Iterator<OnFormatChangedListener> iterator = listenersFormat.iterator();
		while (iterator.hasNext()) {
			iterator.next().notifyChanged(format);
		}
	}
	long getDepart() {
		return depart;
	}
	CharSequence getContText(Resources mResources) {
		// Returns an empty string for 0. If bit 16 is set, only the label text is returned,
		// whatever other bits are set.
		if (cont == 0) {
			return "";
		} else if (MyUtils.and(cont, 16)) {
			return mResources.getString(R.string.print_cont_goods_label);
		}
		StringBuilder sb = new StringBuilder();
		String stopSign = mResources.getString(R.string.stop_sign);
		// Names are added in a fixed order, each followed by the stop sign. Bit 128 comes last
		// with no sign after it; otherwise the final character is deleted. Example: cont 5 builds
		// receipt, sign, shop, sign, and the trailing sign is then removed.
		if (MyUtils.and(cont, 1)) sb.append(mResources.getString(R.string.print_cont_receipt_new)).append(stopSign);
		if (MyUtils.and(cont, 4)) sb.append(mResources.getString(R.string.print_cont_shop)).append(stopSign);
		if (MyUtils.and(cont, 8)) sb.append(mResources.getString(R.string.print_cont_dispatch)).append(stopSign);
		if (MyUtils.and(cont, 32)) sb.append(mResources.getString(R.string.print_cont_cour)).append(stopSign);
		if (MyUtils.and(cont, 64)) sb.append(mResources.getString(R.string.print_cont_part)).append(stopSign);
		if (MyUtils.and(cont, 128)) sb.append(mResources.getString(R.string.print_cont_sample));
		else sb.deleteCharAt(sb.length() - 1);
		return sb;
	}
	public void setCont(int cont) {
		this.cont = cont;
	}
	/**
	 * These are bit operations: with cont 5, addCont(8) gives 13, and delCont(4) then gives 9.
	 */
	void addCont(int cont) {this.cont |= cont;}
	void delCont(int cont) {this.cont &= ~cont;}
	public boolean isConn() {
		return _device.isConn();
	}
	public String getAddr() {
		// PrintUtil keys _mapPrinter by this device-derived address.
		return MyUtils.addBugPrintAddrNull(getClass(), _device, "Printer-getAddr-180");
	}
	/**
	 * wifi：端口号；
	 * cloud：绑定的品牌。
	 */
	public int getPort() {
		if (_device instanceof DeviceWifi) {
			return ((DeviceWifi)_device).getPort();
		} else if (_device instanceof DeviceCloud) {
			return ((DeviceCloud)_device).getBrand();
		} else {
			// Bluetooth and USB printers return 0.
			return 0;
		}
	}
	public void setIp(String ipNew, int port) {
		// Creates a new DeviceWifi, so getAddr changes. Callers that key by address must re-key,
		// as PrintUtil.setPrinter does with addrPre.
		_device = new DeviceWifi(ipNew, port);
	}

	public void write(BbgWriter writer) {
		_device.write(writer);
	}

	public void conn(final CallbackConn callBack) {
		_device.conn(new CallbackConn() {
			@Override
			public void suc() { callBack.suc(); }
			@Override
			public void fail() { callBack.fail(); }
		});
	}

	public void close() {
		_device.close();
	}
	void setDeviceUsb(DeviceUsbBBg deviceUsb) {
		_device = deviceUsb;
	}
	public DeviceBase getDevice() {
		return _device;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public String getAlign() {
		return align;
	}
	final int getTag() {
		return tag;
	}
	public boolean isCut() {
		return cut;
	}
	public boolean isWorker() {
		return isWorker;
	}
	public int getType() {
		// Read from the device, so it follows setIp and setDeviceUsb. PrintUtil and WdPrinter
		// compare it with -3 for cloud.
		return _device.getType();
	}
}
