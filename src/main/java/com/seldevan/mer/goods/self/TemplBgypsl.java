/*
 * Fixed settings for the template with id TYPE_G11_BIT and name goods_template11, with a course
 * value of 1 and no description. It is the only template here that allows multiple units and uses
 * a purchase price. It also uses BARCODE_OPTION and STOCK_NECE, with unit_ge as the default unit
 * and no tolerance.
 */
package com.seldevan.mer.goods.self;

import com.vellerix.mer.R;

public final class TemplBgypsl extends TemplBase {
	TemplBgypsl() {}
	
	@Override
	public int getTemplateId() {
		return TYPE_G11_BIT;
	}

	@Override
	public int getTemplateName() {
		return R.string.goods_template11;
	}

	@Override
	public int getTemplateDescr() {
		return 0;
	}

	@Override
	public int getCourse() {
		return 1;
	}

	@Override
	protected int unitDefResid() {
		return R.string.unit_ge;
	}

	@Override
	public boolean unitMulti() {
		return true;
	}

	@Override
	public boolean unitTolerance() {
		return false;
	}

	@Override
	public byte barcode() {
		return TemplBase.BARCODE_OPTION;
	}

	@Override
	public boolean pricePurchase() {
		return true;
	}

	@Override
	public byte stock() {
		return TemplBase.STOCK_NECE;
	}

}
