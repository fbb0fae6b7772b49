/*
 * Describes a goods template: subclasses say which unit, purchase-price, stock and barcode options
 * apply and give string resources for the template's name, description and course. The sell-price
 * title resource is shared unless a subclass overrides it.
 */
package com.seldevan.ct.store.goods1;

import com.seldevan.mer.goods.ConstGoodsType;
import com.vellerix.mer.R;

public abstract class TemplBase implements ConstGoodsType {
    protected abstract boolean unitTolerance();

    protected abstract boolean unitMulti();

    protected abstract int unitDefResid();

    protected abstract boolean pricePurchase();

    protected abstract byte stock();

    protected abstract byte barcode();

    protected abstract int getTemplateId();

    protected abstract int getTemplateName();

    protected abstract int getTemplateDescr();

    protected abstract int getCourse();

    /**
     * Values for the byte results of stock() and barcode().
     */
    static final byte STOCK_NECE = 1, STOCK_DEF = 2;
    static final byte BARCODE_OPTION = 1, BARCODE_GOODS = 2, BARCODE_BOOK = 3;

    int getTitlePriceSell() {
        return R.string.tax_type_purchase_sell;
    }
}
