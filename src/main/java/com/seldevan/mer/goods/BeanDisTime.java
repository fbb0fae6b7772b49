/*
 * Holds one discount time slot: its network id, local index, time and the goods linked to it,
 * loaded from a DB cursor row or a JSON object. An edit is kept in timeNew and copied into time
 * only when updateSuc is called, so time keeps the last saved value until then.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.List;

import org.json.JSONObject;

public final class BeanDisTime implements WdReleted.AttrWithReletedGoods {
    /** 商家折扣优惠时间段的ID */
    private long id;
    /** 折扣时间 */
    private long time;
    /** 用于保存本地修改结果，修改成功后为time赋值 */
    private long timeNew;
    /** 关联的商品集合 */
    private List<BeanGoods> listGoods;
    /** 本地存储索引号 */
    private long idloc;


    /** 构造从DB中查询出的数据 */
    public BeanDisTime(Cursor cur) {
        // 获取本地索引
        idloc = cur.getLong(0);
        // 获取网络ID
        id = cur.getLong(1);
        // 获取时间
        time = cur.getLong(2);
    }

    /**
     * Only time is set; id and idloc stay 0 until setId and setIdloc assign them.
     */
    BeanDisTime(long timeNew) {
        time = timeNew;
    }

    public final long getIdloc() {
        return idloc;
    }

    public final void setIdloc(long idloc) {
        this.idloc = idloc;
    }

    @Override
    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }

    void setTimeNew(long time) {
        timeNew = time;
    }

    long getTimeNew() {
        return timeNew;
    }

    /** 修改成功 */
    void updateSuc() {
        time = timeNew;
    }

    /**
     * A missing id or time field defaults to 0.
     */
    public BeanDisTime(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0L);
        time = BbgJSONUtil.getLong(jo, "time", 0L);
    }

    @Override
    public List<BeanGoods> getListGoods() {
        return listGoods;
    }

    @Override
    public void setListGoods(List<BeanGoods> listGoods) {
        this.listGoods = listGoods;
    }

    @Override
    public int getType() {
        return 32768;
    }
}
