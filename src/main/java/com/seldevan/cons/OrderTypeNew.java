/*
 * Declares byte order-type codes grouped in value ranges: 1–5, TYPE_WATER 11–20, TYPE_SHOP 21–28,
 * 40, TYPE_CT 60–83 and 124–127.
 */
package com.seldevan.cons;

/**
 * @ClassName OrderTypeNew
 */
public interface OrderTypeNew {
    byte TYPE_PAY_CODE = 1;  // 支付码
    byte TYPE_PAY_SCAN = 2;  // 扫码支付
    byte TYPE_CARD_SHOP = 3; // 特定商铺
    byte TYPE_ORG_BUY_SHOP = 5; // 专订单

    /**
     * The water codes come in pairs: each _ON value is odd and its _OFF is the next even number,
     * for example 15 and 16.
     */
    byte TYPE_WATER_ON = 11;
    byte TYPE_WATER_OFF = 12;
    byte TYPE_WATER_SHOP_ON = 13;
    byte TYPE_WATER_SHOP_OFF = 14;
    byte TYPE_WATER_DEALER_ON = 15; // 水商（水商代客户下单）
    byte TYPE_WATER_DEALER_OFF = 16;
    byte TYPE_WATER_DEALER_SHOP_ON = 17;
    byte TYPE_WATER_DEALER_SHOP_OFF = 18;
    byte TYPE_WATER_CHARGE = 19; // 充值
    byte TYPE_WATER_BUCKET = 20;
    byte TYPE_SHOP_ON = 21;
    byte TYPE_SHOP_OFF_SCAN = 23;
    byte TYPE_SHOP_LESSOR_OFF_SCAN = 24;
    byte TYPE_SHOP_OFF_CODE = 25;
    byte TYPE_SHOP_LESSOR_OFF_CODE = 26;
    byte TYPE_SHOP_OFF_SELF_HELP = 27;
    byte TYPE_SHOP_ADVANCE = 28;
    /**
     * This constant is declared after 28, but its value of 22 lies inside the 21–28 shop range.
     */
    byte TYPE_SHOP_LESSOR_ON = 22;
    byte TYPE_SHOP_LESSOR_SELF_HELP = 28;
    
    /**
     * 60 and 61 are the ON and OFF codes, and 62 and 63 are their _LESSOR forms, so the order of
     * declaration differs from the order of values.
     */
    byte TYPE_CT_COUR_ON = 60;
    byte TYPE_CT_COUR_ON_LESSOR = 62;
    byte TYPE_CT_COUR_OFF = 61;
    byte TYPE_CT_COUR_OFF_LESSOR = 63;


    /**
     * INSHOP at 64–66 and TAKEN at 67–69 both run in the order ON, SCAN, OFF.
     */
    byte TYPE_CT_INSHOP_ON = 64;
    byte TYPE_CT_INSHOP_SCAN = 65;
    byte TYPE_CT_INSHOP_OFF = 66;
    byte TYPE_CT_TAKEN_ON = 67;
    byte TYPE_CT_TAKEN_SCAN = 68;
    byte TYPE_CT_TAKEN_OFF = 69;
    byte TYPE_CT_TEAM_ON = 70;
    byte TYPE_CT_TEAM_OFF = 71;
    byte TYPE_CT_TEAM_ON_LESSOR = 72;
    byte TYPE_CT_TEAM_OFF_LESSOR = 73;
    
    byte TYPE_CT_ADVANCE_ON = 82; // 餐台开单
    byte TYPE_CT_ADVANCE_OFF = 83;
    byte TYPE_CT_DESK_SINGLE = 76;
    byte TYPE_CT_DESK_GROUP = 77;

//    支付码   1 商云码 2 支付宝二维码 3 微信二维码 8 微信刷卡
    byte TYPE_WHOLESALE = 40; // 批发

    /**
     * TYPE_HELP_BUY at 127 is the largest value a byte can hold.
     */
    byte TYPE_REPAIR = 125; // 维修
    byte TYPE_BGYPSL = 124; // 物业
    byte TYPE_HELP_COUR = 126; // 帮我配送
    byte TYPE_HELP_BUY = 127; // 帮我买
}
