package com.vellerix.mer.device;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备对象管理类，单例模式
 * 警示:不建议使用该管理类
 * @see DeviceBase
 *
 */
@Deprecated
public class DeviceCtrl {
	/**管理单例模式 **/
	private static final DeviceCtrl ctrl = new DeviceCtrl();
	/**设备的存储池 **/
	protected final Map<String, DeviceBase> _map;

	/**
	 * Package-private; the shared instance is ctrl.
	 */
	DeviceCtrl() {
		_map = new HashMap<String,DeviceBase>();
	}

	public static DeviceCtrl getInstance() {
		return ctrl;
	}

	/**
	 * An existing entry for the same mac is replaced without being closed.
	 */
	void add(String mac, DeviceBase device) {
		_map.put(mac, device);
	}

	/**
	 * 根据物理地址获取访问对象
	 * @param addr
	 *            物理地址
	 * @return 设备对象
	 */
	public DeviceBase get(String addr) {
		return _map.get(addr);
	}

	/**
	 * 用于删除地址匹配的设备并关闭，地址可能是蓝牙，Wifi等
	 * 
	 * @param addr
	 *            设备访问地址
	 */
	public void del(String addr) {
		// An unknown address does nothing; a found device is removed before it is closed.
		DeviceBase device = _map.remove(addr);
		if (device != null) {
			device.close();
		}
	}
}
