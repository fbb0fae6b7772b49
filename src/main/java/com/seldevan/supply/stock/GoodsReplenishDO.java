/*
 * Holds one replenishment record parsed from a JSON object, along with byte constants for the side
 * that created it and for its lifecycle status.
 */
package com.seldevan.supply.stock;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class GoodsReplenishDO {
    /**
     * Candidate values for fromSide.
     */
    public static final byte FROM_BUYER=1;
    public static final byte FROM_SELLER=2;
    /**
     * Status values used in list queries: LogicReplenish.listPendingAsSeller filters on
     * STATUS_NEW, and LogicReplenish.cancel takes a final status of this type.
     */
    public static final byte STATUS_NEW=0;// 新建
    public static final byte STATUS_CONFIRMED=1; // 已确认
    public static final byte STATUS_QTY_CLOSED=2; // 已截单-数量
    public static final byte STATUS_CANCELLED=3; // 作废
    public static final byte STATUS_REJECTED=4;  // 被拒

    private Long id;
    private Long oid;
    private Long a;
    private Long b;
    private int total;
    private String reason;
    private byte status;
    /**
     * Boxed, unlike status, which is read with a STATUS_NEW default.
     */
    private Byte fromSide;
    private Long auid;
    private Long buid;
    private long time1;

    public GoodsReplenishDO(){}

    public GoodsReplenishDO(JSONObject jo){
        this.id=BbgJSONUtil.getLong(jo,"id");
        this.oid=BbgJSONUtil.getLong(jo,"oid");
        this.a=BbgJSONUtil.getLong(jo,"a");
        this.b=BbgJSONUtil.getLong(jo,"b");
        // Missing numeric fields take the defaults given here: total 0, status STATUS_NEW and
        // time1 0.
        this.total=BbgJSONUtil.getInt(jo,"total",0);
        this.reason=BbgJSONUtil.getString(jo,"reason");
        this.status=BbgJSONUtil.getByte(jo,"status",STATUS_NEW);
        this.fromSide=BbgJSONUtil.getByte(jo,"fromSide");
        this.auid=BbgJSONUtil.getLong(jo,"auid");
        this.buid=BbgJSONUtil.getLong(jo,"buid");
        this.time1=BbgJSONUtil.getLong(jo,"time1",0L);

    }

    public Long getId(){
        return id;
    }

    public Long getOid(){
        return oid;
    }

    public Long getA(){
        return a;
    }

    public Long getB(){
        return b;
    }

    public int getTotal(){
        return total;
    }

    public String getReason(){
        return reason;
    }

    public byte getStatus(){
        return status;
    }

    public Byte getFromSide(){
        return fromSide;
    }

    public Long getAuid(){
        return auid;
    }

    public Long getBuid(){
        return buid;
    }
}
