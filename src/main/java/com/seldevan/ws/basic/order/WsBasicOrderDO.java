/*
 * Holds one order's header fields and its item lines, built from a SupplyOrderWsDO, from a
 * CustomerDO with a given id, sn and total, or from a list-level JSON object. A later setDetail
 * call merges a detail JSON into the same object and sets hasDetail, so list data comes first and
 * detail data fills gaps or overrides it. The status byte maps to a display string resource, and
 * handout adjustments move total and a running delta together.
 */
package com.seldevan.ws.basic.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.Scene;
import com.seldevan.mer.order.BeanSub;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.basic.CustomerDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BaseSn;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WsBasicOrderDO implements BaseSn, OrderStatusNew, Scene {
	private long id;
	private long uid, did;
	private int sn, feeSub, point, total, payMethod, scene;
	private int totalChangedHandout;
	private long time, orderTime;
	private String name, liaison, addr, tel, remark;
	private long lid;
	private byte status;
	private String pics;
	private boolean hasDetail;

	private WsBasicOgDO[] ogs;
	private BeanSub[] subs;
	
	/**
	 * Copies only id, sn, uid, total, order time, status and time; contact fields, did and ogs
	 * stay at their defaults, so ogs is null here.
	 */
	public WsBasicOrderDO(SupplyOrderWsDO wsDO){
		this.id = wsDO.getId();
		this.sn = wsDO.getSn();
		this.uid = wsDO.getUid();
		this.total = wsDO.getTotal();
		this.orderTime = wsDO.getOrderTime();
		this.status = wsDO.getStatus();
		this.time = wsDO.getTime();
		
	}
	
	/**
	 * Builds a locally created order: uid comes from the ShopBean singleton, status starts as
	 * shop-accepted, and orderTime and time share one timestamp. hasDetail is already true, so no
	 * detail fetch is implied.
	 */
	public WsBasicOrderDO(CustomerDO customerDO, long id, int sn,int total, WsBasicOgDO[] ogs) {
		super();
		this.id = id;
		this.sn = sn;
		this.total = total;
		this.uid = ShopBean.getIns().getUid();
		this.did = customerDO.getId();
		this.addr = customerDO.getAddr();
		this.name = customerDO.getName();
		this.tel = customerDO.getTel();
		status = ORDER_STATUS_SHOP_ACCEPT;
		orderTime = time = System.currentTimeMillis();
		this.scene = 3;
		this.hasDetail = true;
		this.ogs = ogs;
	}

	/**
	 * Missing keys fall back to 0, except time, which falls back to the parsed orderTime. Total
	 * falls back to the field's current value, still 0 during construction.
	 */
	public WsBasicOrderDO(JSONObject jo, byte status) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		name = BbgJSONUtil.getString(jo, "name");
		liaison = BbgJSONUtil.getString(jo, "liaison");
		addr = BbgJSONUtil.getString(jo, "addr");
		tel = BbgJSONUtil.getString(jo, "tel");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0L);
		time = BbgJSONUtil.getLong(jo, "time", orderTime);
		pics = BbgJSONUtil.getString(jo, "pics");
		total = BbgJSONUtil.getInt(jo, "total", this.total);
		remark = BbgJSONUtil.getString(jo, "remark");
		did = BbgJSONUtil.getLong(jo, "did", 0L);

		this.status = status;
		final JSONArray jaOg = BbgJSONUtil.getJSONArray(jo, "ogs");
		if (jaOg != null) {
			parseItemOgs(jaOg);
		} else {
			// An empty array rather than null lets callers iterate ogs without a null check when
			// the JSON has no "ogs".
			ogs = new WsBasicOgDO[0];
		}
		pics = BbgJSONUtil.getString(jo, "pics");
	}

	void set(CustomerDO customer) {
		name = customer.getName();
		addr = customer.getAddr();
		tel = customer.getTel();
	}

	void set(ShopBean shop) {
		name = shop.getName();
		addr = shop.getAddr();
		tel = shop.getTel();
		liaison = shop.getMyName();
	}

	/**
	 * Allocates a new array sized to the JSON array and replaces ogs, dropping any earlier items
	 * instead of appending to them.
	 */
	private void parseItemOgs(final JSONArray jaOg) {
		final int len = jaOg.length();
		final WsBasicOgDO[] ogs = new WsBasicOgDO[len];
		this.ogs = ogs;
		for (int i = 0; i < len; i++) {
			ogs[i] = new WsBasicOgDO(BbgJSONUtil.getJSONObjectAt(jaOg, i));
		}
	}

	/**
	 * Merge rules: ogs is replaced only when "ogs" is present; addr and liaison are filled only if
	 * still null; time, total, remark and pics keep their current values when absent; payMethod,
	 * lid, point, scene, totalChangedHandout and status reset to 0 when absent.
	 */
	public void setDetail(final JSONObject jo) {
		hasDetail = true;
		final JSONArray jaOg = BbgJSONUtil.getJSONArray(jo, "ogs");
		if (jaOg != null) {
			parseItemOgs(jaOg);
		}
		if (addr == null) {
			addr = BbgJSONUtil.getString(jo, "addr");
		}
		if (liaison == null) {
			liaison = BbgJSONUtil.getString(jo, "liaison");
		}

		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		lid = BbgJSONUtil.getLong(jo, "lid", 0L);
		point = BbgJSONUtil.getInt(jo, "point", 0);
		scene = BbgJSONUtil.getInt(jo, "scene", 0);

		time = BbgJSONUtil.getLong(jo, "time", this.time);
		total = BbgJSONUtil.getInt(jo, "total", this.total);
		totalChangedHandout = BbgJSONUtil.getInt(jo, "totalChangedHandout", 0);
		remark = BbgJSONUtil.getString(jo, "remark", this.remark);
		pics = BbgJSONUtil.getString(jo, "pics", this.pics);
		status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
	}

	boolean hasDetail() {
		return hasDetail;
	}

	/**
	 * Unboxes the Integer, so a null argument throws NullPointerException.
	 */
	public void paySuc(final Integer sn) {
		this.sn = sn;
	}

	/**
	 * Any positive sn counts as paid, and 0 or a negative value counts as unpaid.
	 */
	public boolean isPaid() {
		return sn > 0;
	}

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	/**
	 * Cached result of LineDO.indexSid(did); -1 means not computed yet.
	 */
	private int iDid = -1;

	int getIdid() {
		// A negative result is not cached, so lookups repeat until a non-negative index is
		// returned.
		if (iDid < 0) {
			iDid = LineDO.indexSid(did);
		}
		return iDid;
	}

	@Override
	public int getSn() {
		return sn;
	}

	@Override
	public void setSn(int sn) {
		this.sn = sn;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(final Long uid) {
		this.uid = uid;
	}

	public long getDid() {
		return did;
	}

	public void setDid(long did) {
		this.did = did;
	}

	public String getLiaison() {
		return liaison;
	}

	public void setLiaison(String liaison) {
		this.liaison = liaison;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public Long getLid() {
		return lid;
	}

	public void setLid(final Long lid) {
		this.lid = lid;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Integer getFeeSub() {
		return feeSub;
	}

	public void setFeeSub(Integer feeSub) {
		this.feeSub = feeSub;
	}

	public int getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(int payMethod) {
		this.payMethod = payMethod;
	}

	byte getStatus() {
		return status;
	}

	void setStatus(byte status) {
		this.status = status;
	}

	// Maps the order status code to its display string resource.
	int getStatusResId() {
		int resID = 0;
		switch (status) {
		case ORDER_STATUS_SAW:
			resID = R.string.order_status_new;
			break;
		case ORDER_STATUS_SHOP_ACCEPT:
			resID = R.string.order_status_accept;
			break;
		case ORDER_STATUS_CHECK_BY_MANAGER:
			resID = R.string.order_status_check_by_manager;
			break;
		case ORDER_STATUS_COUR_FINISH:
			resID = R.string.order_status_cour_finish;
			break;
		case ORDER_STATUS_SENDER_CONFIRM:
			resID = R.string.order_status_sender_confirm;
			break;
		case ORDER_STATUS_CANCEL_SECCESS:
			resID = R.string.wso_status_cancel;
			break;
		case ORDER_STATUS_REJECT2:
			resID = R.string.order_status_reject2;
			break;
		case ORDER_STATUS_REBACK_STOCK:
			resID = R.string.tab_order_canceled;
			break;
		case ORDER_STATUS_STOCK_IN:
			resID = R.string.order_status_stock_in;
			break;
		case ORDER_STATUS_GOT_GOODS_PRE:
			resID = R.string.order_status_got_goods_pre;
			break;
		case ORDER_STATUS_GOT_GOODS:
			resID = R.string.order_status_got_goods;
			break;
		case ORDER_STATUS_COUR_ARRIVE:
			resID = R.string.order_status_cour_arrive;
			break;
		case ORDER_STATUS_SHOP_HAND_OUT:
			resID = R.string.wso_status_handout;
			break;
		default:
			// Unmapped status codes, including 0 from setDetail when "status" is missing, show the
			// shared empty string.
			resID = com.seldevan.common.R.string.empty;
			break;
		}
		return resID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getTime() {
		return time;
	}

	public int getPoint() {
		return point;
	}

	public int getScene() {
		return scene;
	}

	public void setScene(short scene) {
		this.scene = scene;
	}

	final String getPics() {
		return pics;
	}

	final void setPics(String pics) {
		this.pics = pics;
	}

	final WsBasicOgDO[] getOgs() {
		return ogs;
	}

	final BeanSub[] getSubs() {
		return subs;
	}

	final int getTotalChangedHandout() {
		return totalChangedHandout;
	}

	/**
	 * Returns "" for 0 and prefixes "+" for a positive value, e.g. 150 gives "+" followed by
	 * MyUtils.getMoneyWithLabel(150). A negative value is passed through MyUtils.getMoneyWithLabel
	 * with no added sign.
	 */
	final CharSequence getTotalChangedHandoutText() {
		return totalChangedHandout == 0 ? "" : (totalChangedHandout > 0 ? new StringBuilder("+").append(
				MyUtils.getMoneyWithLabel(totalChangedHandout)) : MyUtils.getMoneyWithLabel(totalChangedHandout));
	}

	/**
	 * Keeps total and the running delta in step: with total 1000, a handout of -200 sets the delta
	 * to -200 and total to 800.
	 */
	final void addTotalChangedHandout(final int handout) {
		totalChangedHandout += handout;
		total += handout;
	}
}
