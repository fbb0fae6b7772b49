/*
 * Fixed settings for the template with id TYPE_G5_BIT and name goods_templ5, with the description
 * goods_templ5_descr. Course is 0, the default unit is unit_fen, and there is a single unit with
 * no tolerance. Barcode is 0, there is no purchase price, and stock is STOCK_DEF.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class Templ5 extends TemplBase {
	Templ5() {}

	@Override
	public int getTemplateId() {
		return TYPE_G5_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_templ5;
	}

	@Override
	public int getTemplateDescr() {
		return R.string.goods_templ5_descr;
	}

	@Override
	public int getCourse() {
		return 0;
	}

	/**
	 * Replaces the base sell-price title, tax_type_purchase_sell, with price_min.
	 */
	@Override
	int getTitlePriceSell() {
		return R.string.price_min;
	}

	@Override
	protected int unitDefResid() {
		return R.string.unit_fen;
	}

	@Override
	public boolean unitMulti() {
		return false;
	}

	@Override
	public boolean unitTolerance() {
		return false;
	}

	@Override
	public byte barcode() {
		return 0;
	}

	@Override
	public boolean pricePurchase() {
		return false;
	}

	@Override
	public byte stock() {
		return TemplBase.STOCK_DEF;
	}
}
