/*
 * Fixed settings for the template with id TYPE_G3_BIT and name goods_template3. It is the one
 * template here with unit tolerance, and its default unit is unit_jin. Description and course are
 * 0, there is a single unit, barcode is 0, there is no purchase price, and stock is STOCK_DEF.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class Templ3 extends TemplBase {
	Templ3() {}

	@Override
	public int getTemplateId() {
		return TYPE_G3_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_template3;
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
		return R.string.unit_jin;
	}

	@Override
	public boolean unitMulti() {
		return false;
	}

	@Override
	public boolean unitTolerance() {
		return true;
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
