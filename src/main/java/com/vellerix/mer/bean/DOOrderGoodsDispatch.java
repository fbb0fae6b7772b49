/*
 * Turns one server order JSON object into a flat list of dispatch entries, one per comp of each
 * goods entry, taken goods by goods in array order. getList builds a template and initOfGoods
 * fills the goods-level fields. initOfComp fills the comp-level fields and appends the object to
 * the list. getCloneByGoods and getCloneByComp copy the current object with clone first, so
 * entries already in the list are not overwritten.
 */
package com.vellerix.mer.bean;

import android.util.Log;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderTypeNew;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品和子商品的分配工作
 * <p>
 * 一个商品一条数据, 有子商品的写子商品在前面
 */
public class DOOrderGoodsDispatch implements OrderTypeNew, Cloneable {
	private long	orderGoodsDispatchId;

	// 建立
	private long	orderId;
	private long	orderGoodsId;
	private int		splitNum;
	private String	sn;
	private char	termSn;
	private long	gid;
	private String	name;
	private String	abbr;
	private int		type;
	private String	attrNormal;
	private String	attrSpecial;
	private String	extra;
	private String	unit;
	private int		amount;
	private int		amountMax;
	private int		status;

	/**
	 * Used by getList for the template and by clone's fallback; it leaves every field at its
	 * default.
	 */
	private DOOrderGoodsDispatch() {

	}

	public DOOrderGoodsDispatch(long ogdId, int splitNum) {
		this.orderGoodsDispatchId = ogdId;
		this.splitNum = splitNum;
	}

	/**
	 * 空快速点菜的初始化商品
	 * 
	 * @param orderId
	 * @param sn
	 * @param termSn
	 * @param type
	 * @param jo
	 */
	public DOOrderGoodsDispatch(long orderId, String sn, char termSn, int type, JSONObject jo) {
		// Unlike initOfGoods, this reads the goods id from "gid" and the order-goods id from "id",
		// and status is 9 as in getList.
		this.orderId = orderId;
		this.orderGoodsId = JSONUtil.getLong(jo, "id");
		this.sn = sn;
		this.termSn = termSn;
		this.status = 9;
		// 第一层商品
		this.gid = JSONUtil.getLong(jo, "gid");
		this.name = JSONUtil.getString(jo, "name");
		this.abbr = JSONUtil.getString(jo, "abbr");
		if (abbr == null) {
			// A null abbr falls back to the first character of name, e.g. "Rice" gives "R"; an
			// empty name makes substring throw StringIndexOutOfBoundsException.
			abbr = name.substring(0, 1);
		}
		this.amount = JSONUtil.getInt(jo, "amount");
		this.amountMax = JSONUtil.getInt(jo, "numPre");
		unit = JSONUtil.getString(jo, "unit");
		this.type = type;
		this.attrNormal = JSONUtil.getString(jo, "attrNormal");
		this.attrSpecial = JSONUtil.getString(jo, "attrSpecial");
		this.extra = JSONUtil.getString(jo, "extra");
	}

	public DOOrderGoodsDispatch(String name, int amount, String attrNormal, String attrSpecial, String extra,
			float price, String unit) {
		// Only display fields are set here; ids, gid, type and status stay 0 and abbr stays null.
		this.amount = amount;
		this.name = name;
		this.unit = unit;
		this.attrNormal = attrNormal;
		this.attrSpecial = attrSpecial;
		this.extra = extra;
	}

	/**
	 * 用于抓单处理
	 * 
	 * @param gid
	 * @param amountFinish
	 * @param status
	 */
	public DOOrderGoodsDispatch(long gid, int amountFinish, int status) {
		this.gid = gid;
		this.amount = amountFinish;
		this.status = status;
	}

	/**
	 * 外卖订单的配送
	 * 
	 * @param jo
	 *            服务器返回的一个整体订单
	 * @return 该订单的所有子商品分配单
	 */
	public static List<DOOrderGoodsDispatch> getList(JSONObject jo, char termSn) {
		// Element 0 of goods and of each goods' comps is read before the loops, so each must hold
		// at least one element. Example: goods A with two comps and goods B with one comp yield
		// three entries: A/comp0 (rs itself), then A/comp1 and B/comp0 (clones).
		List<DOOrderGoodsDispatch> rsList = new ArrayList<>();
		// 按第一份商品then子商品 初始化 - 初始化第一步
		DOOrderGoodsDispatch rs = new DOOrderGoodsDispatch();
		// sn gets a leading "0", e.g. "12" becomes "012"; orderId comes from the "time" key, with
		// 0 as the fallback argument.
		rs.sn = "0" + BbgJSONUtil.getString(jo, "sn");
		rs.orderId = BbgJSONUtil.getLong(jo, "time", 0L);
		rs.termSn = termSn;
		Log.i(DOOrderGoodsDispatch.class.getSimpleName(), "termSn = " + rs.termSn);
		rs.status = 9;

		JSONArray goods = BbgJSONUtil.getJSONArray(jo, "goods");
		// 第一份的第一个商品
		JSONObject joGoods = BbgJSONUtil.getJSONObjectAt(goods, 0);
		rs.initOfGoods(rsList, joGoods);

		// 该商品的第二/三份
		for (int i = 1; i < goods.length(); i++) {
			joGoods = BbgJSONUtil.getJSONObjectAt(goods, i);
			// Cloned from rs, which still holds the first goods' first-comp values; initOfGoods
			// then overwrites every goods- and comp-level field it reads.
			rs.getCloneByGoods(rsList, joGoods);
		}

		return rsList;
	}

