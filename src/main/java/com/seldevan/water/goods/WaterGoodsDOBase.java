/*
 * Shared state for water goods items. The constructor reads price, original price, status, label
 * and put-in data from one JSON object, records the sn the caller gives, and finishes by calling
 * the subclass's updatePriceText. Mark, abbreviation and discount come only from their setters.
 * getTag always returns 0, setTag ignores its input, and hasDetail always returns true.
 */
package com.seldevan.water.goods;

import com.vellerix.mer.bean.BaseSn;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanDiscount;
import com.seldevan.mer.goods.BeanGoodsBase;
import com.seldevan.mer.goods.WgPrice;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
import com.seldevan.mer.goods.self.LogicDis;
import com.seldevan.mer.goods.self.LogicLabel;
import com.seldevan.mer.goods.self.LogicMarkAbbr;
import com.seldevan.mer.goods.self.ModulePutin;

import org.json.JSONObject;

abstract class WaterGoodsDOBase extends BeanGoodsBase implements BaseSn, WgPrice.IPrice, ModulePutin.IPutin,
        LogicLabel.ILabel, LogicMarkAbbr.IMarkAbbr, LogicDis.IDis {
    private int sn;
    private int status;
    private BeanGoodsPutin putin;
    private String label;
    private int mark;
    private String abbr;

    /**
     * Leaves all fields at their defaults: sn 0, status 0, and price, label and putin null.
     */
    WaterGoodsDOBase() {
    }

    WaterGoodsDOBase(JSONObject jo, int sn) {
        super(jo);
        // sn is the item's index in the server array as LogicWaterGoods.init passes it, not a
        // value read from the JSON.
        this.sn = sn;
        price = BbgJSONUtil.getInt(jo, "price");
        priceOrig = BbgJSONUtil.getInt(jo, "priceOrig");
        status = BbgJSONUtil.getInt(jo, "status", 0);
        label = BbgJSONUtil.getString(jo, "label");
        // The put-in object gets this item as a back reference before construction is complete.
        putin = new BeanGoodsPutin(BbgJSONUtil.getJSONObject(jo, "putin"), this);

        // Dynamic dispatch runs the subclass's updatePriceText here, before the subclass's field
        // initializers and constructor body. It can read price, but any subclass field with an
        // initializer is overwritten once this constructor returns.
        updatePriceText();
    }

    /***********************************
     * BaseSn
     ************************************/
    @Override
    public int getSn() {
        return sn;
    }

    @Override
    public void setSn(int sn) {
        this.sn = sn;
    }


    /***********************************
     * WgPrice
     ************************************/
    private Integer price;
    private Integer priceOrig;

    @Override
    public Integer getPrice() {
        return price;
    }

    @Override
    public void setPrice(Integer price) {
        this.price = price;
    }

    @Override
    public Integer getPriceOrig() {
        return priceOrig;
    }

    @Override
    public void setPriceOrig(Integer priceOrig) {
        this.priceOrig = priceOrig;
    }

    @Override
    public int getTag() {
        return 0;
    }

    @Override
    public void setTag(int tag) {
        // do nothing
    }

    @Override
    public boolean hasDetail() {
        return true;
    }


    /***********************************
     * Status
     ************************************/
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Package-private and final, so only code in this package can change the status; others can
     * only read it through getStatus.
     */
    final void setStatus(int status) {
        this.status = status;
    }

    /***********************************
     * LogicLabel.ILabel
     ************************************/
    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final void setLabel(String label) {
        this.label = label;
    }


    /***********************************
     * LogicMarkAbbr.IMarkAbbr
     ************************************/
    @Override
    public final int getMark() {
        return mark;
    }

    @Override
    public final void setMark(int mark) {
        this.mark = mark;
    }

    @Override
    public final String getAbbr() {
        return abbr;
    }

    @Override
    public final void setAbbr(String abbr) {
        this.abbr = abbr;
    }


    /***********************************
     * LogicDis.IDis
     ************************************/
    private BeanDiscount discount;

    /**
     * null until setDiscount is called, because the constructor never reads a discount.
     */
    @Override
    public BeanDiscount getDiscount() {
        return discount;
    }

    @Override
    public void setDiscount(BeanDiscount discount) {
        this.discount = discount;
    }

    /***********************************
     * IPutin
     ************************************/
    @Override
    public BeanGoodsPutin getPutin() {
        return putin;
    }

    @Override
    public final void setPutin(BeanGoodsPutin putin) {
        this.putin = putin;
    }
}
