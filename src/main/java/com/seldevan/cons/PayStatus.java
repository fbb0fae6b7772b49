/*
 * Declares byte payment-status codes with gaps: no constant uses 1, 6, 7 or 9, and PAID is 8.
 */
package com.seldevan.cons;

/**
 * @ClassName PayStatus
 */
public interface PayStatus {

    byte PAY_STATUAS_UNPAID = 0;
    byte PAY_STATUAS_PAYING = 2;
    byte PAY_STATUAS_NO_RESULT = 3;
    byte PAY_STATUAS_CANCEL_PAY = 4; // 取消支付
    byte PAY_STATUAS_UNPAID_OFFLINE = 5; // 货到付款
    byte PAY_STATUAS_PAID = 8;
    byte PAY_STATUAS_PAID_MANUAL = 10; // 手动平账
}
