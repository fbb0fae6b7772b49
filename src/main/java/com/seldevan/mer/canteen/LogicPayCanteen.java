package com.seldevan.mer.canteen;

import android.widget.Spinner;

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
		switch (spPaythod.getSelectedItemPosition()) {
			case 0:
				payMethod = 4;
				break;
			case 1:
				payMethod = 2;
				break;
			case 2:
				payMethod = 32;
				break;
			case 3:
				payMethod = 64;
				break;
			case 4:
				payMethod = 1;
				break;
			case 5:
				payMethod = 128;
				break;
			case 6:
				payMethod = 8;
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
