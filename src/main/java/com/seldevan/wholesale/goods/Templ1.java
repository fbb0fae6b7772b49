/*
 * Fixed goods template with id 2: default unit from R.string.unit_kg, several units allowed
 * without tolerance, barcode kind 0, which matches none of TemplBase's barcode constants, no
 * purchase price, and stock kind 2, the optional STOCK_DEF.
 */
package com.seldevan.wholesale.goods;

import com.vellerix.mer.R;

final class Templ1 extends TemplBase {
	@Override
	public int getTemplateId() {
		return 2;
	}

	@Override
	public int getTemplateName() {
		return R.string.ws_goods_templ1;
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
		return R.string.unit_kg;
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
		return 0;
	}

	@Override
	public boolean pricePurchase() {
		return false;
	}

	@Override
	public byte stock() {
		return 2;
	}

}
