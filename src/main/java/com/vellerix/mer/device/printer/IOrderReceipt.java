/*
 * Order fields the receipt formatter reads; a null getFreight skips the freight line, while
 * getType and getPayMethod select labels.
 */
package com.vellerix.mer.device.printer;

import com.seldevan.mer.order.BeanOrderGoods;

public interface IOrderReceipt {
	int getSn();
	Integer getFreight();
	String getTimeExpe();
	int getPayPoint();
	
	String getName();
	String getTel();
	String getAddr();
	
	String getTitle();
	String getRemark();
	BeanOrderGoods[] getListGoods();
	
	int getPayMethod();
	int getFeeSub();
	String getOrgBuy();
	
	long getOrderTime();
	byte getType();
	int getFeePack();
	int getTotal();
}
