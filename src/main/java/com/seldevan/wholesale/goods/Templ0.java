/*
 * Fixed goods template with id 1: default unit from R.string.unit_he, several units allowed
 * without conversion tolerance, barcode kind 2 (BARCODE_GOODS), no purchase price, and stock kind
 * 1, which TemplBase marks as required.
 */
package com.seldevan.wholesale.goods;

import com.vellerix.mer.R;

final class Templ0 extends TemplBase {
	@Override
	public int getTemplateId() {
		return 1;
	}

	@Override
	public int getTemplateName() {
		return R.string.ws_goods_templ0;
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
		return R.string.unit_he;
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
		return 2;
	}

	@Override
	public boolean pricePurchase() {
		return false;
	}

	@Override
	public byte stock() {
		return 1;
	}
}
