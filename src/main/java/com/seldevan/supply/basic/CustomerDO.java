/*
 * Holds one supply counterparty for the statistics screens, built from a level entry, a server
 * JSON object or a JSON array, and exposed to list adapters and the per-customer screen through
 * its interfaces. sn is the display number and rsStat is a lazily made per-time-range result
 * cache.
 */
package com.seldevan.supply.basic;

import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterStatSupply;
import com.vellerix.mer.bean.BaseName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供货方对象
 */
public final class CustomerDO implements AdapterStatSupply.IOrg, BaseName, ActStatSupplyCustomer.IStatSupplyCustomer {
    private long id;
    private String name, tel, addr;
    private byte status;
    /** 序号 */
    private int sn;
    /** 每次查询结果 */
    private Map<WdQueryDay.BeanTimeRangeQuery, Object> rsStat;

    public CustomerDO(LevelDpmDO dpmDO, int sn) {
        // Uses the level entry's did as id; status stays 0 on this path.
        id = dpmDO.getDid();
        name = dpmDO.getName();
        tel = dpmDO.getTel();
        addr = dpmDO.getAddr();
        this.sn = sn;
    }

    CustomerDO(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0);
        name = BbgJSONUtil.getString(jo, "name");
        tel = BbgJSONUtil.getString(jo, "tel");
        addr = BbgJSONUtil.getString(jo, "addr");
        // status falls back to 1 when absent; sn stays 0 because ActStatSupply builds unbound
        // entries through this constructor.
        status = BbgJSONUtil.getByte(jo, "status", (byte) 1);
    }

    public CustomerDO(JSONObject jo, int sn) {
        this(jo);
        this.sn = sn;
    }

    /**
     * Array order is name, tel, id; a read failure stops parsing, e.g. an unreadable tel leaves id
     * at 0.
     */
    CustomerDO(JSONArray ja) {
        try {
            name = ja.getString(0);
            tel = ja.getString(1);
            id = ja.getLong(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final String getTel() {
        return tel;
    }

    public final String getAddr() {
        return addr;
    }

    public final byte getStatus() {
        return status;
    }

    final int getSn() {
        return sn;
    }

    final void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public Map<WdQueryDay.BeanTimeRangeQuery, Object> initStatSupplyCustomerRs() {
        // Created on first call and returned unchanged afterwards, so results cached here persist
        // while this object stays in the static customer list.
        if (rsStat == null) {
            rsStat = new HashMap<>();
        }

        return rsStat;
    }
}
