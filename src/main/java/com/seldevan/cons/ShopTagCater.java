/*
 * Flags for catering shops, each on a different bit of an int; many share bits with ShopTag2, but
 * bit 11 here is TAG_STOCK_RESET, not TAG_STOCK.
 */
package com.seldevan.cons;

public interface ShopTagCater {
    public static final int TAG_SEARCH=0x0001;//商城搜索
    public static final int TAG_FEEDBACK=0x0002;//吐槽
    /**
     * 0x0040 is bit 6, which no ShopTag2 constant uses; 0x0080 is bit 7.
     */
    public static final int TAG_LAYER_ADDR=0x0040;//分层地址(商城管理)
    public static final int TAG_INPUT_USE_MAP=0x0080;//地图使用方式(商城管理)
    public static final int TAG_AUTO_SEND_NEW_BIT=1<<2;//指定到货时自动上新(商城管理)
    public static final int TAG_AUTO_DELIVER_NOTICE_BIT=1<<3;//发货自动通知(商城管理)
    public static final int TAG_CHOICE_DELIVER_BIT=1<<4;//接受取货(商城管理)
    public static final int TAG_STOCK_RESET=1<<11;//更新库存(商城管理)
    public static final int TAG_DISPACH=1<<9;//配料(商城管理)
    public static final int TAG_SCAN=1<<12;//扫一扫
    public static final int TAG_FREIGHT_MULTI=1<<13;//运费多种
    public static final int TAG_ADVANCE=1<<14;//限时折扣
    public static final int TAG_FREIGHT_AS_COUR=1<<15;
    public static final int TAG_COUPONS = 1<<19;//促销卡券
}
