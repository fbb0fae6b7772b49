/*
 * Represents a saved online delivery order, built on BeanOrderBaseWithGoods either from a JSON
 * object or from a database cursor row. The JSON constructor reads only name, tel and addr. The
 * cursor constructor also fills aids, aid, expected time, freight, delivery mode and remark. The
 * order reports terminal 'B' and order type TYPE_CT_COUR_OFF.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;

import org.json.JSONObject;

@SuppressWarnings("serial")
public final class BeanOrderOnline extends BeanOrderBaseWithGoods {
	/** 预计送达的时间 */
	private String timeExpe;
	private String aids;
	private Integer aid;
	private Integer freight;
	private String name;
	private String tel;
	private String addr;
	private int courMode;
	private String remark;

	BeanOrderOnline(JSONObject jo) {
		super(jo);
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		addr = BbgJSONUtil.getString(jo, "addr");
	}

	/** 在线订单的字段位于游标的最后9列 */
	BeanOrderOnline(Cursor mCursor) {
		super(mCursor);
		// Offsets are counted back from the column count, so the base columns ahead of these may
		// vary. With 20 columns, name is read at 11 and remark at 19.
		int col = mCursor.getColumnCount();
		name = mCursor.getString(col - 9);
		tel = mCursor.getString(col - 8);
		aids = mCursor.getString(col - 7);
		// aid is read only when aids is non-empty; otherwise it stays null.
		if (aids != null && aids.length() > 0) {
			aid = mCursor.getInt(col - 6);
		}
		addr = mCursor.getString(col - 5);
		timeExpe = mCursor.getString(col - 4);
		// The null check keeps a NULL freight column as null instead of reading it as a number.
		if (!mCursor.isNull(col - 3))
			freight = mCursor.getInt(col - 3);
		courMode = mCursor.getInt(col - 2);
		remark = mCursor.getString(col - 1);
	}

	Integer getFreight() {
		return freight;
	}

	public String getName() {
		return name;
	}

	public String getTel() {
		return tel;
	}

	Integer getAid() {
		return aid;
	}

	String getAids() {
		return aids;
	}

	public String getAddr() {
		return addr;
	}

	String getTimeExpe() {
		return timeExpe;
	}

	public String getRemark() {
		return remark;
	}

	public int getCourMode() {
		return courMode;
	}

	int getCourModeRes() {
		return R.string.cour_method_online;
	}

	@Override
	public char getTermSn() {
		return 'B';
	}

	@Override
	public byte getOrderType() {
		return OrderTypeNew.TYPE_CT_COUR_OFF;
	}

}
