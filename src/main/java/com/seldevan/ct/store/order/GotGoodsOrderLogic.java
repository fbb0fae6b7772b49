/*
 * A single instance is created lazily. Its constructor passes a login watcher to the shared shop
 * bean, and the watcher's login callback is empty.
 */
package com.seldevan.ct.store.order;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

/**
 * 收货页面逻辑
 *
 */
final class GotGoodsOrderLogic {
	private static GotGoodsOrderLogic ins;

	private GotGoodsOrderLogic() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
			}
		});
	}

	static GotGoodsOrderLogic getIns() {
		if (ins == null)
			ins = new GotGoodsOrderLogic();
		return ins;
	}

}
