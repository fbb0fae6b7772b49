/*
 * Empty linear layout used as a page of the order pager; on creation it fetches the shared
 * ShopOrderLogic instance.
 */
package com.seldevan.ct.store.order;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 收货页面
 * 
 */
final class GotGoodsOrderView extends LinearLayout {

	private ShopOrderLogic _logic = ShopOrderLogic.getIns();

	public GotGoodsOrderView(Context context) {
		super(context);
	}

}
