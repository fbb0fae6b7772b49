/*
 * Builds one order row from a JSON object: id, name, address and phone, times, a staid value and
 * the ordered goods, and sorts rows by address or phone. The expected time gets a day prefix when
 * the order's day differs from today.
 */
package com.seldevan.mer.team;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.order.BeanOrderGoods;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.RefreshListViewOrder;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeanItemOrder extends BaseItemOrderNew<BeanItemOrder> implements RefreshListViewOrder.IOrder {
	private String name, addr, tel;
	private long uid, orderTime;
	private boolean courPrinted;
	private CharSequence timeExpe;
	private BeanOrderGoods[] goodsList;
	private long staid;

	BeanItemOrder(JSONObject jo, int today, boolean hasStaid, byte mode) {
		setId(BbgJSONUtil.getLong(jo, "id"));
		setSn(BbgJSONUtil.getInt(jo, "id", 0));
		uid = BbgJSONUtil.getInt(jo, "uid", 0);
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		addr = BbgJSONUtil.getString(jo, "addr");

		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0L);
		courPrinted = BbgJSONUtil.getBoolean(jo, "courPrinted", false);
		String timeExpeTmp = BbgJSONUtil.getString(jo, "timeExpe");
		int orderDayTmp = BbgJSONUtil.getInt(jo, "orderDay", 0);
		// orderDay is split as digits: 10203 gives "1-2-3 " before the time, with no zero padding.
		// A value equal to today or not positive shows the time alone.
		if (orderDayTmp != today && orderDayTmp > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(orderDayTmp / 10000).append("-");
			orderDayTmp %= 10000;
			sb.append(orderDayTmp / 100).append("-").append(orderDayTmp % 100).append(" ").append(timeExpeTmp);
			timeExpe = sb;
		} else {
			timeExpe = timeExpeTmp;
		}
		if (hasStaid) {
			// Without a staid key the address is parsed as the value, so it must then be numeric.
			staid = BbgJSONUtil.getLong(jo, "staid", -1L);
			if (staid == -1L) {
				staid = Long.parseLong(addr);
			}
		}

		parseGoodsInfo(jo, mode);
	}

	final long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getTel() {
		return tel;
	}

	public String getAddr() {
		return addr;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public CharSequence getTimeExpe() {
		return timeExpe;
	}

	public long getStaid() {
		return staid;
	}

	public BeanOrderGoods[] getGoodsList() {
		return goodsList;
	}

	/**
	 * One BeanOrderGoods per array entry, in array order.
	 */
	private void parseGoodsInfo(JSONObject jo, byte mode) {
		JSONObject joGoods;
		JSONArray jos = BbgJSONUtil.getJSONArray(jo, "goodsList");
		goodsList = new BeanOrderGoods[jos.length()];
		for (int i = 0; i < goodsList.length; i++) {
			joGoods = BbgJSONUtil.getJSONObjectAt(jos, i);
			goodsList[i] = new BeanOrderGoods(joGoods);
		}
	}

	@Override
	public int compareTo(BeanItemOrder another) {
		// Numeric addrs compare by value and never return 0. Otherwise the last four characters of
		// tel (all of a shorter one) are compared as a number, so they must be digits.
		if (MyUtils.isNum(addr) && MyUtils.isNum(another.addr)) {
			return Integer.parseInt(addr) >= Integer.parseInt(another.addr) ? 1 : -1;
		}
		// Example: tels ending 0042 and 0100 compare as 42 and 100, giving -1.
		int tel4 = Integer.parseInt(tel.substring(Math.max(0, tel.length() - 4)));
		int tel4Another = Integer.parseInt(another.tel.substring(Math.max(0, another.tel.length() - 4)));
		return tel4 >= tel4Another ? (tel4 > tel4Another ? 1 : 0) : -1;
	}

	public boolean isCourPrinted() {
		return courPrinted;
	}

	void setCourPrinted(boolean courPrinted) {
		this.courPrinted = courPrinted;
	}
}
