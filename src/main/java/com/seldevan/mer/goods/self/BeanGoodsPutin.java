/*
 * Holds one goods item's line on a stock-in record: the purchase price, the quantity in the unit
 * entered, the stock in the smallest unit, and links to the goods and its BeanPutin. It is built
 * from server JSON or from a local cursor row, or left empty for a new entry. For the cursor row,
 * setDetail fills price, quantity and unit from a second row. The JSON and cursor paths find the
 * BeanPutin in LogicPutin's list, by server id or by local id. After upload, addSuc stores the
 * server id.
 */
package com.seldevan.mer.goods.self;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.putin.BeanPutin;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

import org.json.JSONObject;

public final class BeanGoodsPutin implements Cloneable {
	/** idloc */
	private long idloc;
	private long id;

	private String unit;

	/** stock数量：*进货单位 */
	private int num, stock, priceBuy;
	private ModulePutin.IPutin goods;
	private BeanPutin putIn;

	public BeanGoodsPutin(final JSONObject jo, final ModulePutin.IPutin goods) {
		this.goods = goods;

		id = BbgJSONUtil.getLong(jo, "id", 0L);
		priceBuy = BbgJSONUtil.getInt(jo, "priceBuy", 0);
		num = BbgJSONUtil.getInt(jo, "num", 0);
		stock = BbgJSONUtil.getInt(jo, "stock", 0);
		unit = BbgJSONUtil.getString(jo, "unit");

		long putinId = BbgJSONUtil.getLong(jo, "fk", 0L);
		List<BeanPutin> listPutin = LogicPutin.getIns().getPutinList();
		// Only the first match is taken; when no record has this id, putIn stays null.
		for (int i = 0, len = listPutin.size(); i < len; i++) {
			if (listPutin.get(i).getId() == putinId) {
				putIn = listPutin.get(i);

				break;
			}
		}
	}

	public BeanGoodsPutin(final Cursor cur, final ModulePutin.IPutin goods) {
		this.goods = goods;

		idloc = cur.getLong(0);
		id = cur.getLong(1);
		stock = cur.getInt(2);

		long putinId = cur.getLong(3);
		List<BeanPutin> listPutin = LogicPutin.getIns().getPutinList();
		for (int i = 0, len = listPutin.size(); i < len; i++) {
			// Matches by local id, since this cursor column holds the record's idloc.
			if (listPutin.get(i).getIdloc() == putinId) {
				putIn = listPutin.get(i);

				break;
			}
		}
	}

	public BeanGoodsPutin(final ModulePutin.IPutin goods, final BeanPutin putIn) {
		this.goods = goods;
		this.putIn = putIn;
	}

	public void setDetail(final Cursor cur) {
		priceBuy = cur.getInt(0);
		num = cur.getInt(1);
		unit = cur.getString(2);
	}

	void addSuc(final JSONObject joRs) {
		id = BbgJSONUtil.getLong(joRs, "gpid", 0L);
	}

	public void setPriceBuy(final int price) {
		priceBuy = price;
	}

	/** num {@link #num}和 {@link #stock}相应改变 */
	public void setNum(final int num, final BeanUnit unitMax) {
		this.num = num;
		// stock counts the smallest unit: 3 with unitMax num 12 gives 36. With no unitMax, or a
		// conversion of 0 or less, stock equals num.
		stock = (unitMax == null || unitMax.getNum() <= 0) ? num : num * unitMax.getNum();
	}

	public final long getIdloc() {
		return this.idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public final long getId() {
		return this.id;
	}

	public int getPriceBuy() {
		return this.priceBuy;
	}

	public int getNum() {
		return this.num;
	}

	public int getStock() {
		return this.stock;
	}

	public final String getUnit() {
		return this.unit;
	}

	public ModulePutin.IPutin getGoods() {
		return this.goods;
	}

	public BeanPutin getPutIn() {
		return putIn;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BeanGoodsPutin) {
			BeanGoodsPutin target = (BeanGoodsPutin) obj;
			// Ids, goods and putIn are not compared, so a saved line equals an unsaved one with
			// the same values.
			return priceBuy == target.priceBuy && num == target.num && target.stock == stock && MyUtils.equal(unit, target.unit);
		}

		return false;
	}

	@Override
	public BeanGoodsPutin clone() {
		try {
			// A shallow copy: goods and putIn are shared with the original.
			return (BeanGoodsPutin) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
