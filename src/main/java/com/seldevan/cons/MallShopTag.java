package com.seldevan.cons;

/**
 * <b>Application:</b>    MallShopTag.java <br>
 */
public interface MallShopTag {

    /**
     * These tags are single bits, 8 and 16, so they can be OR-ed into one mask.
     */
    int MALL_SHOP_BIT_ADDR = 1 << 3; // 顾客具体地址（和经纬度）
    int MALL_SHOP_BIT_PAY_METHOD = MALL_SHOP_BIT_ADDR << 1; // 支持付款方式（和经纬度）
    
    
    // 营业执照类型：1外链（以外链的方式加入商圈）
    int MALL_ID_TYPE_OUT_LINK = 1;
}
