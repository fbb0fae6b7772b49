/*
 * Serves as the single online-delivery cart, adding delivery mode, freight, remark and a customer
 * address to the base cart. Its serial number is stored under the online key, and its terminal
 * code is 'B'. The server request adds the address holder's name, tel and address, plus the
 * delivery mode and freight. resetCart clears freight and address but leaves courMode and remark
 * as they are.
 */
package com.seldevan.mer.buy.goods;

import com.seldevan.mer.buy.addr.BeanUserAddr;
import com.vellerix.mer.app.SharedPref;

import java.util.Map;

@SuppressWarnings("serial")
final class BeanCartOnline extends BeanCartBase {
	private static BeanCartOnline ins;
	/** 配送方式 */
	private int courMode;
	/** 运费，为null表示用户未选择运费 */
	private Integer freight;
	private String remark;

	private BeanUserAddr userAddr;

	/**
	 * Created lazily on first use, starting from the online serial number read from shared
	 * preferences.
	 */
	static BeanCartOnline getIns() {
		if (ins == null)
			ins = new BeanCartOnline(SharedPref.getIns().getSnOnline());
		return ins;
	}

	BeanCartOnline(int sn) {
		super(sn);
	}

	/**
	 * As for in-shop orders, the serial number used is stored for the next start.
	 */
	@Override
	void initOrderInfo() {
		super.initOrderInfo();
		SharedPref.getIns().saveSnOnline(getSn());
	}

	Integer getFreight() {
		return freight;
	}

	int getCourMode() {
		return courMode;
	}

	@Override
	public char getTermSn() {
		return 'B';
	}

	/**
	 * True only when an address object is set and its address text is non-null.
	 */
	boolean hasAddrInfo() {
		return userAddr != null && userAddr.getAddr() != null;
	}

	void setFreight(Integer freight) {
		this.freight = freight;
	}

	void setAddrInfo(BeanUserAddr addrInfo, int courMode) {
		this.userAddr = addrInfo;
		this.courMode = courMode;
	}

	BeanUserAddr getUserAddr() {
		return userAddr;
	}

	String getRemark() {
		return remark;
	}

	void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	Map<String, Object> getRqParamsServer() {
		Map<String, Object> params = super.getRqParamsServer();
		// userAddr is read directly, so setAddrInfo must have been given a non-null address first;
		// resetCart sets it back to null.
		params.put("name", userAddr.getName());
		params.put("tel", userAddr.getTel());
		params.put("addr", userAddr.getAddr());
		params.put("courMode", getCourMode());
		// Freight is null when no choice has been made, and it is sent that way.
		params.put("freight", getFreight());
		return params;
	}

	@Override
	void resetCart() {
		super.resetCart();
		freight = null;
		userAddr = null;
	}
}
