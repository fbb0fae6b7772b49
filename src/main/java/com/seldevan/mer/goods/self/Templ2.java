/*
 * Fixed settings for the template with id TYPE_G2_BIT and name goods_template2. Description and
 * course are 0, the default unit is unit_fen, and there is a single unit with no tolerance.
 * Barcode is 0, there is no purchase price, and stock is STOCK_DEF, so apart from its id and name
 * it matches Templ0.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class Templ2 extends TemplBase {
	Templ2() {}

	@Override
	public int getTemplateId() {
		return TYPE_G2_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_template2;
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
