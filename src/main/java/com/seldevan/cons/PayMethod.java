package com.seldevan.cons;

/**
 * @ClassName PayMethod
 */
public interface PayMethod {

    int PAYMETHOD_OFFLINE = 1;
    int PAYMETHOD_ZHIFUBAO = 1 << 1; // 2支付宝
    int PAYMETHOD_WECHAT = 1 << 2; // 4微信
    int PAYMETHOD_YINLIAN = 1 << 3; // 8银联
    /**
     * UNIFY is its own bit, 16, not the OR of WECHAT and ZHIFUBAO, which would be 6.
     */
    int PAYMETHOD_UNIFY = 1 << 4; // 16微信+支付宝
    int PAYMETHOD_SELF = 1 << 5; // 32自行处理
    int PAYMETHOD_CARD = 1 << 6; // 64会员卡
    int PAYMETHOD_ORG_BUY = 1 << 7; // 统采 128
    int PAYMETHOD_FUND = 1 << 8; // 基金 256
}
