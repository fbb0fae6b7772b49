/*
 * Shows an order's details through BaseActOrderDetails, gets the DBOrderShop instance in onCreate,
 * and when a cancel succeeds passes the cancel-success status to setStatus.
 */
package com.seldevan.mer.buy.goods;

import android.os.Bundle;

import com.seldevan.cons.OrderStatusNew;
import com.seldevan.mer.order.BaseActOrderDetails;
import com.vellerix.mer.app.ShopBean;

import net.duohuo.dhroid.ioc.annotation.Inject;

public final class ActBuyOrderDetailShop extends BaseActOrderDetails{
	private DBOrderShop _dbOrderShop;
	@Inject(name = "shop")
	private ShopBean _shop;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_dbOrderShop = DBOrderShop.getInstance(this);
	}
	
	@Override
	protected void drawDetails() {
		super.drawDetails();
	}

	@Override
	protected void handleCancelSuc() {
		setStatus(OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS);
	}
	
	@Override
	protected char setTermSn() {
		// The terminal code 'A' goes to the base class; AdapterOrder.printCancel uses the same 'A'
		// for BeanOrderShop orders and 'B' for others.
		return 'A';
	}
	
	@Override
	protected void setStatus(int statusEnd) {
		
	}

}
