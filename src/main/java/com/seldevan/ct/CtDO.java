/*
 * Order types are single-bit flags (1, 2, 4, 8, 16, 32), so several types can be combined in one
 * byte with OR and tested with AND. Beside them sit private fields for the meal template, the
 * serving and delivery modes, and the printer.
 */
package com.seldevan.ct;

public final class CtDO {
	/**
	 * 订单类型，一个二进制数组，单个byte能表示8个10进制数。
	 */
	/**台次*/
	public static final byte ORDER_TYPE_DESK = 0x01;
	/**堂食*/
	public static final byte ORDER_TYPE_INSHOP = 0x01 << 1;
	/**外带*/
	public static final byte ORDER_TYPE_TAKEN = 0x01 << 2;
	/**外卖*/
	public static final byte ORDER_TYPE_COUR = 0x01 << 3;
	/**团购*/
	public static final byte ORDER_TYPE_TEAM = 0x01 << 4;
	/**预约*/
	public static final byte ORDER_TYPE_ADVANCE = 0x01 << 5;

	/**餐次模板*/
	private int goodsTemplDef;
	/**出品模式*/
	private byte goodsMod;
	/**配送方式*/
	private byte courMod;
	/**打印品牌*/
	private Byte printerBrand;
	/**打印，序列号*/
	private String printerSn;

}
