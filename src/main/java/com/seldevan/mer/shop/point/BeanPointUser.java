/*
 * One listed user from the point list: id, name, phone and point total, read from a JSON row, with
 * a missing total read as 0. getTel is public because it implements RefreshListViewOrder.IOrder.
 */
package com.seldevan.mer.shop.point;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.widget.RefreshListViewOrder;

import org.json.JSONObject;

public final class BeanPointUser implements RefreshListViewOrder.IOrder{
	private Long                       uid;
	private String                     name;
	private String                     tel;
	private int                        total;

	BeanPointUser(JSONObject jo) {
		uid   = BbgJSONUtil.getLong(jo, "uid");
		name  = BbgJSONUtil.getString(jo, "name");
		tel   = BbgJSONUtil.getString(jo, "tel");
		total = BbgJSONUtil.getInt(jo, "total", 0);
	}
	Long getUid() {
		return uid;
	}
	String getName() {
		return name;
	}

	@Override
	public String getTel() {
		return tel;
	}

	int getTotal() {
		return total;
	}
}
