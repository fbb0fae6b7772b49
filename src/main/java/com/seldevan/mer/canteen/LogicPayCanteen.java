/*
 * Reads the pay method picked in the activity's pay-method spinner and stamps it on an order
 * before settlement.
 */
package com.seldevan.mer.canteen;

import android.widget.Spinner;

import com.seldevan.cons.PayMethod;
import com.seldevan.mer.buy.BeanOrderBase;
import com.vellerix.mer.R;

/**
 * 餐饮结算界面，所需数据 及 操作对象
 */
final class LogicPayCanteen {
	private Spinner spPaythod;

	LogicPayCanteen(ActCanteen actCanteen) {
		spPaythod = (Spinner) actCanteen.findViewById(R.id.fg_sp_pay_method);
	}

	/**
	 * 返回 订单支付方式
	 */
	private int getPayMethod() {
		int payMethod;
		// Spinner positions 0 to 6 map in order to seven PayMethod constants; no selection or any
		// other position yields 0.
		switch (spPaythod.getSelectedItemPosition()) {
			case 0:
				payMethod = PayMethod.PAYMETHOD_WECHAT;
				break;
			case 1:
				payMethod = PayMethod.PAYMETHOD_ZHIFUBAO;
				break;
			case 2:
				payMethod = PayMethod.PAYMETHOD_SELF;
				break;
			case 3:
				payMethod = PayMethod.PAYMETHOD_CARD;
				break;
			case 4:
				payMethod = PayMethod.PAYMETHOD_OFFLINE;
				break;
			case 5:
				payMethod = PayMethod.PAYMETHOD_ORG_BUY;
				break;
			case 6:
				payMethod = PayMethod.PAYMETHOD_YINLIAN;
				break;
			default:
				payMethod = 0;
		}
		return payMethod;
	}

	// 设置支付方式，返回false表示继续结算
	boolean packOrder(BeanOrderBase order) {
		order.setPayMethod(getPayMethod());
		return false;
	}
}
