/*
 * Holds one discount rule for a goods item: the quantity thresholds numLimit and numMin, the
 * discounted price, the discount type and an optional time slot. The DB constructor finds the slot
 * by local index in the given BeanDisTime list, and the JSON constructor finds it by network id;
 * in both cases, no match leaves disTime null. equals compares every field, and hashCode uses
 * price alone, which stays consistent with equals because equal objects have equal prices.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class BeanDiscount implements Cloneable {
    /** 折扣区间下限 */
    private byte numLimit;
    /** 限购下限 */
    private byte numMin;
    /** 折扣优惠时间段对象 */
    private BeanDisTime disTime;
    /** 折后价格 */
    private int price;
    /** 折扣方式：无为0，立减1，折扣2 */
    private byte type;

    public static final byte TYPE_SELL = 0;         // 无折扣
    public static final byte TYPE_CUT = 1;          // 立减
    public static final byte TYPE_RADIO = 2;        // 折扣


    /** 构造从DB中查询出的数据 */
    public BeanDiscount(Cursor cur, List<BeanDisTime> disTimes) {
        numLimit = (byte) cur.getInt(0);
        numMin = (byte) cur.getInt(1);

        // 折扣优惠时间段对象
        if(!cur.isNull(2)) {
            long gdtidloc = cur.getLong(2);
            initDisTime(disTimes, gdtidloc);
        }

        // 折后价格
        price = cur.getInt(3);
        // 折扣方式：无为0，立减1，折扣2
        type = (byte) cur.getInt(4);
    }

    /**
     * Scans the whole list without stopping, so if two slots share the idloc, the last one wins.
     */
    private void initDisTime(List<BeanDisTime> disTimes, long gdtidloc) {
        int len = disTimes.size();
        for(int i=0; i<len; i++) {
            if(disTimes.get(i).getIdloc() == gdtidloc) {
                disTime = disTimes.get(i);
            }
        }
    }

    /**
     * numMin is left at 0 by this constructor.
     */
    public BeanDiscount(byte numLimit, BeanDisTime disTime, int price, byte type) {
        this.numLimit = numLimit;
        this.disTime = disTime;
        this.price = price;
        this.type = type;
    }

    /** 从JSON构造折扣 */
    BeanDiscount(JSONObject jo, List<BeanDisTime> listDisTime) {
        // Values are narrowed to byte, so numbers outside -128 to 127 wrap; for example, 200
        // becomes -56.
        numLimit = (byte) BbgJSONUtil.getInt(jo, "numLimit", 0);
        numMin = (byte) BbgJSONUtil.getInt(jo, "numMin", 0);
        price = BbgJSONUtil.getInt(jo, "price", 0);
        type = (byte) BbgJSONUtil.getInt(jo, "type", 0);
        long gdtid = BbgJSONUtil.getLong(jo, "gdtid", 0L);
        // A gdtid of 0 or below, or one not found in listDisTime, leaves disTime null; otherwise
        // the first slot with that id is taken.
        if(gdtid > 0) {
            Iterator<BeanDisTime> ite = listDisTime.iterator();
            while(ite.hasNext()) {
                BeanDisTime dt = ite.next();
                if(dt.getId() == gdtid) {
                    disTime = dt;
                    return;
                }
            }
        }
    }

    /** 获取折扣优惠的区间下限 */
    public byte getNumLimit() {
        return numLimit;
    }

    /** 获取限购下限 */
    public byte getNumMin() {
        return numMin;
    }

    public BeanDisTime getDisTime() {
        return disTime;
    }

    void setDisTime(BeanDisTime disTime) {
        this.disTime = disTime;
    }

    public int getPrice() {
        return price;
    }

    public byte getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return price;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof BeanDiscount) {
            BeanDiscount target = ((BeanDiscount)o);
            if(numLimit == target.numLimit && numMin == target.numMin && MyUtils.equal(disTime, target.disTime) && price == target.price && type == target.type) return true;
        }
        return false;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same BeanDisTime instance.
     */
    @Override
    protected BeanDiscount clone() {
        BeanDiscount obj = null;
        try {
            obj = (BeanDiscount) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
