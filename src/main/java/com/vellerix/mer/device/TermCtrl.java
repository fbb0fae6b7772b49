/*
 * Keeps the app-wide registry of buyer and dispatch terminals, each in a map keyed by device
 * address, and registers their connections in the shared DeviceCtrl. Live connections are added
 * with a database insert. Cursor rows from DBTerm only rebuild the maps, reusing any device
 * already registered under the same address. One address may sit in both maps, so deletion drops
 * the device only when neither map still holds it.
 */
package com.vellerix.mer.device;

import android.content.Context;
import android.database.Cursor;

import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.db.DBTerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TermCtrl {
	/**
	 * Lazily created on the first getInstance call, whose Context supplies the database.
	 */
	private static TermCtrl _termCtrl;

	private DBTerm _dbTerm;
	private Map<String, TermBuyer> _mapBuyer;
	private Map<String, TermDispatch> _mapDispatch;
	private DeviceCtrl _device;

	private TermCtrl(Context mContext) {
		_mapBuyer = new HashMap<String, TermBuyer>();
		_mapDispatch = new HashMap<String, TermDispatch>();
		_dbTerm = DBFactory.getDBTerm(mContext);
		_device = DeviceCtrl.getInstance();
	}

	/**
	 * 获取TermCtrl的单例
	 * 
	 * @param mContext
	 * @return
	 */
	public static TermCtrl getInstance(Context mContext) {
		if (_termCtrl == null) {
			_termCtrl = new TermCtrl(mContext);
		}
		return _termCtrl;
	}

	/**
	 * 添加连接（已建立），并保存到数据库中。
	 * 
	 * @param device
	 * @param sn
	 */
	public void addTermDispatch(DeviceNet device, String sn) {
		TermDispatch dev = new TermDispatch(device, sn);
		String addr = MyUtils.addBugPrintAddrNull(this.getClass(), device, "TermCtrl-addTermDispatch-40");
		_device.add(addr, device);
		_mapDispatch.put(addr, dev);
		_dbTerm.insert(dev);
	}

	/**
	 * 添加连接（已建立），并保存到数据库中。
	 * 
	 * @param mContext
	 * @param device
	 */
	public void addTermBuyer(Context mContext, DeviceNet device) {
		TermBuyer dev = new TermBuyer(device);
		String addr = MyUtils.addBugPrintAddrNull(this.getClass(), device, "TermCtrl-addTermBuyer-51");
		_device.add(addr, device);
		_mapBuyer.put(addr, dev);
		// init sets the buyer's order-goods DB helper that add-order frames need; addTermDispatch
		// makes no such call.
		dev.init(mContext);
		_dbTerm.insert(dev);
	}

	/**
	 * 添加所有终端相关联的打印机（未连接），从数据库中得到终端连接，若终端已连接，则保持相关联，不做操作。
	 * 
	 * @param cursor
	 */
	public void addTermKitchen(Cursor cursor) {
		// Cursor columns: 0 is the address, 1 the sn, 2 the link type, where 0 means Wi-Fi on port
		// 54322 and any other value means BLE.
		String addr = cursor.getString(0);
		DeviceNet device = (DeviceNet) _device.get(addr);
		if (device == null) {
			if (cursor.getInt(2) == 0)
				device = new DeviceWifi(addr, 54322);
			else {
				device = DeviceBle.getInstance(addr);
			}
			_device.add(addr, device);
		}
		// Replaces any dispatch entry under this address without init or a database insert, since
		// the row came from the database.
		_mapDispatch.put(addr, new TermDispatch(device, cursor.getString(1)));
	}

	/**
	 * 添加所有终端（未连接），从数据库中得到终端连接，若终端已连接，则保持连接，不断开。
	 * 
	 * @param cursor
	 */
	public void addTermBuyer(Cursor cursor) {
		String addr = cursor.getString(0);
		DeviceNet device = (DeviceNet) _device.get(addr);
		if (device == null) {
			if (cursor.getInt(2) == 0)
				device = new DeviceWifi(addr, 54322);
			else {
				device = DeviceBle.getInstance(addr);
			}
			_device.add(addr, device);
		}
		_mapBuyer.put(addr, new TermBuyer(device, cursor.getString(1)));

	}

	/**
	 * @return the dispatch terminals, loaded from the database when none are held
	 */
	public List<Term> getListKitchen() {
		if (_mapDispatch.isEmpty()) {
			_dbTerm.initKitchen(this);
		}
		// Returns a copy, so changing the list leaves the map alone; an empty map triggers a
		// reload from the database first.
		return new ArrayList<Term>(_mapDispatch.values());
	}

	/**
	 * @return the buyer terminals, loaded from the database when none are held
	 */
	public List<Term> getListBuyer() {
		if (_mapBuyer.isEmpty()) {
			_dbTerm.initBuyer(this);
		}
		return new ArrayList<Term>(_mapBuyer.values());
	}

	public TermDispatch getTermKitchen(String addr) {
		return _mapDispatch.get(addr);
	}

	public TermBuyer getTermBuyer(String addr) {
		return _mapBuyer.get(addr);
	}

	/**
	 * 从队列中清除，若Buyer队列中不存在，设备同样清除。
	 * 
	 * @param addr
	 */
	public void delKitchen(String addr) {
		// ROLE_KITCHEN here and 1 in delBuyer match the getRole values of the two terminal types.
		_dbTerm.deleteDevice(addr, Term.ROLE_KITCHEN);
		_mapDispatch.remove(addr);
		if (!_mapBuyer.containsKey(addr)) {
			_device.del(addr);
		}
	}

	/**
	 * 从队列中清除，若Dispatch队列中不存在，设备同样清除。
	 * 
	 * @param addr
	 */
	public void delBuyer(String addr) {
		_dbTerm.deleteDevice(addr, 1);
		_mapBuyer.remove(addr);
		if (!_mapDispatch.containsKey(addr)) {
			_device.del(addr);
		}
	}

}
