/*
 * Process-wide lazy singleton that caches today's order list, so the cashier screen fetches the
 * list only when none has been stored.
 */
package com.seldevan.mer.buy.cashier;

import java.util.List;

final class LogicCashier {
	private List<BeanPayOfflineOrder> _listOrder;// 用于保存当天订单信息，防止重复查询

	List<BeanPayOfflineOrder> getList() {
		return _listOrder;
	}

	void setList(List<BeanPayOfflineOrder> _listOrder) {
		this._listOrder = _listOrder;
	}

	private static LogicCashier ins;

	private LogicCashier() {
	}

	static LogicCashier getIns() {
		if (ins == null) {
			ins = new LogicCashier();
		}
		return ins;
	}
}
