/*
 * Holds one year and zero-based month and, once loaded, its order list and total. It provides the
 * row label, the numeric key used in the request path, the month before it, and the comparison
 * LogicFinal uses to keep the month list ordered newest first.
 */
package com.seldevan.mer.lend;

import java.util.List;

final class BeanMonth {
	private int year;
	private int month; // 从 0 到 11
	private int total;
	/**
	 * Stays null until set is called; AdapterDay treats null as not yet loaded.
	 */
	private List<BeanOrder> listOrder;

	BeanMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	private BeanMonth() {
	}

	// 返回前一个月
	BeanMonth getMonthNext() {
		// Stepping back from month 0 wraps to month 11 of the previous year; the new object has no
		// orders.
		BeanMonth rs = new BeanMonth();

		if (month > 0) {
			rs.month = month - 1;
			rs.year = year;
		} else {
			rs.year = year - 1;
			rs.month = 11;
		}

		return rs;
	}

	void set(List<BeanOrder> listOrder, int total) {
		this.listOrder = listOrder;
		this.total = total;
	}

	/*************** getter ******************/
	CharSequence getMonthText() {
		// Shows month + 1 without zero padding, so month index 0 of year Y prints as "Y-1".
		return new StringBuilder().append(year).append("-").append(month + 1);
	}

	int getTotal() {
		return total;
	}

	List<BeanOrder> getListOrder() {
		return listOrder;
	}

	int getDateMonth() {
		// The last two digits are the zero-based month, 00 to 11; for example, year Y with month
		// index 11 gives Y*100+11.
		return year * 100 + month;
	}

	int getYear() {
		return year;
	}

	int getMonth() {
		return month;
	}

	// 目标月与本月相同返回 0，目标月早于本月返回 1，否则返回 -1
	int compare(int yearTarget, int monthTarget) {
		int result = -1;
		if (year == yearTarget) {
			if (monthTarget == month) {
				result = 0;
			} else if (monthTarget <= month) {
				result = 1;
			}
		} else if (yearTarget <= year) {
			result = 1;
		}

		return result;
	}
	/*************** getter ------ ******************/
}
