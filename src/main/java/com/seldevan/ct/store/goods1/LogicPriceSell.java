/*
 * Ties the selling-price widget (R.id.ga_wp) into the goods editing screen as one LogicBase
 * module. init finds the widget; when a request is built, the widget saves its entered price, but
 * only while it is visible. Template changes update the widget's price title, and reset clears the
 * widget.
 */
package com.seldevan.ct.store.goods1;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.WgPrice;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

/***
 * 售卖价格
 */
public final class LogicPriceSell<T extends IGoods> extends LogicBase<T> {
    private WgPrice _wp;
    private T _goods;

    /**
     * Goods that carry a selling price and an original price, both as Integer values.
     */
    public interface IPrice extends IGoods {
        Integer getPriceOrig();

        void setPriceOrig(Integer priceOrig);

        Integer getPrice();

        void setPrice(Integer price);
    }

    public LogicPriceSell(ActGoodsBase act, TemplBase templ, T goods, boolean isSet,
                          ModuleUnitBase logicUnit) {
        super(act, templ, goods, isSet);
        _goods = goods;
    }

    @Override
    protected void init(ActGoodsBase act, T goods, boolean isSet) {
        _wp = (WgPrice) act.findViewById(R.id.ga_wp);
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        // Handles no activity results; false lets other modules handle them.
        return false;
    }

    @Override
    public boolean packRq(Map<String, Object> rqMap, T goodsOrig) {
        // A hidden price widget adds nothing to the request. savePrice runs first so the value
        // being typed is committed before packing, and the method always returns false.
        if (_wp.getVisibility() == View.VISIBLE) {
            _wp.savePrice();
            packRq(rqMap);
        }
        return false;
    }

    void packRqFromApDef(Map<String, Object> rqMap, BeanAttrPrice apDef) {
        packRq(rqMap);
    }

    private void packRq(Map<String, Object> rqMap) {
    }

    @Override
    void rqSuc(T goods, JSONObject jo) {
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        _wp.setTitlePrice(templ.getTitlePriceSell());
    }

    @Override
    void reset() {
        _wp.reset();
    }

    void setVisibilty(int visibility) {
        _wp.setVisibility(visibility);
    }

}
