/*
 * Builds an online order from server JSON and fills it in stages. Each static factory runs the
 * private constructor, which reads the shared fields and stamps the creation time, then applies
 * one profile. The profiles are a new pushed order with its message id and fees, a handled order,
 * a stall order whose total is recomputed from its goods, or a statistics row with only score and
 * status. setDetail later adds the full detail, and hasDetail reports whether it has run by
 * checking uid.
 */
package com.seldevan.mer.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.CourMethod;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.IOrderReceipt;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单
 * 
 */
public final class BeanOrder extends BeanBaseOrderOnline implements
		IOrderReceipt {
	private long id, idloc;
	private int scene, point, score, scoreCour, payPoint, feeSub,
			feeCompensation;
	private byte payStatus;
	private Date timeLast;
	/** 是否非摊位订单 */
	private boolean notStall = true;

	private Long courWorkerId;
	private String courWorkerName, courWorkerTel;
	private BeanSub[] listSub;

	private Long courId;
	private Integer courFee;
	/** 订单中的商品 */
	private BeanOrderGoods[] listGoods;
	private long msgId;
	/** 对象创建的时刻 */
	private long timeRefresh;

	/**
	 * orderTime is set here before any profile runs, because setTimeExpe computes the expected
	 * time relative to it. The type comes from the caller, not from the JSON.
	 */
	private BeanOrder(final JSONObject jo, final byte type) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		tel = BbgJSONUtil.getString(jo, "tel");
		name = BbgJSONUtil.getString(jo, "name");
		addr = BbgJSONUtil.getString(jo, "addr");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		total = BbgJSONUtil.getInt(jo, "total", 0);
		feeCompensation = BbgJSONUtil.getInt(jo, "feeCompensation", 0);
		this.type = type;
		timeRefresh = System.currentTimeMillis();
	}

	static BeanOrder getInsNew(final JSONObject jo, final int defaultStatus,
			final long msgId, final byte type) {
		BeanOrder rs = new BeanOrder(jo, type);
		rs.setAsNew(jo, defaultStatus, msgId);
		return rs;
	}

	static BeanOrder getInsHandled(final JSONObject jo, final byte type) {
		BeanOrder rs = new BeanOrder(jo, type);
		rs.setAsHandled(jo);
		return rs;
	}

	static BeanOrder getInsStall(final JSONObject jo, final byte type) {
		BeanOrder rs = new BeanOrder(jo, type);
		// 设置基本属性
		rs.setAsHandled(jo);

		rs.score = BbgJSONUtil.getInt(jo, "score", 0);
		
		// The stall total ignores the JSON total. A single item with a price above 0 adds price
		// times amount; otherwise its combo components are summed. For example, 1200 x 2 plus a
		// combo of 800 x 1 and 300 x 2 gives 2400 + 1400 = 3800.
		rs.total = 0;
		for (int i = 0; i < rs.listGoods.length; i++) {
			if (rs.listGoods[i].getPrice() > 0) {// 单品
				rs.total += rs.listGoods[i].getPrice()
						* rs.listGoods[i].getAmount();
			} else {// 组套餐
				BeanOrderGoods.ItemComp[] _comps = rs.listGoods[i].getCompList();
				for (int i1 = 0; i1 < _comps.length; i1++) {
					rs.total += _comps[i1].getPrice() * _comps[i1].getAmount();
				}
			}
		}
		// Marks the order so setDetail keeps this computed total and skips the online-only fields.
		rs.notStall = false;
		return rs;
	}

	static BeanOrder getInsStat(final JSONObject jo, final byte type) {
		BeanOrder rs = new BeanOrder(jo, type);
		rs.setAsStat(jo);
		return rs;
	}

	private void setAsStat(final JSONObject jo) {
		score = BbgJSONUtil.getInt(jo, "score", 0);
		status = BbgJSONUtil.getInt(jo, "status", 0);
	}

	private void setAsNew(final JSONObject jo, final int status,
			final long msgId) {
		remark = BbgJSONUtil.getString(jo, "remark");
		setTimeExpe(jo);
		freight = BbgJSONUtil.getInt(jo, "freight"); // 运费
		feePack = BbgJSONUtil.getInt(jo, "feePack", 0);
		feeCompensation = BbgJSONUtil.getInt(jo, "feeCompensation", 0);
		feeSub = BbgJSONUtil.getInt(jo, "feeSub", 0);
		payPoint = BbgJSONUtil.getInt(jo, "payPoint", 0);
		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		title = BbgJSONUtil.getString(jo, "title");
		this.status = status;
		this.msgId = msgId;
		orgBuy = BbgJSONUtil.getString(jo, "orgBuy");
		setGoods(jo);
	}

	private void setAsHandled(final JSONObject jo) {
		this.status = BbgJSONUtil.getInt(jo, "status", 0);
		remark = BbgJSONUtil.getString(jo, "remark");
		payStatus = BbgJSONUtil.getByte(jo, "payStatus", (byte) 0);
		setTimeExpe(jo);
		setGoods(jo);
	}

	private void setTimeExpe(final JSONObject jo) {
		timeExpe = MyUtils.getTimeExpe(
				BbgJSONUtil.getLong(jo, "timeExpe", 0), orderTime);
	}

	/**
	 * A missing ogs array yields an empty array, so after the new, handled or stall profile
	 * listGoods is never null.
	 */
	private void setGoods(final JSONObject jo) {
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "ogs");
		if (array != null) {
			listGoods = new BeanOrderGoods[array.length()];
			for (int i = 0; i < listGoods.length; i++) {
				listGoods[i] = new BeanOrderGoods(BbgJSONUtil.getJSONObjectAt(
						array, i));
			}
		} else {
			listGoods = new BeanOrderGoods[0];
		}
	}

	private void setSub(final JSONObject jo) {
		// Sub entries are read only when feeSub is above 0; otherwise listSub keeps its previous
		// value, null if never set.
		if (feeSub > 0) {
			JSONArray jaSub = BbgJSONUtil.getJSONArray(jo, "subs");
			final int length = jaSub.length();
			listSub = new BeanSub[length];
			for (int i = 0; i < length; i++) {
				listSub[i] = new BeanSub(BbgJSONUtil.getJSONObjectAt(jaSub, i));
			}
		}
	}

	boolean hasDetail() {
		// uid is assigned in setDetail, so a non-null uid means the details were loaded.
		return getUid() != null;
	}

	void setDetail(final JSONObject jo) {
		uid = BbgJSONUtil.getLong(jo, "uid");
		// Stall orders skip this block, keeping the total computed from their goods and the goods
		// from their first parse. For them only pack fee, status, pay status, time and scene are
		// refreshed.
		if (notStall) {
			total = BbgJSONUtil.getInt(jo, "total", 0);
			feeCompensation = BbgJSONUtil.getInt(jo, "feeCompensation", 0);
			feeSub = BbgJSONUtil.getInt(jo, "feeSub", 0);
			point = BbgJSONUtil.getInt(jo, "point", 0);
			// Pay method defaults to 4 here but to 0 in setAsNew.
			payMethod = BbgJSONUtil.getInt(jo, "payMethod", 4);
			title = BbgJSONUtil.getString(jo, "title");
			orgBuy = BbgJSONUtil.getString(jo, "orgBuy");
			if (type != TYPE_CT_TEAM_ON
					&& type != TYPE_CT_TEAM_ON_LESSOR) {
				// An existing remark is kept, and the detail remark only fills an empty one. Team
				// orders skip both the remark and the delivery fields.
				if (MyUtils.isEmpty(remark)) {
					remark = BbgJSONUtil.getString(jo, "remark");
				}
				if (type == TYPE_CT_COUR_ON || type == TYPE_CT_COUR_ON_LESSOR) {// 外卖订单中的配送相关信息
					courType = BbgJSONUtil.getInt(jo, "courType", 0);
					freight = BbgJSONUtil.getInt(jo, "freight");
					courId = BbgJSONUtil.getLong(jo, "courId", 0);
					// Courier fee and worker details are read only when the courier id is above 0.
					if (courId > 0) {
						courFee = BbgJSONUtil.getInt(jo, "courFee");
						setCourWorkerInfo(jo);
					}
				}
			}

			// Goods are replaced only when the detail includes them; otherwise the list from the
			// first parse stays.
			if (jo.has("ogs")) {// 判断当前订单详情中是否返回了商品信息
				setGoods(jo);
			}
			setSub(jo);
		}
		feePack = BbgJSONUtil.getInt(jo, "feePack", 0);
		status = BbgJSONUtil.getInt(jo, "status", 0);
		// Pay status falls back to its current value, so a detail without payStatus keeps the
		// earlier one.
		payStatus = BbgJSONUtil.getByte(jo, "payStatus", payStatus);
		// A missing time yields the epoch date.
		timeLast = new Date(BbgJSONUtil.getLong(jo, "time", 0));
		scene = BbgJSONUtil.getInt(jo, "scene", 0);
	}

	public void setCourInfo(final JSONObject jo) {
		// Courier updates apply only to third-party delivery; other courier types ignore the JSON.
		if (courType == CourMethod.THIRD) {
			courId = BbgJSONUtil.getLong(jo, "courId", 0);
			if (courId > 0) {
				courFee = BbgJSONUtil.getInt(jo, "courFee");
				setCourWorkerInfo(jo);
			}
		}
	}

	private void setCourWorkerInfo(final JSONObject jo) {
		courWorkerId = BbgJSONUtil.getLong(jo, "courWorkerId", 0);
		// Worker name, phone and courier score are read only for a worker id above 0, and
		// otherwise stay as before.
		if (courWorkerId > 0) {
			courWorkerName = BbgJSONUtil.getString(jo, "courWorkerName");
			courWorkerTel = BbgJSONUtil.getString(jo, "courWorkerTel");
			scoreCour = BbgJSONUtil.getInt(jo, "scoreCour", 0);
		}
	}

	public int getStatusResId() {
		// The initial value is what a sent order shows when the courier type is neither ELE nor
		// DADA; every other branch overwrites it. A timed-out courier order shows the generic
		// error text unless the courier type is DADA. Unknown statuses map to the common empty
		// string.
		int resId = R.string.order_status_third_send;
		switch (status) {
		case ORDER_STATUS_NEW:
		case ORDER_STATUS_SAW:
			resId = R.string.order_status_new;
			break;
		case ORDER_STATUS_SHOP_ACCEPT:
			resId = R.string.order_status_accept;
			break;
		case ORDER_STATUS_SHOP_HAND_OUT:
			resId = R.string.order_status_handout;
			break;
		case ORDER_STATUS_SEND:
			switch (courType) {
			case CourMethod.ELE:
				resId = R.string.order_status_ele_send;
				break;
			case CourMethod.DADA:
				resId = R.string.order_status_dada_send;
				break;
			default:
				break;
			}
			break;
		case ORDER_STATUS_COUR_ORDER:
			resId = R.string.order_status_cour_accept;
			break;
		case ORDER_STATUS_COUR_GOODS:
			resId = R.string.order_status_cour_got_goods;
			break;
		case ORDER_STATUS_COUR_OUT_TIME:
			resId = R.string.order_status_dada_error;
			switch (courType) {
			case CourMethod.DADA:
				resId = R.string.order_status_dada_out_time;
				break;
			default:
				break;
			}
			break;
		case ORDER_STATUS_ELE_ACCEPT:
			resId = R.string.order_status_ele_accept;
			break;
		case ORDER_STATUS_ELE_DISPATCH:
			resId = R.string.order_status_ele_dispatch;
			break;
		case ORDER_STATUS_DADA_GOODS_BACK:
		case ORDER_STATUS_DADA_GOODS_BACK_FINISH:
			resId = R.string.order_status_dada_error;
			break;
		case ORDER_STATUS_COUR_FIRST_STATION:
			resId = R.string.order_status_cour_first_station;
			break;
		case ORDER_STATUS_COUR_MIDDLE_WORKER:
			resId = R.string.order_status_cour_middle_worker;
			break;
		case ORDER_STATUS_COUR_LAST_STATION:
			resId = R.string.order_status_cour_last_station;
			break;
		case ORDER_STATUS_COUR_LAST_WORKER:
			resId = R.string.order_status_cour_last_worker;
			break;
		case ORDER_STATUS_ERROR_ELE:
			resId = R.string.order_status_ele_error;
			break;
		case ORDER_STATUS_COUR_ARRIVE:
			resId = R.string.order_status_cour_arrive;
			break;
		case ORDER_STATUS_COUR_FINISH:
			resId = R.string.order_status_cour_finish;
			break;
		case ORDER_STATUS_GOT_GOODS:
			resId = R.string.order_status_got_goods;
			break;
		case ORDER_STATUS_FINISH:
			resId = R.string.order_status_finish;
			break;
		case ORDER_STATUS_REFUNDING:
			resId = R.string.order_status_refunding_error;
			break;
		case ORDER_STATUS_CANCEL_SECCESS:
			resId = R.string.tab_order_canceled;
			break;
		default:
			resId = com.seldevan.common.R.string.empty;
			break;
		}
		return resId;
	}

	/**
	 * 将订单中的商品拼接成文本，每件商品一行
	 * 
	 * @param stallId
	 *            如果小于0，则不区分摊位
     */
	StringBuilder getGoodsForItem(final long stallId) {
		StringBuilder sb;
		// A single good is returned as its own text without the stall filter, so stallId only
		// matters when there are two or more goods.
		if (listGoods.length == 1) {
			sb = listGoods[0].getContForItem(false);
		} else {
			sb = new StringBuilder();
			// Goods are joined with newlines, filtered by stall when stallId is 0 or more, and the
			// trailing newline is removed. With three goods of which two are in stall 7, stallId 7
			// gives two lines joined by one newline. An empty goods list yields an empty builder.
			if (stallId < 0) {
				for (int i = 0; i < listGoods.length; i++) {
					sb.append(listGoods[i].getContForItem(false)).append("\n");
				}
			} else {
				for (int i = 0; i < listGoods.length; i++) {
					if (listGoods[i].getStallId() == stallId) {
						sb.append(listGoods[i].getContForItem(false)).append(
								"\n");
					}
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		return sb;
	}

	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(final long idloc) {
		this.idloc = idloc;
	}

	long getMsgId() {
		return msgId;
	}

	void delMsgId() {
		msgId = 0;
	}

	@Override
	public BeanOrderGoods[] getListGoods() {
		return listGoods;
	}

	Long getCourId() {
		return courId;
	}

	Integer getCourFee() {
		return courFee;
	}

	Long getCourWorkerId() {
		return courWorkerId;
	}

	String getCourWorkerName() {
		return courWorkerName;
	}

	String getCourWorkerTel() {
		return courWorkerTel;
	}

	@Override
	public int getFeeSub() {
		return feeSub;
	}

	final int getFeeCompensation() {
		return feeCompensation;
	}

	@Override
	public Long getId() {
		return id;
	}

	Date getTimeLast() {
		return timeLast;
	}

	int getScore() {
		return score;
	}

	int getScoreCour() {
		return scoreCour;
	}

	@Override
	public int getPayPoint() {
		return payPoint;
	}

	final byte getPayStatus() {
		return payStatus;
	}

	BeanSub[] getListSub() {
		return listSub;
	}

	int getPoint() {
		return point;
	}

	int getScene() {
		return scene;
	}

	public long getTimeRefresh() {
		return timeRefresh;
	}

	/**
	 * False only for orders built by getInsStall.
	 */
	boolean notStall() {
		return notStall;
	}
}
