/*
 * A single lazily created store of the shop's suppliers and categories, shared by the supplier
 * screens. Its constructor passes a login watcher to the shop bean that clears both lists, so
 * screens treat a null list as not loaded and request it again.
 */
package com.seldevan.ct.store.supplier;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 采购页面逻辑
 *
 */
public final class LogicPurchase {
	private List<BeanSeller> sellers;
	private List<CataDO> catas;
	private static LogicPurchase ins;

	public final List<BeanSeller> getSellers() {
		return sellers;
	}

	/**
	 * Replaces the list with one BeanSeller per array element, in array order.
	 */
	public final void setSellers(JSONArray ja) {
		int len = ja.length();
		sellers = new ArrayList<>(len);
		for (int i = 0; i < len; i++)
			sellers
					.add(new BeanSeller(BbgJSONUtil.getJSONObjectAt(ja, i)));
	}
	
	/**
	 * Linear search by id that returns null when no seller matches; the seller list must already
	 * be loaded.
	 */
	public BeanSeller getSupplier(long sid) {
		int len = sellers.size();
		for (int i = 0; i < len; i++)
			if (sellers.get(i).getId() == sid)
				return sellers.get(i);
		return null;
	}

	final List<CataDO> getCatas() {
		return catas;
	}

	final void setCatas(List<CataDO> catas) {
		this.catas = catas;
	}

	/**
	 * Returns the first category whose supplier id matches, or null when none match or no
	 * categories have been set.
	 */
	final CataDO getBySupplierId(long supplierId) {
		if (catas != null) {
			int len = catas.size();
			for (int i = 0; i < len; i++)
				if (catas.get(i).getSupplierId() == supplierId)
					return catas.get(i);
		}
		return null;
	}

	private LogicPurchase() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				sellers = null;
				catas = null;
			}
		});
	}

	public static final LogicPurchase getIns() {
		if (ins == null)
			ins = new LogicPurchase();
		return ins;
	}

}
