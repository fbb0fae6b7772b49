/*
 * Models a supply order for list and detail screens: ids, day, status, request type, timing, total
 * and goods lines. A list entry comes from JSON either with compact goods arrays, or without goods
 * but with uid, time and pics. setDetailFromStat later replaces the goods with full objects and
 * marks the order detailed. refreshStatus polls the server and updates status in place, and
 * showOgText renders the goods into two TextViews. Subclasses override the meal, total-change,
 * deadline and status hooks.
 */
package com.seldevan.supply;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplyOrderDO
{
	public static final byte TAG_CHECK_MEAT_CER = 4;

	private long id, uid;
	private int day, tag;
	private byte status, type;
	private long orderTime, time;
	private int total;
	private boolean hasDetail;
	private String orderTimeText, cers, pics;
	private List<SupplyOgDO> ogs;

	public byte getRqT()
	{
		return this.type;
	}

	protected SupplyOrderDO(long id, int total, byte status, byte type, int day, Time orderTime, long time)
	{
		this.id = id;
		this.total = total;
		this.status = status;
		this.type = type;
		this.day = day;
		parseOrderTime(orderTime);
		this.time = time;
	}

	/**
	 * Builds an order just placed on this device with the logged-in uid, status 4, orderTime and
	 * time both set to now, and orderTimeText set to the today string plus HH:mm.
	 */
	public SupplyOrderDO(long id, int day, int total, List<SupplyOgDO> ogs)
	{
		this.id = id;
		this.day = day;
		this.uid = ShopBean.getIns().getUid();
		this.total = total;
		this.time = this.orderTime = System.currentTimeMillis();
		this.status = 4;
		this.ogs = ogs;
		this.hasDetail = true;

		StringBuilder sbOrderTime = new StringBuilder(MyUtils.getString(R.string.today));
		appendTime(sbOrderTime, Calendar.getInstance());
		this.orderTimeText = sbOrderTime.toString();
	}

	/**
	 * Goods arrive here as positional arrays. uid, time and pics are read only when ogs is absent,
	 * so an order with goods keeps uid and time at 0 here. hasDetail stays false.
	 */
	public SupplyOrderDO(JSONObject jo, byte type)
	{
		this.id = BbgJSONUtil.getLong(jo, "id", 0);
		this.status = (byte) BbgJSONUtil.getInt(jo, "status", 4);
		this.total = BbgJSONUtil.getInt(jo, "total", 0);
		this.day = BbgJSONUtil.getInt(jo, "day", 0);
		parseOrderTime(new Time(BbgJSONUtil.getLong(jo, "orderTime", 0)));

		JSONArray jaOg = BbgJSONUtil.getJSONArray(jo, "ogs");
		if (jaOg != null)
		{
			int len = jaOg.length();
			this.ogs = new ArrayList<SupplyOgDO>(len);
			for (int i = 0; i < len; i++)
				this.ogs.add(new SupplyOgDO(BbgJSONUtil.getJSONArrayAt(jaOg, i)));
		}
		else
		{
			this.uid = BbgJSONUtil.getLong(jo, "uid");
			this.time = BbgJSONUtil.getLong(jo, "time", 0);
			this.pics = BbgJSONUtil.getString(jo, "pics");
		}

		this.type = type;
	}

	/**
	 * Sets orderTime to the calendar day from MyUtils.getCalendar(day) with the Time's local hour,
	 * minute and second. It reads this.day, so day must be assigned first.
	 */
	private void parseOrderTime(Time orderTimeTmp)
	{
		Calendar cld = MyUtils.getCalendar(this.day);
		cld.set(Calendar.HOUR_OF_DAY, orderTimeTmp.getHours());
		cld.set(Calendar.MINUTE, orderTimeTmp.getMinutes());
		cld.set(Calendar.SECOND, orderTimeTmp.getSeconds());
		this.orderTime = cld.getTimeInMillis();

		StringBuilder sbOrderTime = new StringBuilder(MyUtils.getDay(this.day));
		// HH:mm is appended only when the day text is shorter than three characters, and longer
		// texts stand alone.
		if (sbOrderTime.length() < 3)
			appendTime(sbOrderTime, cld);
		this.orderTimeText = sbOrderTime.toString();
	}

	/**
	 * Zero-pads both fields, so 9:05 gives "09:05".
	 */
	private void appendTime(StringBuilder sbOrderTime, Calendar cld)
	{
		int hour = cld.get(Calendar.HOUR_OF_DAY);
		if (hour < 10)
			sbOrderTime.append("0");
		sbOrderTime.append(hour).append(":");
		int minite = cld.get(Calendar.MINUTE);
		if (minite < 10)
			sbOrderTime.append("0");
		sbOrderTime.append(minite);
	}

	/**
	 * Requests supply/getOrderStatus with id and getRqT() as st. The Handler binds to the calling
	 * thread's Looper, so the calling thread must have one.
	 */
	void refreshStatus(final Context mContext, final TextView tvStatus, final CallbackBbg callback)
	{
		NetBbg.getBbgUi(new StringBuilder("supply/getOrderStatus").append("?id=").append(this.id).append("&st=")
				.append(getRqT()), false, new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (NetBbg.isSuc(msg))
				{
					// The data array holds [status, time]. Only a changed status updates the
					// field, the TextView, time and the callback. The dialog below shows on every
					// successful reply and appends the TextView's current text.
					JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
					try
					{
						byte statusNew = (byte) ja.getInt(0);
						if (statusNew != status)
						{
							status = statusNew;
							tvStatus.setText(getStatusResid());
							time = ja.getLong(1);
							if (callback != null)
								callback.suc(null);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					new AlertDialog.Builder(mContext).setTitle(R.string.dialog_alert)
							.setMessage(new StringBuilder(mContext.getString(R.string.order_dm_get_status)).append(tvStatus.getText()))
							.setPositiveButton(R.string.known, null).create().show();
				}
			}
		});
	}

	protected void setOrderTime(long orderTime)
	{
		this.orderTime = orderTime;
	}

	public final long getId()
	{
		return this.id;
	}

	public final long getUid()
	{
		return this.uid;
	}

	public final int getDay()
	{
		return this.day;
	}

	public final String getOrderTimeText()
	{
		return this.orderTimeText;
	}

	/**
	 * ogs must be non-null. Each new line is merged into the first existing line with the same
	 * name by adding num, or appended if none matches, so rice 3 plus rice 2 gives rice 5.
	 * Adjustments on a merged line are dropped.
	 */
	public void addOgs(int totalChanged, List<SupplyOgDO> ogsNew)
	{
		this.total += totalChanged;
		int leni = ogsNew.size();
		for (int i = 0; i < leni; i++)
			addToOgs(ogsNew.get(i));
	}

	private void addToOgs(SupplyOgDO ogDONew)
	{
		String nameNew = ogDONew.getName();
		int lenj = this.ogs.size();
		for (int j = 0; j < lenj; j++)
		{
			if (nameNew.equals(this.ogs.get(j).getName()))
			{
				this.ogs.get(j).addNum(ogDONew.getNum());
				return;
			}
		}
		this.ogs.add(ogDONew);
	}

	/**
	 * These hooks return empty text or zero here, and SupplyOrderCkDO overrides the meal texts.
	 */
	CharSequence getMealText()
	{
		return "";
	}

	CharSequence getMealTextWithYear()
	{
		return "";
	}

	CharSequence getTotalChangedText()
	{
		return "";
	}

	int getTotalChanged()
	{
		return 0;
	}

	/**
	 * Builds ", name quantity unit" for each line, then strips the leading separator, so ogs needs
	 * at least one line or substring(2) throws. A non-null, non-zero sign-off adjustment is used,
	 * else the handout one, as num*100 plus the adjustment. Rice, num 3, no adjustments, unit kg
	 * gives "Rice3kg".
	 */
	void showOgText(TextView tvOgs, TextView tvOgsChanged)
	{
		StringBuilder sbOgs = new StringBuilder();
		StringBuilder sbOgsChanged = new StringBuilder();
		List<SupplyOgDO> ogs = this.ogs;
		int len = ogs.size();
		for (int i = 0; i < len; i++)
		{
			SupplyOgDO og = ogs.get(i);
			sbOgs.append(", ").append(og.getName());

			Short numChangedSign = og.getNumChangedSign();
			if (numChangedSign == null || numChangedSign == 0)
			{
				if (og.getNumChangedHandout() == 0)
					sbOgs.append(og.getNum());
				else
					sbOgs.append(MyUtils.getMoneyNum((og.getNum() * 100 + og.getNumChangedHandout())));
			}
			else
			{
				sbOgs.append(MyUtils.getMoneyNum((og.getNum() * 100 + numChangedSign)));
			}

			// Only handout adjustments go on the second line, with a + added when positive.
			if (og.getNumChangedHandout() != 0)
			{
				sbOgsChanged.append(", ").append(og.getName());
				if (og.getNumChangedHandout() > 0)
					sbOgsChanged.append("+");
				sbOgsChanged.append(MyUtils.getMoneyNum(og.getNumChangedHandout())).append(og.getUnit());
			}
			sbOgs.append(og.getUnit());
		}

		tvOgs.setText(sbOgs.substring(2));
		if (sbOgsChanged.length() == 0)
		{
			tvOgsChanged.setVisibility(View.GONE);
		}
		else
		{
			// The line is prefixed with the subclass's total-change text, and it is hidden when no
			// line has a handout adjustment.
			tvOgsChanged.setText(sbOgsChanged.insert(0, getTotalChangedText().toString()));
			tvOgsChanged.setVisibility(View.VISIBLE);
		}
	}

	boolean checkDeadlineForCourFinish()
	{
		// The base rule compares status codes numerically, and SupplyOrderCkDO replaces it with a
		// deadline check.
		return this.status > OrderStatusNew.ORDER_STATUS_SAW;
	}

	public final int getTotal()
	{
		return this.total;
	}

	public final void setTotal(int total)
	{
		this.total = total;
	}

	public final long getOrderTime()
	{
		return orderTime;
	}

	public final byte getStatus()
	{
		return this.status;
	}

	public int getStatusResid()
	{
		switch (this.status)
		{
		case OrderStatusNew.ORDER_STATUS_NEW:
			return R.string.order_status_new;
		
		case OrderStatusNew.ORDER_STATUS_SAW:
			return R.string.order_status_saw;

		case OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT:
			return R.string.order_status_accept;

		case OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT:
			return R.string.order_status_handout;

		case OrderStatusNew.ORDER_STATUS_COUR_ARRIVE:
			return R.string.order_status_cour_arrive;

		case OrderStatusNew.ORDER_STATUS_GOT_GOODS_PRE:
			return R.string.order_status_got_goods_pre;
			
		case OrderStatusNew.ORDER_STATUS_GOT_GOODS:
			return R.string.order_status_got_goods;
			
		case OrderStatusNew.ORDER_STATUS_CHECK_BY_MANAGER:
			return R.string.order_status_check_by_manager;
			
		case OrderStatusNew.ORDER_STATUS_STOCK_IN:
			return R.string.order_status_stock_in;
			
		case OrderStatusNew.ORDER_STATUS_REJECT2:
			return R.string.order_status_reject2;

		case OrderStatusNew.ORDER_STATUS_SENDER_CONFIRM:
			return R.string.order_status_sender_confirm;
		
		case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS:
			return R.string.tab_order_canceled;

		default:
			return com.seldevan.common.R.string.empty;
		}
	}

	/**
	 * Also stamps time with the local clock, whereas refreshStatus and setDetailFromStat take time
	 * from the JSON they receive.
	 */
	public final void setStatus(byte status)
	{
		this.status = status;
		this.time = System.currentTimeMillis();
	}

	public final void setType(byte type)
	{
		this.type = type;
	}

	public final long getTime()
	{
		return time;
	}

	final String getPics()
	{
		return pics;
	}

	public final List<SupplyOgDO> getOgs()
	{
		return ogs;
	}

	/**
	 * The reply must contain an ogs array, because length() is called on it directly. orderTime is
	 * parsed only while still 0, and a missing status keeps the current one. The return value
	 * reports whether the status changed. Goods are rebuilt as full objects, replacing the earlier
	 * list.
	 */
	public boolean setDetailFromStat(JSONObject jo)
	{
		boolean isStatusChanged = false;
		this.time = BbgJSONUtil.getLong(jo, "time", 0);
		if (this.orderTime == 0)
			parseOrderTime(new Time(BbgJSONUtil.getLong(jo, "orderTime", 0)));

		this.cers = BbgJSONUtil.getString(jo, "cers");
		this.tag = BbgJSONUtil.getInt(jo, "tag", 0);
		byte statusNew = BbgJSONUtil.getByte(jo, "status", this.status);
		if (statusNew != this.status)
		{
			isStatusChanged = true;
			this.status = statusNew;
		}

		JSONArray jaOgs = BbgJSONUtil.getJSONArray(jo, "ogs");
		int len = jaOgs.length();
		List<SupplyOgDO> ogs = new ArrayList<SupplyOgDO>(len);
		this.ogs = ogs;
		for (int i = 0; i < len; i++)
		{
			SupplyOgDO og = new SupplyOgDO(BbgJSONUtil.getJSONObjectAt(jaOgs, i));
			ogs.add(og);
		}

		this.hasDetail = true;
		return isStatusChanged;
	}

	final String getCers()
	{
		return cers;
	}

	final int getTag()
	{
		return tag;
	}

	/**
	 * True for locally created orders and after setDetailFromStat, false for orders built from
	 * list JSON.
	 */
	boolean hasDetail()
	{
		return this.hasDetail;
	}
}
