/*
 * Holds one filling goods item: its id, name, integer price, unit text and a checked flag for
 * selection, plus an optional per-coupon count map that is created on first write. Both
 * constructors turn the numeric unit code into text the same way.
 */
package com.seldevan.mer.filling;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MapLongToInt;

import org.json.JSONObject;

public final class FillingGoodsDO {
    private long id;
    private String name;
    private int price;
    static final byte UNIT_L = 0;
    static final byte UNIT_KG = 1;
    private String unit;
    private boolean checked;

    /* coupons - vip */
    private MapLongToInt coupons;
    private MapLongToInt vip;

    FillingGoodsDO(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0);
        name = BbgJSONUtil.getString(jo, "name");
        price = BbgJSONUtil.getInt(jo, "price", 0);
        // Only code 0 maps to "L"; any other value, such as 1 or 5, becomes "kg".
        unit = BbgJSONUtil.getInt(jo, "unit", 0) == UNIT_L ? "L" : "kg";
    }

    FillingGoodsDO(long id, String name, int price, byte unit) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.unit = unit == UNIT_L ? "L" : "kg";
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    int getPrice() {
        return price;
    }

    void setPrice(int price) {
        this.price = price;
    }

    /**
     * Type 1 reads the count stored for coupon id fk; any other type, or type 1 before any coupon
     * has been stored, yields -1.
     */
    public int getNum(int type, long fk) {
        int result;
        switch (type) {
            case 1:
                result = coupons != null ? coupons.get(fk) : -1;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Only type 1 is stored and other types are ignored; for type 1 this does the same as
     * addCoupons.
     */
    public void setNum(int type, long fk, int num) {
        switch (type) {
            case 1:
                if(coupons == null) coupons = new MapLongToInt();
                coupons.put(fk, num);
                break;
        }
    }
    public void addCoupons(long cpid, int num) {
        if(coupons == null) coupons = new MapLongToInt();
        coupons.put(cpid, num);
    }

    public String getUnit() {
        return unit;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }
}
