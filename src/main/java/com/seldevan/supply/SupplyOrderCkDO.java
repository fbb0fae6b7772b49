/*
 * Adds a meal slot and a deadline to a supply order and fixes its request type at -9, which
 * refreshStatus sends as the st parameter. Meal text is the day text from MyUtils followed by the
 * meal name when meal is positive.
 */
package com.seldevan.supply;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

import org.json.JSONObject;

public final class SupplyOrderCkDO extends SupplyOrderDO
{
	public SupplyOrderCkDO(long id, int day, byte meal, int total, List<SupplyOgDO> ogs, long deadline)
	{
		super(id, day, total, ogs);
		this.meal = meal;
		this.deadline = deadline;
	}

	public SupplyOrderCkDO(JSONObject jo)
	{
		// The base constructor derives orderTime from day plus the time of day of orderTime.
		// setOrderTime then replaces it with the raw millisecond value, while orderTimeText keeps
		// the derived form.
		super(jo, (byte) -9);
		this.meal = (byte) BbgJSONUtil.getInt(jo, "meal", 0);
		this.deadline = BbgJSONUtil.getLong(jo, "deadline", 0);
		setOrderTime(BbgJSONUtil.getLong(jo, "orderTime", 0));
	}

	private byte meal;
	private long deadline;

	@Override
	final StringBuilder getMealText()
	{
		StringBuilder sb = new StringBuilder(MyUtils.getDay(getDay()));
		if (this.meal > 0)
			sb.append(MyUtils.getString(MyUtils.getMealResid(this.meal)));
		return sb;
	}

	@Override
	final StringBuilder getMealTextWithYear()
	{
		StringBuilder sb = new StringBuilder(MyUtils.getDayFull(getDay()));
		if (this.meal > 0)
			sb.append(MyUtils.getString(MyUtils.getMealResid(this.meal)));
		return sb;
	}

	final long getDeadline()
	{
		return this.deadline;
	}

	@Override
	boolean checkDeadlineForCourFinish()
	{
		// True once the current clock has passed the deadline, both in epoch milliseconds.
		return this.deadline < System.currentTimeMillis();
	}

	@Override
	public int getStatusResid()
	{
		// Only three statuses get text here, and every other status maps to the shared empty
		// string.
		switch (getStatus())
		{
		case OrderStatusNew.ORDER_STATUS_COUR_ARRIVE:
			return R.string.order_status_cour_arrive;
			
		case OrderStatusNew.ORDER_STATUS_GOT_GOODS:
			return R.string.order_status_got_goods;
			
		case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS:
			return R.string.tab_order_canceled;

		default:
			return com.seldevan.common.R.string.empty;
		}
	}

	@Override
	public byte getRqT()
	{
		return -9;
	}

}
