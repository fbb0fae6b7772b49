/*
 * Holds one order parsed from a server JSON object and exposes it to RefreshListViewOrder through
 * IOrder. Besides plain getters, getStatusResId turns the numeric status into a string resource id
 * for display. For two statuses it also takes the courier method into account.
 */
package com.seldevan.mer.shop.orgBuy;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.CourMethod;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.widget.RefreshListViewOrder;

import org.json.JSONObject;

class BeanItemOrder implements RefreshListViewOrder.IOrder {
	
	private String sn;
	private int status;
	private long orderTime;
	private String timeExpe;
	private String tel;
	private String name;
	private String addr;
	
	private int payMethod;
	private int courMethod;
	
	private int total;
	private Integer freight;
	private Integer actTotal;
	private String remark;
	
	private int tag;
	
	public BeanItemOrder(JSONObject jo, byte mode) {
		sn=BbgJSONUtil.getString(jo, "sn");
		// The primitive fields fall back to 0 when their key is missing.
		status = BbgJSONUtil.getInt(jo, "status", 0);
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0L);
		tel=BbgJSONUtil.getString(jo, "tel");
		name=BbgJSONUtil.getString(jo, "name");
		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		total=BbgJSONUtil.getInt(jo, "total", 0);
		timeExpe = BbgJSONUtil.getString(jo, "timeExpe");
		addr = BbgJSONUtil.getString(jo, "addr");
		remark = BbgJSONUtil.getString(jo, "remark");
		courMethod = BbgJSONUtil.getInt(jo, "courMethod", 0);
		// freight and actTotal are read with the getInt overload that takes no default and are
		// kept as Integer, unlike total.
		freight=BbgJSONUtil.getInt(jo, "freight");
		actTotal=BbgJSONUtil.getInt(jo, "actTotal");
		tag = BbgJSONUtil.getInt(jo, "tag", 0);
		BbgJSONUtil.getJSONArray(jo, "goodsList");
	}

	public String getSn() {
		return sn;
	}

	public int getStatus() {
		return status;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public String getTimeExpe() {
		return timeExpe;
	}

	@Override
	public String getTel() {
		return tel;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public int getPayMethod() {
		return payMethod;
	}

	public int getCourMethod() {
		return courMethod;
	}

	public int getTotal() {
		return total;
	}
	
	public Integer getFreight() {
		return freight;
	}
	
	public Integer getActTotal() {
		return actTotal;
	}
	
	public String getRemark() {
		return remark;
	}
	
	public int getTag() {
		return tag;
	}

	/**
	 * Maps status to a label resource. Most statuses map one-to-one, but ORDER_STATUS_SEND and
	 * ORDER_STATUS_COUR_OUT_TIME branch again on courMethod.
	 */
	public int getStatusResId() {
		int status_RES_ID;
		switch (status) {
		case OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT: // 即时配送接单中
			status_RES_ID=R.string.order_status_accept;
			break;
		case OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT: // 即时配送配送中
			status_RES_ID=R.string.order_status_handout;
			break;
			
		case OrderStatusNew.ORDER_STATUS_ELE_ACCEPT: // 饿了么接单
			status_RES_ID=R.string.order_status_ele_accept;
			break;
		case OrderStatusNew.ORDER_STATUS_ERROR_ELE: // 饿了么接单超时
			status_RES_ID=R.string.order_status_ele_error;
			break;
		case OrderStatusNew.ORDER_STATUS_ELE_DISPATCH: // 饿了么配送
			status_RES_ID=R.string.order_status_ele_dispatch;
			break;

		case OrderStatusNew.ORDER_STATUS_GOT_GOODS:
			status_RES_ID=R.string.order_status_got_goods;
			break;
			
		// NEW and SAW share the same label, so the display does not tell them apart.
		case OrderStatusNew.ORDER_STATUS_NEW:
		case OrderStatusNew.ORDER_STATUS_SAW:  // 新订单
			status_RES_ID=R.string.order_status_new;
			break;
			
		// For example, status SEND with courMethod DADA gives order_status_dada_send; any
		// courMethod not listed falls back to order_status_ele_accept.
		case OrderStatusNew.ORDER_STATUS_SEND: // 已转交配送，按配送方式区分
			switch (courMethod) {
			case CourMethod.ELE: // 饿了么配送
				status_RES_ID=R.string.order_status_ele_send;
				break;
			case CourMethod.DADA: // 达达配送
				status_RES_ID=R.string.order_status_dada_send;
				break;
			case CourMethod.THIRD: // 第三方配送
				status_RES_ID=R.string.order_status_third_send;
				break;
			default:
				status_RES_ID=R.string.order_status_ele_accept;
				break;
			} 
			break;
			
		case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS: // 已取消
			status_RES_ID=R.string.tab_order_canceled;
			break;
			
		case OrderStatusNew.ORDER_STATUS_COUR_OUT_TIME:
			// Only DADA gets the out-of-time label; any other courMethod shows
			// order_status_dada_error.
			switch (courMethod) {
			case CourMethod.DADA:
				status_RES_ID=R.string.order_status_dada_out_time;
				break;
			default:
				status_RES_ID=R.string.order_status_dada_error;
				break;
			}
			break;
			
		case OrderStatusNew.ORDER_STATUS_DADA_GOODS_BACK:
		// Both goods-back statuses share the dada error label.
		case OrderStatusNew.ORDER_STATUS_DADA_GOODS_BACK_FINISH:
			status_RES_ID=R.string.order_status_dada_error;
			break;
			
		case OrderStatusNew.ORDER_STATUS_COUR_ORDER:
			status_RES_ID=R.string.order_status_cour_accept;
			break;
		case OrderStatusNew.ORDER_STATUS_COUR_GOODS: // 已拿货、配送中
			status_RES_ID=R.string.order_status_cour_got_goods;
			break;
			
		case OrderStatusNew.ORDER_STATUS_COUR_FINISH: // 已交货给第三方/饿了么
			status_RES_ID=R.string.order_status_cour_finish;
			break;

		// Unknown statuses map to the shared empty-string resource, so callers always receive a
		// usable resource id.
		default:
			status_RES_ID=com.seldevan.common.R.string.empty;
			break;
		}
		return status_RES_ID;
	}

}
