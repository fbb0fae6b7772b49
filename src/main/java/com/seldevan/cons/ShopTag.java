package com.seldevan.cons;

//位掩码
public interface ShopTag {
    public static final int TAG_CHECK_CER=1<<30;//身份审核
    /**
     * 1<<31 is the sign bit, -2147483648, so test with (tag & TAG_DOUBLE_GOT_GOODS) != 0, never >
     * 0.
     */
    public static final int TAG_DOUBLE_GOT_GOODS=1<<31;//双收获
    public static final int TAG_STORE=1<<28;//门店标志
    public static final int TAG_TITLE=1<<29;//头衔等级
    public static final int TAG_LEVEL=1<<27;//等级
    public static final int TAG_POINT=1<<26;//积分
}
