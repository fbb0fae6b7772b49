/*
 * Holds one buyer price level: its server id, its local row id idloc, its name, its storefronts
 * and per-goods price data. It can be built by hand, from server JSON including nested
 * storefronts, or from a level table row. Price data arrives either as a raw JSON object or as a
 * map filled from a cursor, and initGoodsFinish drops both.
 */
package com.seldevan.common.level;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MapLongToObj;
import com.seldevan.wholesale.goods.BeanGoodsUnitPrice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 买家价格级别！
 */
public final class LevelDO {

	private List<LevelDpmDO> dpms;// 买家的店面列表！
	private long id;
	private long idloc;
	private String name;

	private JSONObject joPrices;
	private MapLongToObj<BeanGoodsUnitPrice> mapPrices;

	public LevelDO(long id, String name) {
		this.id = id;
		this.name = name;
		dpms = new ArrayList<LevelDpmDO>();
	}

	public LevelDO(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "dpms");
		if (ja != null) {
			int len = ja.length();
			dpms = new ArrayList<LevelDpmDO>(len);
			for (int i = 0; i < len; i++) {
				dpms.add(new LevelDpmDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
			}
		} else {
			// A reply without dpms still yields an empty, non-null list.
			dpms = new ArrayList<LevelDpmDO>();
		}
	}

	/**
	 * Columns are read by position, in the order of the getLevels query. dpms is not assigned
	 * here, so getDpms returns null for levels built this way.
	 */
	LevelDO(Cursor cur) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		name = cur.getString(2);
	}

	public long getId() {
		return id;
	}
	
	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public String getName() {
		return name;
	}
	
	final void setName(String name) {
		this.name = name;
	}

	public List<LevelDpmDO> getDpms() {
		return dpms;
	}

	public final JSONObject getJoPrices() {
		return joPrices;
	}

	public final void setJoPrices(JSONObject joPrices) {
		this.joPrices = joPrices;
	}

	public final MapLongToObj<BeanGoodsUnitPrice> getMapPrices() {
		return mapPrices;
	}

	public final void setMapPrices(Cursor cur) {
		MapLongToObj<BeanGoodsUnitPrice> mapPrices = new MapLongToObj<BeanGoodsUnitPrice>(
				cur.getCount());
		this.mapPrices = mapPrices;
		// Iteration starts from the cursor's current position, and the cursor is not closed here,
		// so the caller owns it. Each row is keyed by the long in its column 0.
		while (cur.moveToNext()) {
			mapPrices.put(cur.getLong(0), new BeanGoodsUnitPrice(cur));
		}
	}

	final void initGoodsFinish() {
		mapPrices = null;
		joPrices = null;
	}

	@Override
	public String toString() {
		// Anything that renders this object through toString shows the level name.
		return name;
	}
}
