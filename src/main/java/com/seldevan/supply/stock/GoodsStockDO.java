/*
 * Holds one goods stock row for a shop or warehouse, parsed from JSON and shown in ActStockMain's
 * stock list.
 */
package com.seldevan.supply.stock;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * @Descrb: 仓库库存DO
 */
public final class GoodsStockDO{
    private Long id;
    private Long sid;        // 店铺id
    private Long whid;
    private Long gid;
    private Byte gt;         // 商品种类：2-原料，其余为卖货
    private int stock;
    private String unit;     // 库存单位
    private String unitOg;   // 开单单位
    private int numUnit=1;   // 单位换算数量
    private Integer alert;   // 库存告警值，可为 null

    public GoodsStockDO(){}

    public GoodsStockDO(JSONObject jo){
        this.id=BbgJSONUtil.getLong(jo,"id");
        this.sid=BbgJSONUtil.getLong(jo,"sid");
        this.whid=BbgJSONUtil.getLong(jo,"whid");
        this.gid=BbgJSONUtil.getLong(jo,"gid");
        this.gt=BbgJSONUtil.getByte(jo,"gt");
        // stock defaults to 0 when absent, while gt and alert are read without a default into
        // boxed fields.
        this.stock=BbgJSONUtil.getInt(jo,"stock",0);
        this.unit=BbgJSONUtil.getString(jo,"unit");
        this.unitOg=BbgJSONUtil.getString(jo,"unitOg");
        // Example: an absent numUnit takes the default 1, and 0 or -3 is forced to 1 below, so
        // both constructors leave numUnit at least 1.
        this.numUnit=BbgJSONUtil.getInt(jo,"numUnit",1);
        if(this.numUnit<=0){
            this.numUnit=1;// 容错：非法换算值回退 1
        }
        this.alert=BbgJSONUtil.getInt(jo,"alert");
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

    public Long getGid(){
        return gid;
    }

    public Byte getGt(){
        return gt;
    }

    public int getStock(){
        return stock;
    }

    public String getUnit(){
        return unit;
    }

    public String getUnitOg(){
        return unitOg;
    }

    public int getNumUnit(){
        return numUnit;
    }

    public Integer getAlert(){
        return alert;
    }
}
