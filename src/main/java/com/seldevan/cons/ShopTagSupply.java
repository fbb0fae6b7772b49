/*
 * Four single-bit supply flags in bits 0 to 3; for example, 0x01|0x08 gives 0x09.
 */
package com.seldevan.cons;

public interface ShopTagSupply {
    /*供货方式*/
    public static final int TAG_MANAGE_BY_SELF=0x01;//门店自管
    public static final int TAG_MANAGE_BY_CUSTOMER=0x02;//供货商代管
    public static final int TAG_SEND_ORDER_TO_SUPPLIER_DIRECT=0x04;//订单发给供货商
    public static final int TAG_AUTO_PRINT=0x08;//打印订单
}
