/*
 * Lazily created process-wide holder for the current coupon list, shared between classes in this
 * package through its getter and setter.
 */
package com.seldevan.mer.promo.coupons;

import java.util.List;

public final class LogicCoupons {
	private static LogicCoupons ins;
	private List<BeanCoupons> listCoupons;

	List<BeanCoupons> getListCoupons() {
		return listCoupons;
	}

	void setListCoupons(List<BeanCoupons> listCoupons) {
		this.listCoupons = listCoupons;
	}

	public static LogicCoupons getIns() {
		// The instance is created on the first call and the same one is returned after that.
		if (ins == null) {
			ins = new LogicCoupons();
		}
		return ins;
	}
}
