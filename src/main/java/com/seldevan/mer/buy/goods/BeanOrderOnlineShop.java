/*
 * Holds an online order read from a cursor with fixed columns 0 to 10, stored in inherited fields.
 * courType is always 1, and the order time doubles as the id.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import com.seldevan.mer.order.BeanBaseOrderOnline;

@SuppressWarnings("serial")
final class BeanOrderOnlineShop extends BeanBaseOrderOnline {
	private String aids;
	private Long aid;

	public BeanOrderOnlineShop(Cursor mCursor) {
		orderTime = mCursor.getLong(0);
		sn = mCursor.getInt(1);
		name = mCursor.getString(2);
		tel = mCursor.getString(3);
		addr = mCursor.getString(4);
		timeExpe = mCursor.getString(5);
		status = mCursor.getInt(6);
		total = mCursor.getInt(7);
		freight = mCursor.getInt(8);
		remark = mCursor.getString(9);
		aid = mCursor.getLong(10);
		courType = 1;
	}

	@Override
	public Long getId() {
		return orderTime;
	}
}
