/*
 * Holds the fields that every order shares: a local id, order time, total, payment method,
 * merchant and user ids, status and a time value. Subclasses supply getStatusResId for the status.
 * Only the local id, payment method and status have setters here, so the other fields are filled
 * in by subclasses.
 */
package com.seldevan.mer.buy;

/**
 * 订单的基类
 */
public abstract class BeanOrderBase {
    /**
     * 本地唯一标识符
     */
    protected long idLoc;

    /**
     * 下单时间
     */
    protected long orderTime;

    /**
     * 订单总额
     */
    protected int total;

    /**
     * 支付方式
     */
    protected int payMethod;

    /**
     * 商家id
     */
    protected Long sobid;

    /**
     * 订单状态
     */
    protected short status;

    /**
     * 用户id
     */
    protected Long uid;

    /**
     * 时间
     */
    protected Long time;

    protected abstract int getStatusResId();

    public long getIdLoc() {
        return idLoc;
    }

    public void setIdLoc(long idLoc) {
        this.idLoc = idLoc;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public int getTotal() {
        return total;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    public int getPayMethod() {
        return this.payMethod;
    }

    public Long getSobid() {
        return this.sobid;
    }

    /**
     * The short status is widened to int on return.
     */
    public int getStatus() {
        return this.status;
    }

    public Long getUid() {
        return this.uid;
    }

    public Long getTime() {
        return this.time;
    }

    public void setStatus(short status) {
        this.status = status;
    }
}
