/*
 * Holds one commission rule (base, ratio, minimum and cap) read from a JSON object and exposed
 * through the WdTax.ITax accessors. BeanWorker keeps these per tax type and per team, and getCont
 * turns one into a localized single-line summary. Each field may be null, and null fields are left
 * out of the summary.
 */
package com.seldevan.mer.hr;

import android.content.res.Resources;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.WdTax;

import org.json.JSONObject;

final class BeanWages implements WdTax.ITax, Cloneable {
	BeanWages() {
		super();
	}

	/**
	 * Reads the id and the four commission values from the given object, using the same keys that
	 * the ITax getters expose.
	 */
	BeanWages(final JSONObject jo) {
		super();
		id = BbgJSONUtil.getLong(jo, "id");
		taxBase = BbgJSONUtil.getInt(jo, "taxBase");
		taxRadio = BbgJSONUtil.getFloat(jo, "taxRadio");
		taxMin = BbgJSONUtil.getInt(jo, "taxMin");
		taxMax = BbgJSONUtil.getInt(jo, "taxMax");
	}

	void setId(final Long id) {
		this.id = id;
	}

	Long getId() {
		return id;
	}

	@Override
	public Integer getTaxBase() {
		return taxBase;
	}

	@Override
	public Float getTaxRadio() {
		return taxRadio;
	}

	@Override
	public Integer getTaxMin() {
		return taxMin;
	}

	@Override
	public Integer getTaxMax() {
		return taxMax;
	}

	@Override
	public void setTaxBase(final Integer taxBase) {
		this.taxBase = taxBase;
	}

	@Override
	public void setTaxRadio(final Float taxRadio) {
		this.taxRadio = taxRadio;
	}

	@Override
	public void setTaxMin(final Integer taxMin) {
		this.taxMin = taxMin;
	}

	@Override
	public void setTaxMax(final Integer taxMax) {
		this.taxMax = taxMax;
	}

	/**
	 * Appends a labelled part for each non-null field, each followed by the localized comma. For
	 * example, a taxRadio of 0.05 becomes MyUtils.parse(5.0) followed by "%". If every field is
	 * null, the builder is returned empty.
	 */
	CharSequence getCont(final Resources mRes) {
		final StringBuilder rs = new StringBuilder();
		final String comma = mRes.getString(R.string.comma);

		if (taxBase != null)
			rs.append(mRes.getString(com.vellerix.mer.R.string.tax_base))
					.append(MyUtils.getMoneyWithLabel(taxBase)).append(comma);
		if (taxRadio != null)
			rs.append(mRes.getString(com.vellerix.mer.R.string.tax_radio))
					.append(MyUtils.parse(taxRadio * 100)).append("%")
					.append(comma);
		if (taxMin != null)
			rs.append(mRes.getString(com.vellerix.mer.R.string.tax_min))
					.append(MyUtils.getMoneyWithLabel(taxMin)).append(comma);
		if (taxMax != null)
			rs.append(mRes.getString(com.vellerix.mer.R.string.tax_max))
					.append(MyUtils.getMoneyWithLabel(taxMax)).append(comma);

		// Trims only the final separator, using the comma's own length. The length check keeps an
		// empty result from being shortened below zero.
		if (rs.length() > 0)
			rs.setLength(rs.length() - comma.length());// delete trailing comma
		return rs;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// private
	// ///////////////////////////////////////////////////////////////////////////
	private Long id;

	private Integer taxBase, taxMin, taxMax;// 基本提成留底, 最小提成留底, 不超过封顶价

	private Float taxRadio;// 提成比例

	/**
	 * Makes a shallow copy, which gives an independent object because every field holds an
	 * immutable wrapper. The catch branch builds the same copy field by field.
	 */
	@Override
	protected BeanWages clone() {
		BeanWages rs = null;
		try {
			rs = (BeanWages) super.clone();
		} catch (final CloneNotSupportedException e) {
			e.printStackTrace();
			rs = new BeanWages();
			rs.id = id;
			rs.taxBase = taxBase;
			rs.taxMax = taxMax;
			rs.taxMin = taxMin;
			rs.taxRadio = taxRadio;
		}
		return rs;
	}
}
