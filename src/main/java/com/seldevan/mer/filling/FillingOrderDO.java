/*
 * Holds one filling order: the goods bought, quantity, amounts, pay state, time and, once setUser
 * runs, the buyer's id, VIP level and coupons. One constructor builds an order just placed from
 * the add response plus locally known goods, quantity and total, and marks it as paying; the other
 * reads a full order from JSON. The fee-subtraction methods move amounts between feeSub and
 * totalPay so that their sum stays fixed while discounts are applied.
 */
package com.seldevan.mer.filling;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.PayStatus;
import com.seldevan.mer.promo.coupons.BeanCoupons;
import com.seldevan.mer.shop.vip.BeanVipLevel;
import com.vellerix.mer.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class FillingOrderDO {
    private long id;
    private int sn;
    private long uid;
    private long wid;

    private long gid;
    private String gname;
    private int num;
    private int price;
    private String unit;
    private int total;

    private int feeSub;
    private int totalPay;
    private int totalRefund;
    private int payMethod;
    private int payStatus;

    private Date time;

    private BeanVipLevel vip;

    private BeanCoupons[] couponses;

    /**
     * Only id, sn and time come from the response; the goods fields are copied from the given
     * goods at this moment, so a later price change on that goods object does not alter the order.
     * wid, feeSub and totalPay stay 0 here.
     */
    FillingOrderDO(JSONObject joAddRs, int num, FillingGoodsDO goods, int total) {
        this.id = BbgJSONUtil.getLong(joAddRs, "id", 0);
        this.sn = BbgJSONUtil.getInt(joAddRs, "sn", 0);

        this.total = total;
        this.num = num;
        gid = goods.getId();
        gname = goods.getName();
        price = goods.getPrice();
        payStatus = PayStatus.PAY_STATUAS_PAYING;
        unit = goods.getUnit();
        // A missing time falls back to the device clock at construction.
        this.time = new Date(BbgJSONUtil.getLong(joAddRs, "time", System.currentTimeMillis()));
    }

    FillingOrderDO(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0);
        sn = BbgJSONUtil.getInt(jo, "sn", 0);
        wid = BbgJSONUtil.getLong(jo, "wid", 0);

        gid = BbgJSONUtil.getLong(jo, "gid", 0);
        gname = BbgJSONUtil.getString(jo, "gname");
        num = BbgJSONUtil.getInt(jo, "num", 0);
        price = BbgJSONUtil.getInt(jo, "price", 0);
        // Same unit mapping as FillingGoodsDO: 0 gives "L", anything else gives "kg".
        unit = BbgJSONUtil.getInt(jo, "unit", 0) == FillingGoodsDO.UNIT_L ? "L" : "kg";

        total = BbgJSONUtil.getInt(jo, "total", 0);

        feeSub = BbgJSONUtil.getInt(jo, "feeSub", 0);
        totalPay = BbgJSONUtil.getInt(jo, "totalPay", 0);
        totalRefund = BbgJSONUtil.getInt(jo, "totalRefund", 0);
        payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
        payStatus = BbgJSONUtil.getInt(jo, "payStatus", 0);

        time = new Date(BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis()));
    }

    /**
     * Leaves vip and couponses untouched when the response lacks those keys, so earlier values
     * survive a call without them.
     */
    void setUser(JSONObject jo) {
        uid = BbgJSONUtil.getLong(jo, "uid", 0);

        JSONObject joVip = BbgJSONUtil.getJSONObject(jo, "vip");
        if(joVip != null)
            vip = new BeanVipLevel(joVip);

        JSONArray jaCoupons = BbgJSONUtil.getJSONArray(jo, "coupons");
        if(jaCoupons != null) {
            int len = jaCoupons.length();
            couponses = new BeanCoupons[len];
            for(int i = 0;i < len;i++)
                couponses[i] = new BeanCoupons(BbgJSONUtil.getJSONObjectAt(jaCoupons, i));
        }
    }

    int getPayStatus() {
        return payStatus;
    }
    void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }
    void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    long getId() {
        return id;
    }

    long getUid() {
        return uid;
    }

    long getWid() {
        return wid;
    }

    int getSn() {
        return sn;
    }

    int getTotal() {
        return total;
    }

    long getGid() {
        return gid;
    }

    String getGname() {
        return gname;
    }

    int getNum() {
        return num;
    }

    int getPrice() {
        return price;
    }

    String getUnit() {
        return unit;
    }

    int getFeeSub() {
        return feeSub;
    }

    /**
     * Adds to feeSub and takes the same amount off totalPay: with total 1000 after resetFeeSub,
     * addFeeSub(150) gives feeSub 150 and totalPay 850, and subFeeSub(50) then gives 100 and 900.
     */
    void addFeeSub(int add) {
        feeSub += add;
        totalPay -= add;
    }

    void subFeeSub(int sub) {
        feeSub -= sub;
        totalPay += sub;
    }

    /**
     * Seeds totalPay from total; after the first constructor, this is what sets totalPay, which is
     * 0 until then.
     */
    void resetFeeSub() {
        feeSub = 0;
        totalPay = total;
    }

    int getTotalPay() {
        return totalPay;
    }

    int getTotalRefund() {
        return totalRefund;
    }

    int getPayMethod() {
        return payMethod;
    }

    /**
     * PAYING and any status not listed fall to the default, so unknown codes also show as paying.
     */
    int getResPayStatus() {
        int resId;
        switch (payStatus) {
            case PayStatus.PAY_STATUAS_UNPAID:
                resId = R.string.unpaid;
                break;
            case PayStatus.PAY_STATUAS_PAID:
                resId = R.string.ss_paid;
                break;
            default:
                resId = R.string.paying;
                break;
        }
        return resId;
    }

    Date getTime() {
        return time;
    }

    BeanVipLevel getVip() {
        return vip;
    }

    BeanCoupons[] getCouponses() {
        return couponses;
    }
}
