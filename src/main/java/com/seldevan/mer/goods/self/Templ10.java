/*
 * Fixed settings for the template with id TYPE_G10_BIT and name goods_template10. Its default unit
 * is unit_ge and its barcode mode is BARCODE_GOODS. Description and course are 0, there is a
 * single unit with no tolerance, there is no purchase price, and stock is STOCK_DEF.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class Templ10 extends TemplBase {
	Templ10() {}

	@Override
	public int getTemplateId() {
		return TYPE_G10_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_template10;
	}

	@Override
	public int getTemplateDescr() {
		return 0;
	}

	@Override
	public int getCourse() {
		return 0;
	}

	@Override
	protected int unitDefResid() {
		return R.string.unit_ge;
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
		return TemplBase.BARCODE_GOODS;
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
