/*
 * Byte codes for kinds of order sub-items: tip discounts, points and coupons.
 */
package com.seldevan.mer.order;

interface OrderSubType {
	byte SUB_TIP_DISCOUNT = 0;//小费折扣
	byte SUB_TIP_FULL = 1;//小费满减
	byte SUB_TIP_FULL_PER = 2;//小费满减百分比

	byte SUB_COUPONS = Byte.MAX_VALUE;
	byte SUB_POINT = 50;//积点
}
