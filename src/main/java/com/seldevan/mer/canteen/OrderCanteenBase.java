package com.seldevan.mer.canteen;

/**
 * Abstract holder of canteen order fields; declares no accessors.
 */
abstract class OrderCanteenBase {
	/** 流水号*/
	private int sn;
	/** 下单时间*/
	private long orderTime;
	/** 支付状态*/
	private int payStatus;
	/** 支付方式*/
	private int payMethod;
}
