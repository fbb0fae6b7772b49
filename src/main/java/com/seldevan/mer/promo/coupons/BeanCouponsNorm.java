/*
 * One requirement row for display: its text plus a string resource id naming the kind of row,
 * shown by AdapterNorm.
 */
package com.seldevan.mer.promo.coupons;

final class BeanCouponsNorm implements CouponsNorm {
	private CharSequence norm;
	private int residType;

	BeanCouponsNorm(CharSequence norm, int residType) {
		this.norm = norm;
		this.residType = residType;
	}

	CharSequence getNorm() {
		return norm;
	}

	void setNorm(CharSequence norm) {
		this.norm = norm;
	}

	int getResidType() {
		return residType;
	}
}
