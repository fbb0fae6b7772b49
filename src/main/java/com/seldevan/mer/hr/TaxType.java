/*
 * Byte codes used as keys of BeanWorker's per-type wage map.
 */
package com.seldevan.mer.hr;

public interface TaxType {

	byte TAX_TYPE_SELL_ORDER = 9;// 订单销售提成
	byte TAX_TYPE_SELL_ADDR = 10;
	byte TAX_TYPE_SELL_BUYER = 12;

}
