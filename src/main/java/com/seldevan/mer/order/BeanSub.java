/*
 * Holds one order deduction entry (id, type, subId, fee) parsed from JSON, and maps its type code
 * to a string resource for display.
 */
package com.seldevan.mer.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;

import org.json.JSONObject;

public final class BeanSub implements OrderSubType {
    private Long id;
    private byte type;
    private Long subId;
    private int fee;

    public BeanSub(final JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id");
        // The type is narrowed to a byte, and a missing type or fee defaults to 0.
        type = (byte) BbgJSONUtil.getInt(jo, "type", 0);
        subId = BbgJSONUtil.getLong(jo, "subId");
        fee = BbgJSONUtil.getInt(jo, "fee", 0);
    }

    Long getId() {
        return id;
    }

    /**
     * Codes 0–2 map to the activity labels, and SUB_POINT and SUB_COUPONS map to the points and
     * coupons labels. Any other code maps to the empty string resource, so callers always receive
     * a usable id.
     */
    int getTypeResid() {
        final int resid;
        switch (type) {
            case 0:
                resid = R.string.shop_act_type_0;
                break;
            case 1:
                resid = R.string.shop_act_type_1;
                break;
            case 2:
                resid = R.string.shop_act_type_2;
                break;
            case SUB_POINT:
                resid = R.string.od_tv_point;
                break;
            case SUB_COUPONS:
                resid = R.string.coupons;
                break;
            default:
                resid = com.seldevan.common.R.string.empty;
                break;
        }
        return resid;
    }

    Long getSubId() {
        return subId;
    }

    int getFee() {
        return fee;
    }
}
