/*
 * Another tag bit set; shares values with ShopTagSupply, but 0x4 is TAG_STORE.
 */
package com.seldevan.supply;

public interface ShopTagSupply2{
	int TAG_MANAGE_BY_CUSTOMER = 0x00000002;
	int TAG_MANAGE_BY_SELF = 0x00000001;
	/** 已入货 */
	int TAG_STORE = 0x00000004;
	/** 是否自动打印 */
	int TAG_AUTO_PRINT = 0x00000008;
	int TAG_LEVEL = 0x00000010;
}
