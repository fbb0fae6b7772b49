/*
 * Holds one warehouse read from JSON, with setters so that its id, name, shop key fk and address
 * can also be filled by hand after the no-argument constructor.
 */
package com.seldevan.supply.stock;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * @Descrb: 仓库DO
 */
public final class WareHouseDO{
    private Long id;
    private String name;
    private Long fk;   // 所属店铺id
    private String addr;

    public WareHouseDO(){}

    /**
     * Each field is taken from the JSON key of the same name; ActStockMain displays only name and
     * uses id as the stock query key.
     */
    public WareHouseDO(JSONObject jo){
        this.id=BbgJSONUtil.getLong(jo,"id");
        this.name=BbgJSONUtil.getString(jo,"name");
        this.fk=BbgJSONUtil.getLong(jo,"fk");
        this.addr=BbgJSONUtil.getString(jo,"addr");
    }

    public Long getId(){
        return id;
    }

    public void setId(Long id){
        this.id=id;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name=name;
    }

    public Long getFk(){
        return fk;
    }

    public void setFk(Long fk){
        this.fk=fk;
    }

    public String getAddr(){
        return addr;
    }

    public void setAddr(String addr){
        this.addr=addr;
    }
}
