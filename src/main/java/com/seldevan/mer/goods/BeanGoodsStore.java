/*
 * Pairs a BeanGoods with tax settings for a stall. The constructor records the goods id and price
 * as gidStall and priceStall. Price reads and writes go through to the wrapped goods, and reset
 * puts priceStall back. saveAfterSetSuc copies tax, tax type and price from another instance, such
 * as one made by clone, which duplicates the goods so edits on it stay separate from the original.
 */
package com.seldevan.mer.goods;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

final public class BeanGoodsStore implements WgTaxItem.Tax, Cloneable {
	private BeanGoods goods;

	private long gidStall;
	private int priceStall;

	private int taxType;
	private Integer tax;
	private long stallId;

	BeanGoodsStore(BeanGoods goods) {
		this.goods = goods;
		gidStall = goods.getId();
		priceStall = goods.getPrice();
	}

	BeanGoodsStore(BeanGoods goods, JSONObject jo) {
		this(goods);
		taxType = BbgJSONUtil.getInt(jo, "taxType", 0);
		tax = BbgJSONUtil.getInt(jo, "tax");
		stallId = BbgJSONUtil.getLong(jo, "stallId", 0l);
	}

	void reset() {
		// Restores the price captured at construction, then lets each attribute price reset itself
		// as well.
		goods.setPrice(priceStall);
		for (BeanAttrPrice ap : goods.getAps()) {
			ap.resetForStore();
		}
	}

	void saveAfterSetSuc(BeanGoodsStore g) {
		this.tax = g.tax;
		taxType = g.taxType;
		goods.setPrice(g.goods.getPrice());
	}

	@Override
	public void setTax(Integer tax) {
		this.tax = tax;
	}

	void setTaxType(int taxType) {
		this.taxType = taxType;
	}

	long getGidStall() {
		return gidStall;
	}

	int getTaxType() {
		return taxType;
	}

	@Override
	public Integer getTax() {
		return tax;
	}

	void setStallId(long stallId) {
		this.stallId = stallId;
	}

	public long getStallId() {
		return stallId;
	}

	/**
	 * Builds the label shown for each tax type. With TAX_TYPE_RADIO and a tax of 85 it shows 8.5%,
	 * because tax is divided by 10 before display. With TAX_TYPE_PURCHASE, a price of 1200 and a
	 * tax of 300 it shows 900. Unknown types show the no-tax label, and the output is always
	 * wrapped in parentheses.
	 */
	StringBuilder getCont() {
		StringBuilder sbTax = new StringBuilder("(");
		switch (taxType) {
		case ConstTaxType.TAX_TYPE_RAISE:
			sbTax.append(MyUtils.getString(R.string.tax_type_raise)).append(":")
					.append(MyUtils.getMoneyWithLabel(tax));
			break;
		case ConstTaxType.TAX_TYPE_PURCHASE:
			sbTax.append(MyUtils.getString(R.string.tax_type_purchase)).append(":")
					.append(MyUtils.getMoneyWithLabel(goods.getPrice().intValue() - tax.intValue()));
			break;
		case ConstTaxType.TAX_TYPE_FIXED:
			sbTax.append(MyUtils.getString(R.string.tax_type_fixed)).append(":")
					.append(MyUtils.getMoneyWithLabel(tax));
			break;
		case ConstTaxType.TAX_TYPE_RADIO:
			sbTax.append(MyUtils.getString(R.string.tax_type_radio)).append(":")
					.append(MyUtils.parse((float) tax / 10)).append("%");
			break;
		default:
			sbTax.append(MyUtils.getString(R.string.tax_type_no));
		}
		sbTax.append(")");
		return sbTax;
	}

	int getPriceSell() {
		return goods.getPrice();
	}

	@Override
	protected BeanGoodsStore clone() {
		BeanGoodsStore g = null;
		try {
			g = (BeanGoodsStore) super.clone();
			// Unlike super.clone alone, this gives the copy its own goods object, so setPrice on
			// the copy does not change the original.
			g.goods = goods.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return g;
	}

	@Override
	public void setPrice(Integer price) {
		goods.setPrice(price);
	}

	@Override
	public Integer getPrice() {
		return goods.getPrice();
	}

	@Override
	public int getPriceStall() {
		return priceStall;
	}
}
