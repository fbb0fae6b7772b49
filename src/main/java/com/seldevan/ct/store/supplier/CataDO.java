/*
 * Category record holding its id, name, owning seller and ingredient list; the list starts empty
 * until setGoodses fills it.
 */
package com.seldevan.ct.store.supplier;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** 品类 */
final class CataDO {
	private long id;
	private String name;
	private BeanSeller supplier;
	private long supplierId;
	/** 食材 */
	private List<CtIngredientDO> goodses;

	CataDO(long id, String name) {
		this.id = id;
		this.name = name;
		goodses = new ArrayList<>();
	}

	final BeanSeller getSupplier() {
		return supplier;
	}

	/**
	 * The seller's id is copied as well, so LogicPurchase.getBySupplierId can match categories by
	 * id.
	 */
	final void setSupplier(BeanSeller supplier) {
		this.supplier = supplier;
		supplierId = supplier.getId();
	}

	final long getId() {
		return id;
	}

	final String getName() {
		return name;
	}

	final long getSupplierId() {
		return supplierId;
	}

	/**
	 * Replaces the goods list with one ingredient per array element, in array order; an empty
	 * array gives an empty list.
	 */
	void setGoodses(JSONArray ja) {
		int len = ja.length();
		goodses = new ArrayList<>(len);
		for (int i = 0; i < len; i++)
			goodses
					.add(new CtIngredientDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
	}

	final List<CtIngredientDO> getGoodses() {
		return goodses;
	}

}
