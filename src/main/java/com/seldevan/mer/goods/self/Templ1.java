/*
 * Fixed settings for the template with id TYPE_G1_BIT and name goods_template1. It differs from
 * Templ0 in having a description, goods_templ1_descr, and a course value of 8. The default unit is
 * unit_fen, there is a single unit with no tolerance, barcode is 0, there is no purchase price,
 * and stock is STOCK_DEF.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class Templ1 extends TemplBase {
	Templ1() {}

	@Override
	public int getTemplateId() {
		return TYPE_G1_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_template1;
	}

	@Override
	public int getTemplateDescr() {
		return R.string.goods_templ1_descr;
	}

	@Override
	public int getCourse() {
		return 8;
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
