/*
 * Abstract settings that each goods template supplies as resource ids, flags and kind codes, plus
 * shared constants for the stock and barcode codes and a default sell-price title.
 */
package com.seldevan.wholesale.goods;

import com.vellerix.mer.R;

public abstract class TemplBase implements GoodsTypeShop {
	protected abstract int getTemplateId();
	
	/**
	 * 商品模板名称
	 */
	protected abstract int getTemplateName();

	/**
	 * 商品模板描述
	 */
	protected abstract int getTemplateDescr();
	
	/**
	 * 课程
	 */
	protected abstract int getCourse();
	
	/**
	 * 计量单位
	 */
	protected abstract int unitDefResid();
	
	/**
	 * 多重计量单位
	 */
	protected abstract boolean unitMulti();
	
	/**
	 * 计量单位允许换算误差
	 */
	protected abstract boolean unitTolerance();

	/**
	 * 库存模板。1-必有，2-可选
	 */
	protected abstract byte stock();

	/**
	 * Matches stock() returning 1, the required case.
	 */
	static final byte STOCK_NECE = 1;
	/**
	 * 条码（商品编码）
	 */
	protected abstract byte barcode();

	/**
	 * 采购、售价
	 */
	protected abstract boolean pricePurchase();
	
	/**
	 * STOCK_DEF is 2, the optional stock case; the BARCODE values are codes that barcode()
	 * returns.
	 */
	static final byte STOCK_DEF = 2, 
			BARCODE_OPTION = 1, 
			/** 商品本身条码 */
			BARCODE_GOODS = 2, 
			/** 商品身上的本社编码 */
			BARCODE_BOOK = 3;
	
	/**
	 * 默认[价格]标题
	 */
	int getTitlePriceSell(){
		return R.string.tax_type_purchase_sell;
	}

}