	/**
	 * 初始化第二步 - 当正在初始化的类是第二/三份的那一个节点
	 * 
	 * @param rsList
	 * @param joGoods
	 * @return 第2+份的类
	 */
	private DOOrderGoodsDispatch getCloneByGoods(List<DOOrderGoodsDispatch> rsList, JSONObject joGoods) {
		DOOrderGoodsDispatch rs = clone();
		rs.sn = this.sn;
		rs.orderId = this.orderId;
		rs.termSn = this.termSn;
		rs.status = this.status;

		// The returned object is the list entry for this goods' first comp, already appended by
		// initOfComp.
		rs.initOfGoods(rsList, joGoods);
		return rs;
	}

	/**
	 * 初始化第二步 - 只有第一分的那一个节点
	 * 
	 * @param rsList
	 * @param joGoods
	 *            ...
	 */
	private void initOfGoods(List<DOOrderGoodsDispatch> rsList, JSONObject joGoods) {
		// 准备子商品Key
		// 此时并未将comp加入到rsList中
		this.gid = JSONUtil.getLong(joGoods, "id");
		// gid above comes from the "id" key, whereas the quick-order constructor reads "gid"; abbr
		// uses the same first-character fallback.
		this.name = JSONUtil.getString(joGoods, "name");
		this.abbr = JSONUtil.getString(joGoods, "abbr");
		if (abbr == null) {
			abbr = name.substring(0, 1);
		}

		this.amountMax = JSONUtil.getInt(joGoods, "numPre");
		this.unit = JSONUtil.getString(joGoods, "unit");

		// 子商品第一个节点
		JSONArray comps = BbgJSONUtil.getJSONArray(joGoods, "comps");
		JSONObject joComp = BbgJSONUtil.getJSONObjectAt(comps, 0);
		// The current object becomes the first comp's entry, so it is appended before any clone is
		// made.
		initOfComp(rsList, joComp);

		// 第二+个子商品
		for (int i = 1; i < comps.length(); i++) {
			joComp = BbgJSONUtil.getJSONObjectAt(comps, i);
			// Each further comp clones this object after it is already in the list, so the clone,
			// not the listed entry, receives the new comp's values.
			getCloneByComp(rsList, joComp);
		}
	}

	/**
	 * 初始化第三步, 子商品的第二+个节点
	 * 
	 * @param rsList
	 * @param joComp
	 * @return 该节点的类
	 */
	private DOOrderGoodsDispatch getCloneByComp(List<DOOrderGoodsDispatch> rsList, JSONObject joComp) {
		DOOrderGoodsDispatch rs = clone();
		// key
		rs.sn = this.sn;
		rs.orderId = this.orderId;
		rs.termSn = this.termSn;
		rs.status = this.status;

		rs.gid = this.gid;
		rs.name = this.name;
		rs.abbr = this.abbr;
		rs.amountMax = this.amountMax;
		rs.unit = this.unit;

		rs.initOfComp(rsList, joComp);
		return rs;
	}

	/**
	 * 初始化第二步, 子商品的第一个节点
	 * 
	 * @param rsList
	 * @param joComp
	 */
	private void initOfComp(List<DOOrderGoodsDispatch> rsList, JSONObject joComp) {
		this.amount = JSONUtil.getInt(joComp, "amount");
		// 66 is passed as the fallback argument for orderType; comp attributes use the keys
		// "normal" and "special", not "attrNormal" and "attrSpecial".
		this.type = BbgJSONUtil.getInt(joComp, "orderType", 66);

		this.attrNormal = JSONUtil.getString(joComp, "normal");
		this.attrSpecial = JSONUtil.getString(joComp, "special");
		this.extra = JSONUtil.getString(joComp, "extra");

		// This append is the only place entries are added to rsList.
		rsList.add(this);
	}

	public long getOrderGoodsDispatchId() {
		return orderGoodsDispatchId;
	}

	public void setOrderGoodsDispatchId(long orderGoodsDispatchId) {
		this.orderGoodsDispatchId = orderGoodsDispatchId;
	}

	public long getOrderId() {
		return orderId;
	}

	public long getOrderGoodsId() {
		return orderGoodsId;
	}

	public String getSn() {
		return sn;
	}

	public int getTermSn() {
		// Returns the char widened to its character code, not a digit value: termSn '3' gives 51.
		return termSn;
	}

	public int getStatus() {
		return status;
	}

	public long getGid() {
		return gid;
	}

	public String getName() {
		return name;
	}

	public String getAbbr() {
		return abbr;
	}

	public int getAmount() {
		return amount;
	}

	public int getAmountMax() {
		return amountMax;
	}

	public int getType() {
		return type;
	}

	public String getAttrNormal() {
		return attrNormal;
	}

	public String getAttrSpecial() {
		return attrSpecial;
	}

	public String getExtra() {
		return extra;
	}

	public String getUnit() {
		return unit;
	}

	public int getSplitNum() {
		return splitNum;
	}

	@Override
	protected DOOrderGoodsDispatch clone() {
		// 不处理空
		DOOrderGoodsDispatch order;
		try {
			order = (DOOrderGoodsDispatch) super.clone();
		} catch (CloneNotSupportedException e) {
			// 当对象配置无需clone时不会触发
			e.printStackTrace();
			order = new DOOrderGoodsDispatch();
		}
		return order;
	}
}
