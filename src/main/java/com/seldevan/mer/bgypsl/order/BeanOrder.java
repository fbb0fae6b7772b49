/*
 * Parses one order from a JSON object into fields, using defaults for missing keys, and
 * precomputes two display strings for its order time. The goods lines are parsed into the nested
 * BeanOrderGoods array in one of two ways: at construction when the object already carries
 * "goodses", or later through setDetail. hasDetail reports whether that has happened, and
 * getStatusResId turns the numeric status into a string resource.
 */
package com.seldevan.mer.bgypsl.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;

import java.sql.Time;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeanOrder {
    final static byte ORDER_STATUS_VERIFYING = 1;//手动审核中
    final static byte ORDER_STATUS_VERIFIED = 2;//审核确定
    final static byte ORDER_STATUS_SEND = 5;//正在配送
    final static byte ORDER_STATUS_GOT_GOODS = 95;//已收货
    final static byte ORDER_STATUS_VERIFY_DISAGREE = 98;//审核异常
    final static byte ORDER_STATUS_CANCEL_SECCESS = 99;//已取消
    public final byte ORDER_STATUS_NEW = 0;// 新订单
    private long id;
    private long uid;
    private long did;
    private long time;
    private String tel;
    private String name;
    private int total;
    private byte status;
    private int sn;
    private String remark;
    private int payMethod;
    private String orderTime;
    private String orderTimeNoYear;
    private short year;
    private byte month;
    private byte day;
    private BeanOrderGoods[] goodses;

    public BeanOrder(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0);
        sn = BbgJSONUtil.getInt(jo, "sn", 0);
        uid = BbgJSONUtil.getLong(jo, "uid", 0);
        tel = BbgJSONUtil.getString(jo, "tel");
        name = BbgJSONUtil.getString(jo, "name");
        did = BbgJSONUtil.getLong(jo, "did", 0);
        total = BbgJSONUtil.getInt(jo, "total", 0);
        // Narrowed to a byte, so a code outside -128..127 would wrap before getStatusResId
        // compares it with the status constants.
        status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
        payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
        remark = BbgJSONUtil.getString(jo, "remark");
        year = (short) BbgJSONUtil.getInt(jo, "year", 0);
        // Month is zero-based; the display strings below add 1. A missing day defaults to 1.
        month = (byte) BbgJSONUtil.getInt(jo, "month", 0);
        day = (byte) BbgJSONUtil.getInt(jo, "day", 1);

        // Builds "M-D hh:mm:ss" with a one-based month and the orderTime milliseconds formatted by
        // java.sql.Time in the default time zone; month 0, day 5 and 14:30:15 give "1-5 14:30:15".
        StringBuilder sbOrderTime = new StringBuilder().append(BbgJSONUtil.getInt(jo, "month", 0) + 1)//
                .append("-").append(BbgJSONUtil.getInt(jo, "day", 1)).append(" ")
                .append(new Time(BbgJSONUtil.getLong(jo, "orderTime", 0)));
        // Taken before the builder is changed below; dropping the last three characters removes
        // ":ss", giving "1-5 14:30" in that example.
        orderTimeNoYear = sbOrderTime.toString().substring(0, sbOrderTime.length() - 3);
        // Prepends the year and a dash in place, so the full form reads year, month, day, then
        // time.
        orderTime = sbOrderTime.insert(0, "-").insert(0, BbgJSONUtil.getInt(jo, "year", 0)).toString();

        time = BbgJSONUtil.getLong(jo, "time", 0);

        JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goodses");
        // Goods are parsed only when present, leaving goodses null so that hasDetail reports false
        // until setDetail runs.
        if (jaGoods != null) {
            initGoodses(jaGoods);
        }
    }

    boolean hasDetail() {
        return goodses != null;
    }

    /**
     * Replaces any goods parsed before with the "goodses" array of the detail object.
     */
    void setDetail(JSONObject jo) {
        initGoodses(BbgJSONUtil.getJSONArray(jo, "goodses"));
    }

    private void initGoodses(JSONArray jaGoods) {
        int len = jaGoods.length();
        // A fresh array sized to the JSON array, so a repeated call keeps no stale entries.
        goodses = new BeanOrderGoods[len];
        for (int i = 0; i < len; i++) {
            goodses[i] = new BeanOrderGoods(BbgJSONUtil.getJSONObjectAt(jaGoods, i));
        }
    }

    long getId() {
        return id;
    }

    int getSn() {
        return sn;
    }

    long getUid() {
        return uid;
    }

    String getName() {
        return name;
    }

    String getTel() {
        return tel;
    }

    long getDid() {
        return did;
    }

    int getTotal() {
        return total;
    }

    int getPayMethod() {
        return payMethod;
    }

    byte getStatus() {
        return status;
    }

    short getYear() {
        return year;
    }

    byte getMonth() {
        return month;
    }

    byte getDay() {
        return day;
    }

    String getOrderTimeNoYear() {
        return orderTimeNoYear;
    }

    String getOrderTime() {
        return orderTime;
    }

    String getRemark() {
        return remark;
    }

    long getTime() {
        return time;
    }

    BeanOrderGoods[] getGoodses() {
        return goodses;
    }

    /**
     * One goods line of the order: price, amount, gpid, name and unit, with 0 as the default for
     * the numbers.
     */
    class BeanOrderGoods {
        private int price;
        private int amount;
        private long gpid;
        private String name;
        private String unit;

        BeanOrderGoods(JSONObject jo) {
            price = BbgJSONUtil.getInt(jo, "price", 0);
            amount = BbgJSONUtil.getInt(jo, "amount", 0);
            gpid = BbgJSONUtil.getLong(jo, "gpid", 0);
            name = BbgJSONUtil.getString(jo, "name");
            unit = BbgJSONUtil.getString(jo, "unit");
        }

        int getPrice() {
            return price;
        }

        int getAmount() {
            return amount;
        }

        long getGpid() {
            return gpid;
        }

        String getName() {
            return name;
        }

        String getUnit() {
            return unit;
        }
    }

    /**
     * Unknown codes fall back to the shared empty string resource, so callers still get a resource
     * id.
     */
    public int getStatusResId() {
        switch (status) {
            case ORDER_STATUS_NEW:
                return R.string.order_status_new;
            case ORDER_STATUS_VERIFYING:
                return R.string.order_status_accept;
            case ORDER_STATUS_VERIFIED:
                return R.string.order_status_urg;
            case ORDER_STATUS_VERIFY_DISAGREE:
                return R.string.order_status_ele_accept;
            case ORDER_STATUS_SEND:
                return R.string.order_status_handout;
            case ORDER_STATUS_GOT_GOODS:
                return R.string.order_status_got_goods;
            case ORDER_STATUS_CANCEL_SECCESS:
                return R.string.tab_order_canceled;
            default:
                return com.seldevan.common.R.string.empty;
        }
    }
}
