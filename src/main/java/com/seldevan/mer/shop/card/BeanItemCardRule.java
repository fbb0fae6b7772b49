/*
 * Holds one card sale rule: face value, total, validity days, status and sold count. It is built
 * either from a JSON object or from a bare id and then filled through set. It exposes its status
 * as a byte for GoodsStatus and maps that status to a label resource for the list adapter.
 */
package com.seldevan.mer.shop.card;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.GoodsStatus;

import org.json.JSONObject;

public final class BeanItemCardRule implements GoodsStatus {

    private Long id;
    private int par, total, sell;
    /**
     * Stored as a byte; the JSON constructor narrows the parsed int with a cast.
     */
    private byte status;
    private Integer valid;

    /**
     * Leaves par, total and sell at 0 and valid null until set is called.
     */
    BeanItemCardRule(Long id) {
        this.id = id;
    }

    BeanItemCardRule(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id");
        par = BbgJSONUtil.getInt(jo, "par", 0);
        total = BbgJSONUtil.getInt(jo, "total", 0);
        // Read without a default, so a missing value stays null, which the adapter shows as
        // permanent.
        valid = BbgJSONUtil.getInt(jo, "dayValid");
        status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
        sell = BbgJSONUtil.getInt(jo, "selled", 0);
    }

    Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    void set(int par, int total, Integer valid) {
        this.par = par;
        this.total = total;
        this.valid = valid;
    }

    int getPar() {
        return par;
    }

    int getTotal() {
        return total;
    }

    Integer getValid() {
        return valid;
    }

    int getSell() {
        return sell;
    }

    public byte getStatus() {
        return status;
    }

    int getStatusResId() {
        // Defaults to the common empty string; only status 2 gets a label.
        int res = R.string.empty;
        switch (status) {
            // offline
            case 2:
                res = com.vellerix.mer.R.string.goods_status_offline;
                break;
            default:
                break;
        }
        return res;
    }

    void setStatus(byte status) {
        this.status = status;
    }

}
