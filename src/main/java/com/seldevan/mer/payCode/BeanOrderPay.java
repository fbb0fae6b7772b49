/*
 * Holds one pay-code order parsed from a JSON object in two steps. The constructor reads id, time,
 * entered fee and status, and setDetail reads uid, the paid total, feeSub and pay method. Fields
 * set by neither step keep Java defaults.
 */
package com.seldevan.mer.payCode;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.PayMethod;
import com.vellerix.mer.R;

import org.json.JSONObject;

public final class BeanOrderPay {
    private Long id, uid, codeId;
    private long time, orderTime;
    private byte status;
    private int feeInput, totalPay, feeSub, payMethod;

    public BeanOrderPay(JSONObject jo) {
        // Missing numeric keys fall back to 0, except id, which is read without a default into a
        // boxed Long.
        id = BbgJSONUtil.getLong(jo, "id");
        time = BbgJSONUtil.getLong(jo, "time", 0L);
        feeInput = BbgJSONUtil.getInt(jo, "feeInput", 0);
        status = BbgJSONUtil.getByte(jo, "status", (byte) 0);
    }

    void setDetail(JSONObject jo) {
        uid = BbgJSONUtil.getLong(jo, "uid");
        totalPay = BbgJSONUtil.getInt(jo, "total", 0);
        feeSub = BbgJSONUtil.getInt(jo, "feeSub", 0);
        // An order without payMethod counts as WeChat.
        payMethod = BbgJSONUtil.getInt(jo, "payMethod", PayMethod.PAYMETHOD_WECHAT);
    }

    Long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    Long getUid() {
        return uid;
    }

    Long getCodeId() {
        return codeId;
    }

    public int getFeeInput() {
        return feeInput;
    }

    final int getTotalPay() {
        return totalPay;
    }

    final int getFeeSub() {
        return feeSub;
    }

    // 2: 支付宝, 4: 微信, 64: 刷卡
    int getPayMethodResid() {
        switch (payMethod) {
            case PayMethod.PAYMETHOD_WECHAT:
                return R.string.pay_method_wechat;
            case PayMethod.PAYMETHOD_ZHIFUBAO:
                return R.string.pay_method_ali;
            case PayMethod.PAYMETHOD_CARD:
                return R.string.pay_method_card;
            default:
                // Any other method maps to an empty string resource, so the row shows no method
                // name.
                return com.seldevan.common.R.string.empty;
        }
    }

    public byte getStatus() {
        return status;
    }

    /**
     * Lets the activity mark an order cancelled locally after the server accepts the change.
     */
    final void setStatus(byte status) {
        this.status = status;
    }
}
