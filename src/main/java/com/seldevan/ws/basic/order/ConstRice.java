/*
 * Holds the shop id that turns on make-count display in AdapterOrderSum, and that count's unit.
 */
package com.seldevan.ws.basic.order;

class ConstRice {
	static final long SID_RICE = 49545935L;

	/**
	 * 0.5 盒米饭
	 */
	static final long GID_HALF = 1L;

	/**
	 * 1盒米饭
	 */
	static final long GID_WHOLE = 2L;

	/**
	 * 米饭锅数单位
	 */
	static final String UNIT_MAKE = "锅";
}
