/*
 * Holds one goods entry of a certificate item, filled from a JSON object by the package-private
 * constructor, which BeanCerItemNew calls when it parses its self-run goods. The sid and st values
 * passed in by the enclosing item are handed to the getters as fallbacks. The certificate day
 * count and base unit stay null unless the JSON carries them, so callers must null-check those two
 * getters.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;

// 三证 - 商品 - 项目商品实体
public final class BeanCerItemGoods {
    private long id;
    private long sid;
    private byte st; // State
    private String name;
    private byte type;
    private String norm;
    private String unit;
    private long barcode;
    private Integer cerDay; // cer截止天数
    private String cer;
    private Byte unitBase;

    BeanCerItemGoods(JSONObject jo, long sid, byte st) {
        this.id = BbgJSONUtil.getLong(jo, "id", 0);
        // The caller's sid is passed as the getter's default, so goods without their own sid take
        // the shop id given for the whole item tree.
        this.sid = BbgJSONUtil.getLong(jo, "sid", sid);
        this.st = (byte)BbgJSONUtil.getInt(jo, "st", st);
        this.name = BbgJSONUtil.getString(jo, "name");
        this.type = (byte)BbgJSONUtil.getInt(jo, "type", 0);
        this.norm = BbgJSONUtil.getString(jo, "norm");
        this.unit = BbgJSONUtil.getString(jo, "unit");
        this.barcode = BbgJSONUtil.getLong(jo, "barcode", 0);
        // Checking both has and isNull keeps cerDay null when the key is absent or JSON null,
        // which keeps "no value" apart from an explicit 0.
        if (jo.has("cerDay") && !jo.isNull("cerDay")) {
            this.cerDay = BbgJSONUtil.getInt(jo, "cerDay", 0);
        }
        this.cer = BbgJSONUtil.getString(jo, "cer");
        if (jo.has("unitBase") && !jo.isNull("unitBase")) {
            // The int is narrowed to byte, so values outside -128..127 wrap; for example 300
            // becomes 44.
            this.unitBase = (byte)BbgJSONUtil.getInt(jo, "unitBase", 0);
        }
    }

    public final long getId() {
        return this.id;
    }

    public final long getSid() {
        return this.sid;
    }

    public final byte getSt() {
        return this.st;
    }

    /**
     * True when this entry's sid equals the id of the ShopBean.getIns() instance, so the result
     * depends on which shop that instance holds at call time.
     */
    public final boolean isOwnShop() {
        return this.sid == ShopBean.getIns().getId();
    }

    public final String getName() {
        return this.name;
    }

    public final byte getType() {
        return this.type;
    }

    public final String getNorm() {
        return this.norm;
    }

    public final void setNorm(String norm) {
        this.norm = norm;
    }

    final String getUnit() {
        return this.unit;
    }

    public final long getBarcode() {
        return this.barcode;
    }

    public final void setBarcode(long barcode) {
        this.barcode = barcode;
    }

    public final Integer getCerDay() {
        return this.cerDay;
    }

    public final void setCerDay(Integer cerDay) {
        this.cerDay = cerDay;
    }

    public final String getCer() {
        return this.cer;
    }

    public final void setCer(String cer) {
        this.cer = cer;
    }

    public final Byte getUnitBase() {
        return this.unitBase;
    }

    public final void setUnitBase(Byte unitBase) {
        this.unitBase = unitBase;
    }

}
