/*
 * Fixed settings for the template with id TYPE_G8_BIT and name goods_template8. Description and
 * course are 0, the default unit is unit_ge, and there is a single unit with no tolerance. Barcode
 * is 0 and there is no purchase price.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class Templ8 extends TemplBase {
	Templ8() {}

	@Override
	public int getTemplateId() {
		return TYPE_G8_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_template8;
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
		return 0;
	}

	@Override
	public boolean pricePurchase() {
		return false;
	}

	/**
	 * Returns 0, which matches neither STOCK_NECE (1) nor STOCK_DEF (2).
	 */
	@Override
	public byte stock() {
		return 0;
	}
}
