/*
 * Bit flags for a supplier's tag; the order adapter tests TAG_MANAGE_BY_CUSTOMER.
 */
package com.seldevan.supply;

public interface ShopTagSupply{
	int TAG_MANAGE_BY_CUSTOMER = 0x00000002;
	int TAG_MANAGE_BY_SELF = 0x00000001;
	/** (订单直接推送给供应商) */
	int TAG_SEND_ORDER_TO_SUPPLIER_DIRECT = 0x00000004;
	/** 是否自动打印 */
	int TAG_AUTO_PRINT = 0x00000008;
}
