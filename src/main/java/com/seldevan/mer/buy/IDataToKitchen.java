/*
 * Read-only view of an order for print and kitchen output. It gives order-level time and serials,
 * and nested types for goods that hold components and for components that hold extras; extras
 * append their own text into a StringBuilder.
 */
package com.seldevan.mer.buy;

import java.util.List;

/**
 * 用于打印&厨房机->提供数据接口
 */
public interface IDataToKitchen {
	long getOrderTime();

	char getTermSn();

	int getSn();

	public static interface IGoods {
		String getName();

		String getAbbr();

		int getNumPre();

		long getId();

		List<? extends IComp> getListComp();
	}

	public static interface IComp {
		int getAmount();

		int getOrderType();

		List<? extends IExtra> getListExtra();

		/**
		 *
		 * @param sbGoodsId
		 *            作为id
		 * @param sbGoodsName
		 *            作为显示内容的name
		 */
		void fillDataToKitchen(StringBuilder sbGoodsId, StringBuilder sbGoodsName);
	}

	public static interface IExtra {
		void append(StringBuilder sb);
	}
}
