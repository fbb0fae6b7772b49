/*
 * Shop feature flags, each on a different bit of an int, so they combine with OR and are tested
 * with AND; for example, TAG_SEARCH|TAG_STOCK is 0x0801.
 */
package com.seldevan.cons;

public interface ShopTag2 {
    public static final int TAG_SEARCH=0x0001;//商城搜索
    public static final int TAG_FEEDBACK=0x0002;//吐槽
    /**
     * 0x0020 is bit 5; ShopTag's TAG_CHECK_CER uses bit 30, so masks from the two interfaces don't
     * mix.
     */
    public static final int TAG_CHECK_CER=0x0020;//身份审核
    public static final int TAG_INPUT_USE_MAP=0x0080;//地图使用方式(商城管理)
    public static final int TAG_AUTO_SEND_NEW_BIT=1<<2;//指定到货时自动上新(商城管理)
    public static final int TAG_AUTO_DELIVER_NOTICE_BIT=1<<3;//发货自动通知(商城管理)
    public static final int TAG_CHOICE_DELIVER_BIT=1<<4;//接受取货(商城管理)
    public static final int TAG_POINT =1<<16;//积分
    public static final int TAG_VIP = 1<<18;//会员
    public static final int TAG_COUPONS = 1<<19;//促销卡券
    public static final int TAG_STOCK=1<<11;//库存
    public static final int TAG_TITLE=1<<10;//头衔等级
    public static final int TAG_SCAN=1<<12;//扫一扫
    public static final int TAG_FREIGHT_MULTI=1<<13;//运费多种
    public static final int TAG_ADVANCE=1<<14;//限时折扣
    public static final int TAG_FREIGHT_AS_COUR=1<<15;
}
