/*
 * Process-wide holder for the shop's category list and a set of goods watchers, created lazily by
 * getIns. The goods fragment caches the loaded list here. A login watcher registered in the
 * constructor clears the list on each login, so the next view reloads it for the logged-in shop.
 */
package com.seldevan.ct.store.goods;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LogicStoreGoods {

	private List<BeanStoreCataShop> catas;
	
	final List<BeanStoreCataShop> getCatas() {
		return catas;
	}

	final void setCatas(List<BeanStoreCataShop> catas) {
		this.catas = catas;
	}

	private LogicStoreGoods(){
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			
			@Override
			public void login() {
				catas = null;
			}
		});
	}
	
	/**
	 * A HashSet, so registering the same watcher twice keeps a single entry.
	 */
	private Set<GoodsWatcher> goodsWatchers = new HashSet<GoodsWatcher>();
	
	final void addGoodsWatcher(GoodsWatcher watcher){
		goodsWatchers.add(watcher);
	}
	
	final void removeGoodsWatcher(GoodsWatcher watcher){
		goodsWatchers.remove(watcher);
	}
	
	public interface GoodsWatcher{
		void setGoods(BeanStoreGoods goods);
		void setGoodsCata(BeanStoreGoods gds);
		void refreshAllGoods();
		void addGoods(BeanStoreGoods goods);
	}
	
	private static LogicStoreGoods ins;
	
	static LogicStoreGoods getIns(){
		if(ins==null){
			ins = new LogicStoreGoods();
		}
		
		return ins;
	}

}
