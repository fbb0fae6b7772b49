package com.seldevan.mer.buy.goods;

import com.vellerix.mer.app.SharedPref;

@SuppressWarnings("serial")
final class BeanCartInshop extends BeanCartBase {
	private static BeanCartInshop ins;

	/**
	 * Created once per process, starting from the stored in-shop serial number.
	 */
	static BeanCartInshop getIns() {
		if (ins == null)
			ins = new BeanCartInshop(SharedPref.getIns().getSnShop());
		return ins;
	}

	BeanCartInshop(int sn) {
		super(sn);
	}

	/**
	 * The serial number used is stored, so that the next start goes on from it.
	 */
	@Override
	void initOrderInfo() {
		super.initOrderInfo();
		SharedPref.getIns().saveSnShop(getSn());
	}

	/**
	 * 'A' marks in-shop orders, matching BeanOrderShop.
	 */
	@Override
	public char getTermSn() {
		return 'A';
	}
}
