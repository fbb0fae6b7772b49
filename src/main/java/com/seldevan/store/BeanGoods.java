/*
 * Goods record in a store's stock, built either from a JSON object or from a SupplyGoodsDO. It
 * carries the stock count num and an optional counted value numCheck. AdapterGoods writes numCheck
 * while typing, ActStore.packOg uploads the non-null ones, and checkFinish copies them into num
 * after a successful upload.
 */
package com.seldevan.store;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.ws.basic.goods.SupplyGoodsDO;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

final class BeanGoods implements BaseName {
    private long id;
    private String name;
    private String unit;
    private Byte unitBase;
    private Long barcode;
    private byte tag;
    private int num;
    /**
     * Null means not counted; packOg skips such goods.
     */
    private Integer numCheck;

    /**
     * A missing id or num falls back to 0.
     */
    BeanGoods(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0L);
        name = BbgJSONUtil.getString(jo, "name");
        unit = BbgJSONUtil.getString(jo, "unit");
        unitBase = BbgJSONUtil.getByte(jo, "unitBase");
        barcode = BbgJSONUtil.getLong(jo, "barcode");
        num = BbgJSONUtil.getInt(jo, "num", 0);
    }

    /**
     * num stays 0 and numCheck null here. Long.valueOf throws NumberFormatException on a
     * non-numeric barcode.
     */
    BeanGoods(SupplyGoodsDO goods) {
        id = goods.getSgid();
        name = goods.getName();
        unit = goods.getUnit();
        unitBase = goods.getUnitBase();
        if (goods.getBarcode() != null)
            barcode = Long.valueOf(goods.getBarcode());
    }

    final long getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    final String getUnit() {
        return unit;
    }

    final Byte getUnitBase() {
        return unitBase;
    }

    final Long getBarcode() {
        return barcode;
    }

    final byte getTag() {
        return tag;
    }

    final int getNum() {
        return num;
    }

    final Integer getNumCheck() {
        return numCheck;
    }

    final void setNumCheck(Integer numCheck) {
        this.numCheck = numCheck;
    }

    /**
     * Plain int addition, which wraps silently past Integer.MAX_VALUE.
     */
    final void addNum(int numAdd) {
        num += numAdd;
    }

    /**
     * numCheck is kept afterwards, so the next check mode shows the last count.
     */
    final void checkFinish() {
        if (numCheck != null) num = numCheck;
    }
}
