/*
 * A single instance is created lazily. Its constructor passes a login watcher to the shared shop
 * bean, and the watcher's login callback does nothing.
 */
package com.seldevan.ct.store.order;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

/**
 * 商铺订单页面逻辑
 *
 */
final class ShopOrderLogic {
	private static ShopOrderLogic ins;

	private ShopOrderLogic() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
			}
		});
	}

	static ShopOrderLogic getIns() {
		if (ins == null)
			ins = new ShopOrderLogic();
		return ins;
	}

}
