/*
 * Supplier record built either from a server JSON object or locally after a supplier is added,
 * holding contact data and an optional category that the detail request fills.
 */
package com.seldevan.ct.store.supplier;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * 供货商
 * 
 */
public final class BeanSeller {
	private String liaison;
	private String addr;
	private String name;
	private String tel;
	/** 品类 */
	private CataDO cata;
	private long id;

	/**
	 * The category must not be null, because it is linked back to this seller at the end of the
	 * constructor.
	 */
	BeanSeller(long id, String name, CataDO cata, String addr, String tel,
			String liaison) {
		this.id = id;
		this.name = name;
		this.cata = cata;
		this.addr = addr;
		this.tel = tel;
		this.liaison = liaison;

		cata.setSupplier(this);
	}

	/**
	 * When built from JSON, the category stays null until setDetail runs, and a missing id becomes
	 * 0.
	 */
	public BeanSeller(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		addr = BbgJSONUtil.getString(jo, "addr");
		tel = BbgJSONUtil.getString(jo, "tel");
		liaison = BbgJSONUtil.getString(jo, "liaison");
		name = BbgJSONUtil.getString(jo, "name");
	}

	/**
	 * A category cached in LogicPurchase for this seller id is reused first; one is built from the
	 * JSON fields and goods array only when none is found.
	 */
	void setDetail(JSONObject jo) {
		cata = LogicPurchase.getIns().getBySupplierId(id);
		if (cata == null) {
			cata = new CataDO(BbgJSONUtil.getLong(jo, "cataId", 0L),
					BbgJSONUtil.getString(jo, "cata"));
			cata.setGoodses(BbgJSONUtil.getJSONArray(jo, "goodses"));
		}
	}

	public final long getId() {
		return id;
	}

	final String getName() {
		return name;
	}

	final String getAddr() {
		return addr;
	}

	final String getTel() {
		return tel;
	}

	final String getLiaison() {
		return liaison;
	}

	final CataDO getCata() {
		return cata;
	}

	@Override
	public String toString() {
		return name;
	}
}
