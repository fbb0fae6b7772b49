/*
 * Bit flags for coupon privileges, combined with OR into BeanCoupons.privilege.
 */
package com.seldevan.mer.promo.coupons;

public interface CouponsPrivilege {
	public static final byte DEDUCTION = 1;
	public static final byte COOP_SHOP = 1 << 1;
	public static final byte CASH = 1 << 2;
}
