/*
 * Desk record holding a server id, a local row id, a name, and detail fields filled later from
 * JSON, plus the order currently open on it. open creates the current BeanOrderDesk, reset clears
 * it, and isOpen reports whether one exists. The isCur flag is set from outside and only stored
 * here.
 */
package com.seldevan.mer.buy.desk;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

/*****************************
 * 饭桌 */
public final class BeanDesk {
	private long id;
	private long idloc;
	private String name;
	private String pic;// 图片
	private String descr;
	private int mark;// 标志
	private byte num;// 多少人用
	private Long swid;
	private int tag;
	private int queue;// 排队
	// 对象
	private BeanOrderDesk orderCur;

	// 上下文关系
	private boolean isCur;

	/**
	 * Only id (0 when missing) and name come from this JSON; details arrive later through
	 * setDetail.
	 */
	BeanDesk(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
	}

	BeanDesk(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Used when the desk also has a local database row id.
	 */
	BeanDesk(long idloc, long id, String name) {
		this(id, name);
		this.idloc = idloc;
	}

	void setDetail(JSONObject jo) {
		pic = BbgJSONUtil.getString(jo, "pic");
		descr = BbgJSONUtil.getString(jo, "descr");
		swid = BbgJSONUtil.getLong(jo, "swid");
		// tag falls back to 0 when missing.
		tag = BbgJSONUtil.getInt(jo, "tag", 0);
	}

	// ***** 基本 *****
	public long getId() {
		return id;
	}

	public long getIdloc() {
		return idloc;
	}

	void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	int getMark() {
		return mark;
	}

	public String getName() {
		return name;
	}

	String getPic() {
		return pic;
	}

	String getDescr() {
		return descr;
	}

	Long getSwid() {
		return swid;
	}

	int getTag() {
		return tag;
	}

	final byte getNum() {
		return num;
	}

	// ***** 订单 *****
	boolean isOpen() {
		return orderCur != null;
	}

	void open(Long orderId, String num) {
		Integer integer = null;
		// An empty count string gives a null head count; any other text goes to Integer.parseInt,
		// which throws NumberFormatException if it is not a number.
		if (num.length() > 0) {
			integer = Integer.parseInt(num);
		}
		orderCur = new BeanOrderDesk(orderId, integer);
	}

	final BeanOrderDesk getOrderCur() {
		return orderCur;
	}

	int getQueue() {
		return queue;
	}

	void reset() {
		// Clearing the order makes isOpen false again.
		orderCur = null;
	}

	// ***** 数据 *****
	/** 获取添加xx菜的信息。 */
	StringBuilder getMsgForAddGoods() {
		String comma = MyUtils.getString(R.string.comma);
		StringBuilder sbMsg = new StringBuilder(name);
		// The head count is appended only when an order is open and has a count, e.g. name, comma,
		// 4, unit.
		if (orderCur != null && orderCur.getNumHuman() != null) {
			sbMsg.append(comma).append(orderCur.getNumHuman())
					.append(MyUtils.getString(com.vellerix.mer.R.string.unit_human));
		}
		return sbMsg;
	}

	// ***** 上下文关系 *****
	public final boolean isCur() {
		return isCur;
	}

	public final void setCur(boolean isCur) {
		this.isCur = isCur;
	}

}
