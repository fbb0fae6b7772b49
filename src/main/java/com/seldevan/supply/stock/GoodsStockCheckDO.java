/*
 * Holds one stock-check record parsed from JSON, as returned in the list from
 * LogicStock.rqListCheckStock.
 */
package com.seldevan.supply.stock;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * @Descrb: 盘点操作记录DO
 */
public final class GoodsStockCheckDO{
    private Long id;
    private Long sid;   // 店铺id
    private Long whid;  // 仓库id
    private Long uid1;
    private Long uid2;
    private long time;  // 盘点时间戳
    private byte status;// 盘点状态

    public GoodsStockCheckDO(){}

    public GoodsStockCheckDO(JSONObject jo){
        this.id=BbgJSONUtil.getLong(jo,"id");
        this.sid=BbgJSONUtil.getLong(jo,"sid");
        this.whid=BbgJSONUtil.getLong(jo,"whid");
        this.uid1=BbgJSONUtil.getLong(jo,"uid1");
        this.uid2=BbgJSONUtil.getLong(jo,"uid2");
        this.status=BbgJSONUtil.getByte(jo,"status",(byte)0);
        // time is read by hand. A number is truncated with longValue, and an absent key leaves it
        // at 0. Any other value, including a numeric string or JSONObject.NULL (which opt returns
        // as a non-null object), becomes the current clock time.
        Object t=jo.opt("time");
        if(t instanceof Number){
            time=((Number)t).longValue();
        }else if(t!=null){
            // 非数字时间值：以当前时间占位
            time=System.currentTimeMillis();
        }
    }

    public Long getId(){
        return id;
    }

    public Long getSid(){
        return sid;
    }

    public Long getWhid(){
        return whid;
    }

    public Long getUid1(){
        return uid1;
    }

    public Long getUid2(){
        return uid2;
    }

    public long getTime(){
        return time;
    }

    public byte getStatus(){
        return status;
    }
}
