/*
 * Holds the fields shared by every order kind: uid, serial number, status, total, pay method,
 * buying org and order time. It maps the status to a display string, and subclasses supply the id.
 */
package com.seldevan.mer.order;

import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;

public abstract class BeanBaseOrder implements OrderStatusNew {

    /**
     * uid stays null until a subclass sets it; BeanOrder uses that null to tell whether details
     * were loaded.
     */
    protected Long uid;
    protected int sn, status, total, payMethod;
    protected String orgBuy;
    protected long orderTime;

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSn() {
        return sn;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public int getTotal() {
        return total;
    }

    public int getStatus() {
        return status;
    }

    public Long getUid() {
        return uid;
    }

    public String getOrgBuy() {
        return orgBuy;
    }

    abstract public Long getId();

    public int getPayMethod() {
        return payMethod;
    }

    /**
     * @return 当前状态对应文本的资源Id
     */
    public int getStatusResId(boolean showAsPaid) {
        // Only the making, made, new, shop-accepted and cancelled statuses have their own text.
        // Any other status maps to the common empty string.
        int resId;
        switch (status) {
        case ORDER_STATUS_MAKING:
            resId = R.string.order_status_making;
            break;
        case ORDER_STATUS_MAKED:
            resId = R.string.order_status_maked;
            break;
        case ORDER_STATUS_NEW:
            resId = R.string.order_status_kitchen_unsend;
            break;
        case ORDER_STATUS_SHOP_ACCEPT:
            resId = R.string.order_status_kitchen_send;
            break;
        case ORDER_STATUS_CANCEL_SECCESS:
            resId = R.string.tab_order_canceled;
            break;
        default:
            resId = com.seldevan.common.R.string.empty;
            break;
        }
        return resId;
    }
}
