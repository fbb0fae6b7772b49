/*
 * Bit flags, each a distinct power of two, so they can be combined with | and tested with &;
 * SINGLE is zero, meaning no flag is set.
 */
package com.seldevan.mer.canteen;

public interface LocTagCt {
	/** 顾客桌 ,单个*/
	public static final byte DESK_SINGLE = 1 << 0; 	//1   0000 0000 0000 0001
	
	/** 顾客桌 ,多个*/
	public static final byte DESK_GROUP = 1 << 1; 	//2   0000 0000 0000 0010
	
	/** 扫码点单. */
	public static final byte SCAN_ORDER = 1 << 5; 	//32  0000 0000 0010 0000
	
	public static final byte PAY_SCAN = 1 << 2; 				//4	  0000 0000 0000 0100
	public static final byte PAY_CODE = 1 << 3; 				//8	  0000 0000 0000 1000
	public static final byte PAY_LATER = 1 << 4; 				//16  0000 0000 0001 0000
	public static final byte ONLINE = (byte) (1 << 6); 	//64  0000 0000 0100 0000
	
	public static final byte SINGLE = 0;
}
