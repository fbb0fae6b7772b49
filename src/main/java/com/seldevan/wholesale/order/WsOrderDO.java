/*
 * Holds one wholesale order parsed from server JSON, either as a list row or as full detail. The
 * constructor reads identity and contact fields and takes the order's status from the caller.
 * parseItemOrDetail then fills either the goods lines and remark, when "ogs" is present, or the
 * list time and total. setDetail later reruns that parse on a detail object and adds payment,
 * point, scene, fee and status fields, plus sub-items when feeSub is positive. sn doubles as the
 * paid flag, and a positive did marks a loaded detail.
 */
package com.seldevan.wholesale.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.mer.order.BeanSub;
import com.vellerix.mer.R;
import com.vellerix.mer.bean.BaseSn;

import org.json.JSONArray;
import org.json.JSONObject;

final class WsOrderDO implements BaseSn, OrderStatusNew {
	private long id;
	private int sn;
	private long uid;
	private long did;
	private String liaison;
	private String addr;
	private long lid;
	private int total;
	private int feeGoods;
	private int feeSub;
	private int payMethod;
	private int status;
	private String remark;
	private long time;
	private int point;
	/**
	 * Goods lines, set only from JSON that has "ogs"; stays null for orders built from list rows.
	 */
	private WsOrderGoodsDO ogs[];
	/**
	 * Set only by setDetail when feeSub is positive; otherwise stays null.
	 */
	private BeanSub[] subs;
	private int scene;
	private String name;
	private String tel;
	private long orderTime;
	private int courMethod;

	/**
	 * The status is taken from statusPre instead of jo; a "status" key is read only by setDetail.
	 */
	public WsOrderDO(JSONObject jo, int statusPre) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		name = BbgJSONUtil.getString(jo, "name");
		liaison = BbgJSONUtil.getString(jo, "liaison");
		addr = BbgJSONUtil.getString(jo, "addr");
		tel = BbgJSONUtil.getString(jo, "tel");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0L);
		courMethod = BbgJSONUtil.getInt(jo, "courMethod", 0);
		status = statusPre;

		parseItemOrDetail(jo);
	}

	/**
	 * The presence of "ogs" picks the branch. An empty array still counts as detail and yields a
	 * zero-length ogs, and each detail parse replaces ogs with a new array.
	 */
	private void parseItemOrDetail(JSONObject jo) {
		JSONArray jaOg = BbgJSONUtil.getJSONArray(jo, "ogs");
		if (jaOg != null) {
			// 1，订单详情
			remark = BbgJSONUtil.getString(jo, "remark");

			int len = jaOg.length();
			WsOrderGoodsDO[] ogs = this.ogs = new WsOrderGoodsDO[len];

			for (int i = 0; i < len; i++) {
				ogs[i] = new WsOrderGoodsDO(BbgJSONUtil.getJSONObjectAt(jaOg, i));
			}
		} else {
			// 2，订单列表
			time = BbgJSONUtil.getLong(jo, "time", 0L);
			total = BbgJSONUtil.getInt(jo, "total", 0);
		}
	}

	/**
	 * A jo without "ogs" takes the list branch and overwrites time and total instead. The status
	 * read here defaults to 0 and replaces whatever the constructor or setStatus stored.
	 */
	public void setDetail(JSONObject jo) {
		parseItemOrDetail(jo);

		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		did = BbgJSONUtil.getLong(jo, "did", 0L);
		lid = BbgJSONUtil.getLong(jo, "lid", 0L);
		point = BbgJSONUtil.getInt(jo, "point", 0);
		scene = BbgJSONUtil.getInt(jo, "scene", 0);
		feeSub = BbgJSONUtil.getInt(jo, "feeSub", 0);
		status = BbgJSONUtil.getInt(jo, "status", 0);

		if (feeSub > 0) {
			JSONArray jaSub = BbgJSONUtil.getJSONArray(jo, "subs");
			int lenSub = jaSub.length();
			subs = new BeanSub[lenSub];
			for (int i = 0; i < lenSub; i++) {
				subs[i] = new BeanSub(BbgJSONUtil.getJSONObjectAt(jaSub, i));
			}

		}

	}

	/** 是否有订单详情 */
	boolean hasDetail() {
		// Orders built from list JSON never set did, so this is true only after setDetail reads a
		// positive did.
		return did > 0;
	}

	public void addFeeGoods(int feeGoodsItem) {
		// Adds to the running sum, so passing the same item twice counts it twice; no JSON parse
		// here sets feeGoods.
		feeGoods += feeGoodsItem;
	}

	/** 设置sn, 表示已支付 */
	public void paySuc(Integer sn) {
		// The argument must not be null, since it is unboxed into the int field.
		this.sn = sn;
	}

	public boolean isPaid() {
		// A missing "sn" parses as 0, so such an order reads as unpaid until paySuc or setSn gives
		// it a positive value.
		return sn > 0;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public Long getDid() {
		return did;
	}

	public void setDid(Long did) {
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

	public void setLid(Long lid) {
		this.lid = lid;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getFeeGoods() {
		return feeGoods;
	}

	public void setFeeGoods(int feeGoods) {
		this.feeGoods = feeGoods;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** 订单状态对应的文字资源 */
	int getStatusResId() {
		// Statuses without a case, for example 0, map to the common empty string resource.
		int result = com.seldevan.common.R.string.empty;
		switch (status) {
		case 6:
			result = R.string.order_status_new;
			break;
		case ORDER_STATUS_SHOP_ACCEPT:
			result = R.string.order_status_accept;
			break;
		case ORDER_STATUS_SHOP_HAND_OUT:
			result = R.string.wso_status_handout;
			break;
		case ORDER_STATUS_COUR_FINISH:
			result = R.string.order_status_cour_finish;
			break;
		case ORDER_STATUS_GOT_GOODS:
			result = R.string.order_status_got_goods;
			break;
		case ORDER_STATUS_CANCEL_SECCESS:
			result = R.string.wso_status_cancel;
			break;
		case ORDER_STATUS_REBACK_STOCK:
			result = R.string.tab_order_canceled;
			break;
		}
		return result;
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

	public int getCourMethod() {
		return courMethod;
	}

	public void setCourMethod(int courMethod) {
		this.courMethod = courMethod;
	}

	final WsOrderGoodsDO[] getOgs() {
		return ogs;
	}

	final BeanSub[] getSubs() {
		return subs;
	}

}
