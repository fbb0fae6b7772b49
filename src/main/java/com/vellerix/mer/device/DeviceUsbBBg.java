/*
 * Drives a USB printer through Android's USB host API, with the owner reporting lifecycle events.
 * `attach` stores the device; `grant` picks interface 0, sorts its endpoints and opens a
 * connection; `detach` releases it. `_statusResid` tracks these steps as string resources
 * (ungranted, granted, detached). `conn` claims the interface only when it is printer-class, and
 * `write` sends data as one bulk transfer to the OUT endpoint.
 */
package com.vellerix.mer.device;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

/**
 * <pre>
 * 基于 USB 连接的打印设备，处理设备的插入、授权、拔出及打印数据传送。
 * </pre>
 */
public final class DeviceUsbBBg extends DeviceBase {
	private UsbManager _manager;
	private UsbDevice _usbDevice;
	private UsbDeviceConnection _usbConnection;
	/* 打印机打印用到的通道，实现打印数据传送 */
	private UsbInterface _intf;
	private UsbEndpoint _endpointOut, _endpointIn;
	private int _statusResid = R.string.usb_ungranted;
	
	DeviceUsbBBg(UsbDevice usbDevice, String addr, UsbManager manager) {
		super(addr);
		_manager = manager;
		_usbDevice = usbDevice;
	}
	/**
	 * 没有 UsbDevice 时使用的构造函数，状态为已拔出
	 */
	DeviceUsbBBg(String mac){
		super(mac);
		_statusResid = R.string.usb_detached;
		if (mac == null) {
			// A null address is recorded as bug code 3; `_usbDevice` is null here, so the report
			// reads `usbDevice == null`.
			addBugInfo((byte) 3);
		}
	}
	/**
	 * 添加Bug信息
	 * @param bugCode Bug状态码
	 */
	private void addBugInfo(byte bugCode) {
		StringBuilder data = null;
		if (_usbDevice != null) {
			data = new StringBuilder("DeviceClass=").append(_usbDevice.getDeviceClass())
					.append("，DeviceId=").append(_usbDevice.getDeviceId())
					.append("，DeviceName=").append(_usbDevice.getDeviceName())
					.append("，DeviceProtocol=").append(_usbDevice.getDeviceProtocol())
					.append("，DeviceSubclass=").append(_usbDevice.getDeviceSubclass())
					.append("，InterfaceCount=").append(_usbDevice.getInterfaceCount())
					.append("，ProductId=").append(_usbDevice.getProductId())
					.append("，VendorId=").append(_usbDevice.getVendorId());
			Log.d("DeviceUsbBbg", "usbDevice = " + _usbDevice);
		} else {
			data = new StringBuilder("usbDevice == null");
		}
		MyUtils.addBugInfo(getClass(), bugCode,data);
	}
	/**
	 * 设备被拔出
	 */
	void detach() {
		// Status becomes detached even when no connection was open; the conn state changes only if
		// one was.
		if (_usbConnection != null) {
			// 释放接口
			_usbConnection.releaseInterface(_intf);
			// 释放获得的资源，这一句是必要的
			_usbConnection.close();
			_usbConnection = null;
			setConn(false);
		}
		_statusResid = R.string.usb_detached;
	}

	/**
	 * 设备权限被授予后
	 * 
	 * @param usbManager
	 */
	void grant(UsbManager usbManager) {
		// 一个设备可以是复合设备，这里取第一个接口进行数据通信
		_intf = _usbDevice.getInterface(0);
		// 拿到接口中的端点循环遍历,区分出输入、输出端点
		for (int i = _intf.getEndpointCount() - 1; i > -1; i--) {
			UsbEndpoint point = _intf.getEndpoint(i);
			if (point.getDirection() == UsbConstants.USB_DIR_IN) {
				_endpointIn = point;
			} else {
				_endpointOut = point;
			}
		}
		// 打开设备，获取 UsbDeviceConnection 对象，用于数据传送
		_usbConnection = usbManager.openDevice(_usbDevice);
		_statusResid = R.string.usb_granted;
	}
	/**
	 * 设备被插入时
	 * 
	 * @param usbDevice
	 */
	void attach(UsbDevice usbDevice) {
		_usbDevice = usbDevice;
		_statusResid = R.string.usb_ungranted;
	}
	/**
	 * 状态的 本地映射，具体状态 参考 R.string.usb_???;
	 * @return 本地资源id
	 */
	int getStatusResid(){
		return _statusResid;
	}

	/**
	 * @return 获取原始usb设备，该设备可能为空，请小心使用
	 * */
	UsbDevice getUsbDevice() {
		return _usbDevice;
	}

	@Override
	protected boolean conn() {
		boolean ret = false;
		if (_usbDevice != null) {
			// An existing claim returns true at once. Without `grant` (`_intf` null), or for a
			// non-printer interface class, the result is `isConn()`, which is false on this path.
			if (isConn()) {
				ret = true;
			}
			
			else if (_intf != null) {
				if (_intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER){
					if (_usbConnection == null) {
						MyUtils.addBugInfo(getClass(), 27, "usbManager = " + _manager + "-usbDevice="+ _usbDevice);
						_usbConnection = _manager.openDevice(_usbDevice);
					}
					if (_usbConnection == null) {
						MyUtils.addBugInfo(getClass(), 28, "usbDevice=" + _usbDevice);
						return false;
					}
					// `claimInterface` with force true detaches any kernel driver from the
					// interface, and its result becomes the connection state.
					setConn(_usbConnection.claimInterface(_intf, true));
				}
				ret = isConn();
			}
		}
		return ret;
	}

	@Override
	protected boolean write(byte[] data) {
		boolean ret = false;
		if (_usbConnection != null) {
			// The timeout is 500 ms. A true result means the transfer did not fail, not how many
			// bytes went out.
			ret = _usbConnection.bulkTransfer(_endpointOut, data, data.length, 500) >= 0;
		} else {
			Log.d("DeviceUsbBBg", "_usbDevice = " + _usbDevice + "--_intf="+ _intf + "--_endpointOut=" + _endpointOut + "--_endpointIn=" + _endpointIn);
			MyUtils.addBugInfo(getClass(), 22,"_usbDevice = " + _usbDevice + "--_intf="+ _intf + "--_endpointOut=" + _endpointOut + "--_endpointIn=" + _endpointIn);
		}

		return ret;
	}

	@Override
	public void close() {
		super.close();
		// Releases the claimed interface and closes the connection, so a later `conn` reopens it.
		if (_usbConnection != null) {
			_usbConnection.releaseInterface(_intf);
			_usbConnection.close();
			_usbConnection = null;
		}
	}

	private void log(String msg) {
		Log.d("DeviceUsbBBg", msg);
	}
	
	@Override
	public int getType() {
		return -2;
	}
	@SuppressLint("NewApi")
	@Override
	public CharSequence getNameDef() {
		CharSequence ret = MyUtils.addBugPrintAddrNull(getClass(), this,"DeviceUsbBbg-getNameDef-143");
		// Product and manufacturer names need API 21. Without them, or without a device, the
		// `addBugPrintAddrNull` result stays, and a null part appends as the text null.
		if (_usbDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String pro,manu;
			pro = _usbDevice.getProductName();
			if (pro != null)	pro = pro.trim();
			manu = _usbDevice.getManufacturerName();
			if (manu != null) manu = manu.trim();
			ret = new StringBuilder().append(pro).append("-").append(manu);
		}
		return ret;
	}
}
