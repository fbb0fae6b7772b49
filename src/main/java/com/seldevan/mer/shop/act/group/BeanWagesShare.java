/*
 * Holds one wage-share tax config, either parsed from the config response or created as a
 * placeholder. Its tax fields are exposed through WdTax.ITax so WdTax can show and edit them.
 */
package com.seldevan.mer.shop.act.group;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.widget.WdTax;

import org.json.JSONObject;

public final class BeanWagesShare implements WdTax.ITax{
	private Long id;
	private Integer taxBase, taxMin, taxMax;
	private Float taxRadio;

	/**
	 * This is the placeholder used when the config request fails; id -1 is what
	 * ViewWages.showWages checks to hide the editor.
	 */
	BeanWagesShare() {
		id = -1L;
	}
	
	BeanWagesShare(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		taxBase = BbgJSONUtil.getInt(jo, "taxBase");
		taxRadio = BbgJSONUtil.getFloat(jo, "taxRadio");
		taxMin = BbgJSONUtil.getInt(jo, "taxMin");
		taxMax = BbgJSONUtil.getInt(jo, "taxMax");
	}
	
	Long getId() {
		return id;
	}

	/**
	 * Called after a successful save, with the id taken from the response's data field.
	 */
	void setId(Long id) {
		this.id = id;
	}

	@Override
	public Integer getTaxBase() {
		return taxBase;
	}

	@Override
	public void setTaxBase(Integer taxBase) {
		this.taxBase = taxBase;
	}

	@Override
	public Float getTaxRadio() {
		return taxRadio;
	}

	@Override
	public void setTaxRadio(Float taxRadio) {
		this.taxRadio = taxRadio;
	}


	@Override
	public Integer getTaxMin() {
		return taxMin;
	}

	@Override
	public void setTaxMin(Integer taxMin) {
		this.taxMin = taxMin;
	}

	@Override
	public Integer getTaxMax() {
		return taxMax;
	}

	@Override
	public void setTaxMax(Integer taxMax) {
		this.taxMax = taxMax;
	}
}
