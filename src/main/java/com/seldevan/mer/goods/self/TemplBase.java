/*
 * Abstract contract for goods templates. Each subclass returns its type bit from ConstGoodsType,
 * string resource ids for its name and description, and flags for units, barcode, purchase price
 * and stock. ModuleUnitSingle reads unitDefResid to get the default unit text.
 */
package com.seldevan.mer.goods.self;

import com.seldevan.mer.goods.ConstGoodsType;
import com.vellerix.mer.R;

public abstract class TemplBase implements ConstGoodsType {
	/**
	 * Barcode modes returned by barcode(); several subclasses return 0, which matches none of
	 * them.
	 */
	static final byte BARCODE_OPTION = 1,
					   BARCODE_GOODS = 2,
					   BARCODE_BOOK = 3;
	
	/**
	 * Stock modes returned by stock().
	 */
	static final byte STOCK_NECE = 1,
					   STOCK_DEF = 2;
	
	protected abstract int getTemplateId();
	protected abstract int getTemplateName();
	/**提供商品使用指导，可为无*/
	protected abstract int getTemplateDescr();
	protected abstract int getCourse();
	/**销售价标题，默认“售价”，如最低价、成本价等*/
	int getTitlePriceSell() {
		return R.string.tax_type_purchase_sell;
	}
	
	
	protected abstract int unitDefResid();
	protected abstract boolean unitMulti();
	protected abstract boolean unitTolerance();
	protected abstract byte barcode();
	protected abstract boolean pricePurchase();
	protected abstract byte stock();
}
