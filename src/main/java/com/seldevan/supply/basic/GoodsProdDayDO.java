/*
 * Describes one production-day batch of a goods item: production day, shelf-life length and unit,
 * stock count, id and creation time, read from JSON or created locally. getInsOg copies a batch
 * with a new id and count, and getText formats a batch for display through MyUtils helpers.
 */
package com.seldevan.supply.basic;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public class GoodsProdDayDO implements Cloneable {
    private long id;
    /** 生产日期 **/
    private int prodDay;
    /** 保质期长度 **/
    private short keepLen;
    /** 保质期单位 **/
    private byte keepUnit;
    /** 库存数量 **/
    private short num;
    /** 创建时间 */
    private long time;

    public GoodsProdDayDO(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0);

        prodDay = BbgJSONUtil.getInt(jo, "prodDay", 0);
        // Narrowing casts wrap out-of-range values, e.g. a num of 40000 is stored as -25536.
        keepLen = (short) BbgJSONUtil.getInt(jo, "keepLen", 0);
        keepUnit = (byte) BbgJSONUtil.getInt(jo, "keepUnit", 0);
        num = (short) BbgJSONUtil.getInt(jo, "num", 0);
        time = BbgJSONUtil.getLong(jo, "time", 0);
    }

    /**
     * A locally made batch keeps id 0 until setId and stamps the current time in milliseconds.
     */
    public GoodsProdDayDO(int dayProd, short keepLen, byte keepUnit, short stock) {
        set(dayProd, keepLen, keepUnit, stock);
        time = System.currentTimeMillis();
    }

    /**
     * Does not touch id or time, so editing a batch keeps its identity and creation time.
     */
    public void set(int dayProd, short keepLen, byte keepUnit, short stock) {
        prodDay = dayProd;
        this.keepLen = keepLen;
        this.keepUnit = keepUnit;
        num = stock;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final int getProdDay() {
        return prodDay;
    }

    public final short getKeepLen() {
        return keepLen;
    }

    public final byte getKeepUnit() {
        return keepUnit;
    }

    public final short getNum() {
        return num;
    }

    /**
     * All fields are primitives, so the copy is independent; it keeps prodDay, shelf-life data and
     * time from this batch.
     */
    public GoodsProdDayDO getInsOg(long id, short num) {
        GoodsProdDayDO rs = clone();
        rs.num = num;
        rs.id = id;
        return rs;
    }

    final void setNum(short num) {
        this.num = num;
    }

    final long getTime() {
        return time;
    }

    /**
     * Builds tProdDay + formatted day + ", " + tKeep + length + unit text, then appends ", " + num
     * + unit only when showNum is set and unit is non-null, e.g. num 12 and unit "pcs" add ",
     * 12pcs".
     */
    public StringBuilder getText(String tProdDay, String tKeep, String unit, boolean showNum) {
        StringBuilder sb = new StringBuilder(tProdDay).append(MyUtils.getDayFull(prodDay)).append(", ")
                .append(tKeep).append(keepLen).append(MyUtils.getProdDayUnit(keepUnit));
        if (showNum && unit != null) {
            sb.append(", ").append(num).append(unit);
        }
        return sb;
    }

    @Override
    protected GoodsProdDayDO clone() {
        GoodsProdDayDO gpddo;
        try {
            gpddo = (GoodsProdDayDO) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            gpddo = null;
        }
        return gpddo;
    }
}
