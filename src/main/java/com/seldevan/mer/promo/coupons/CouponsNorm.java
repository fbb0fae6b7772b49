/*
 * Byte codes for the two requirement kinds, named total and goods.
 */
package com.seldevan.mer.promo.coupons;

public interface CouponsNorm {
	public static final byte NORM_TOTAL = 1;

	public static final byte NORM_GOODS = 2;
}
