/*
 * Represents an in-shop order with goods, linked to a desk, with terminal code 'A'. It adds deskId
 * to the common request map. It can produce a follow-up copy so the same dishes can be ordered
 * again.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import com.seldevan.mer.buy.desk.BeanDesk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("serial")
public final class BeanOrderShop extends BeanOrderBaseWithGoods implements Cloneable {
	private long deskId;
	private BeanDesk desk;

	public BeanOrderShop(long idloc, long id, int sn, int total, short status, long orderTime, byte payStatus) {
		super(idloc, sn, total, status, orderTime, payStatus);
		setId(id);
	}

	public BeanOrderShop(List<BeanOrderBaseWithGoods.ItemGoods> listGoods) {
		super(listGoods);
	}

	BeanOrderShop(Cursor mCursor) {
		super(mCursor);
		// A NULL desk column becomes 0.
		deskId = mCursor.isNull(14) ? 0 : mCursor.getLong(14);
	}

	BeanOrderShop(JSONObject jo) {
		super(jo);
	}

	@Override
	public Map<String, Object> getRqMapCommon() {
		Map<String, Object> map = super.getRqMapCommon();
		map.put("deskId", deskId);
		return map;
	}

	@Override
	public char getTermSn() {
		return 'A';
	}

	/**
	 * @return null超过订单记录允许加同样菜的时限，否则为新对象
	 */
	public BeanOrderShop cloneForAddSame() {
		BeanOrderShop rs;
		long now = System.currentTimeMillis();
		long lastTime = now - orderTime;
		// A copy is made only from 2 to 30 seconds after orderTime. At 10000 ms it gets sn plus
		// one and the current time; at 1500 or 40000 ms the result is null.
		if (lastTime < 2000 || lastTime > 30000L)
			rs = null;
		else {
			try {
				rs = (BeanOrderShop) super.clone();
				rs.setSn(getSn() + 1);
				rs.orderTime = now;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				// The fallback has idloc 0 and payStatus 0, and it carries no goods list.
				rs = new BeanOrderShop(0, getId(), getSn() + 1, total, status, now, (byte) 0);
			}
		}
		return rs;
	}

	public final long getDeskId() {
		return deskId;
	}

	/**
	 * desk must be non-null; deskId and desk are set together so they agree.
	 */
	public final void setDesk(BeanDesk desk) {
		deskId = desk.getId();
		this.desk = desk;
	}

	public BeanDesk getDesk() {
		return desk;
	}
}
