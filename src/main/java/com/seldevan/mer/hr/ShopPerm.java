/*
 * Permission bit flags that combine with OR into a worker's perm value. The default manager set
 * includes every flag except feedback reply, giving 0x1FD.
 */
package com.seldevan.mer.hr;

public interface ShopPerm {

	int PERM_ORDER = 0x1;
	int PERM_FEEDBACK_REPLY = 0x2;
	int PERM_GOODS = 0x4;
	int PERM_DIS = 0x8;

	int PERM_ADDR = 0x10;
	int PERM_STATUS = 0x20;
	int PERM_FINANCE = 0x40;

	int PERM_CONTRACT_VIEW = 0x80;
	int PERM_CONTRACT_MANAGE = 0x100;

	// 默认权限赋值
	int PERM_DEF_SHOP_CAP = PERM_ORDER | PERM_GOODS
			| PERM_DIS | PERM_ADDR | PERM_STATUS | PERM_FINANCE
			| PERM_CONTRACT_VIEW | PERM_CONTRACT_MANAGE;

}
