/*
 * Models a box of delivery orders, filled either from a server JSON object or locally from an id
 * and sn. Each element of the JSON orderList becomes an ItemOrder in array order. getAmount totals
 * their amounts, and setChecked keeps one box checked within a list.
 */
package com.vellerix.mer.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanBox {
	private long		id;
	private String		sn;
	private int			status;
	private String		time;
	private boolean		checked;
	private List<ItemOrder>	orderList;

	public BeanBox(JSONObject jo) {
		this.id = JSONUtil.getLong(jo, "id");
		this.sn = JSONUtil.getString(jo, "sn");
		this.status = JSONUtil.getInt(jo, "status");
		this.time = JSONUtil.getString(jo, "time");
		orderList = new ArrayList<>();
		JSONArray jaO = JSONUtil.getJSONArray(jo, "orderList");
		for (int i = 0; i < jaO.length(); i++) {
			orderList.add(new ItemOrder(JSONUtil.getJSONObjectAt(jaO, i)));
		}
	}

	/**
	 * Local box: status 0, an empty order list, and time null until setTime is called.
	 */
	public BeanBox(long id, String sn) {
		this.id = id;
		this.sn = sn;
		this.status = 0;
		orderList = new ArrayList<>();
	}

	public static class ItemOrder {
		private long	id;
		private String	addrPre;
		private String	addr;
		private int		amount;
		private String	name;
		private String	contact;

		public ItemOrder(JSONObject jo) {
			this.id = JSONUtil.getLong(jo, "id");
			this.addrPre = JSONUtil.getString(jo, "addrPre");
			this.addr = JSONUtil.getString(jo, "addr");
			this.amount = JSONUtil.getInt(jo, "amount");
			this.contact = JSONUtil.getString(jo, "contact");
			this.name = JSONUtil.getString(jo, "name");
		}

		/**
		 * Parses the JSON first, then replaces its name and contact with the given values.
		 */
		public ItemOrder(JSONObject jo, String name, String contact) {
			this(jo);
			this.name = name;
			this.contact = contact;
		}

		public long getId() {
			return id;
		}

		public String getAddrPre() {
			return addrPre;
		}

		public String getAddr() {
			return addr;
		}

		public int getAmount() {
			return amount;
		}

		public String getName() {
			return name;
		}

		public String getContact() {
			return contact;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Tab-separated, e.g. name "A" and contact "123" give "A\t123".
			sb.append(name).append("\t").append(contact);
			return sb.toString();
		}
	}

	// get
	public long getId() {
		return id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Acts only when this box is unchecked: it clears every box in listBox, including this one if
	 * present, then checks this one, so a second call changes nothing.
	 */
	public void setChecked(List<BeanBox> listBox) {
		if (!checked) {
			for (BeanBox item : listBox) {
				item.checked = false;
			}
			checked = true;
		}
	}

	public void setTime() {
		// 24-hour clock without the date, e.g. 2:05 pm becomes "14:05", in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		this.time = sdf.format(new Date());
	}

	public List<ItemOrder> getOrderList() {
		return orderList;
	}

	public int getAmount() {
		// Recomputed on each call: an empty list gives 0, and amounts 2 and 3 give 5.
		int amount = 0;
		for (ItemOrder itemOrder : orderList) {
			amount += itemOrder.getAmount();
		}
		return amount;
	}
}
