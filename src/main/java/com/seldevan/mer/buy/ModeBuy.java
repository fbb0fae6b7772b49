/*
 * Order-mode codes; each value is a distinct power of two.
 */
package com.seldevan.mer.buy;

public interface ModeBuy {

	/**
	 * 外卖订单标识
	 */
	byte MODE_ONLINE = 8;
	/**
	 * 到店自取订单标识
	 */
	byte MODE_INSHOP = 4;
	/**
	 * 线下摆卖（台卖）标识
	 */
	byte MODE_DESK = 1;
	
	/**
	 * 线下摆卖（摆摊）标识
	 */
	byte MODE_STALL = 2;
}
