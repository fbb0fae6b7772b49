/*
 * Holds one goods category and its goods, split into a normal list and an offline list. Each goods
 * item's posi is kept equal to its index in its own list. An instance is built from a cursor row,
 * from an id and name, or from JSON whose "goods" array holds the normal list at index 0 and the
 * offline list at index 1. The add and remove methods pick the list from the item's status through
 * isInNormalList and renumber positions after every change.
 */
package com.seldevan.water.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanCataBase;
import com.seldevan.mer.goods.self.ModuleCataSingle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WaterShopCataDO<WaterShopGooodsDO> extends BeanCataBase {
	private int sn;
	private List<WaterShopGoodsDO> listNormal;
	private List<WaterShopGoodsDO> listOffline;
	private long idloc;
	
	/**
	 * Cursor columns are 0 local row id, 1 server id, 2 name and 3 status, while sn comes from the
	 * caller. Both goods lists start empty.
	 */
	public WaterShopCataDO(Cursor cur, int sn) {
		idloc = cur.getLong(0);
		setId(cur.getLong(1));
		setName(cur.getString(2));
		setStatus(cur.getInt(3));
		this.sn = sn;
		listNormal = new ArrayList<WaterShopGoodsDO>();
		listOffline = new ArrayList<WaterShopGoodsDO>();
	}
	
	WaterShopCataDO(long id, String name) {
		setId(id);
		setName(name);
		listNormal = new ArrayList<WaterShopGoodsDO>();
		listOffline = new ArrayList<WaterShopGoodsDO>();
	}
	
	public WaterShopCataDO(JSONObject jo) {
		super(jo);
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "goods");
		try {
			listNormal = parseGoodsList(array.getJSONArray(0));
			listOffline = parseGoodsList(array.getJSONArray(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each item gets this category as its owner and its index as its first position, so positions
	 * match list order from the start.
	 */
	private List<WaterShopGoodsDO> parseGoodsList(JSONArray ja) {
		int len = ja.length();
		List<WaterShopGoodsDO> list = new ArrayList<WaterShopGoodsDO>(len);
		for (int i = 0; i < len; i++) {
			list.add(new WaterShopGoodsDO(BbgJSONUtil.getJSONObjectAt(ja, i), this, i));
		}
		return list;
	}

	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}
	
	public int getSn() {
		return sn;
	}

	public List<WaterShopGoodsDO> getListNormal() {
		return listNormal;
	}
	
	public List<WaterShopGoodsDO> getListOffline() {
		return listOffline;
	}
	
	/**
	 * Only the normal list is checked, so a category holding only offline goods counts as having
	 * no valid goods.
	 */
	public boolean noValidGoods() {
		return listNormal.isEmpty();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void addGoodsTop(ModuleCataSingle.ICataSingle t) {
		if (t instanceof WaterShopGoodsDO) {
			WaterShopGoodsDO goodsDO = (WaterShopGoodsDO) t;
			List<WaterShopGoodsDO> list = goodsDO.isInNormalList() ? listNormal : listOffline;
			list.add(0, goodsDO);
			int len = list.size();
			// The inserted item takes position 0 and every item after it moved down by one, so
			// all positions are rewritten.
			for (int i = 0; i < len; i++) {
				list.get(i).setPosi(i);
			}
		}
	}

	@Override
	public void addGoodsBySn(ModuleCataSingle.ICataSingle t) {
		if (t instanceof WaterShopGoodsDO) {
			WaterShopGoodsDO goodsDO = (WaterShopGoodsDO) t;
			List<WaterShopGoodsDO> list = goodsDO.isInNormalList() ? listNormal : listOffline;
			// Items go before the first existing item with a smaller sn, so equal sn values land
			// after the ones already there. For example, inserting sn 5 into [9,5,3] puts it at
			// index 2, giving [9,5,5,3].
			int sn = goodsDO.getSn(), i=0, len = list.size();
			for (; i < len; i++) {
				if (list.get(i).getSn() < sn) {
					list.add(i, goodsDO);
					goodsDO.setPosi(i);
					len++;
					// This steps past the inserted item, so the loop below renumbers only the
					// items that shifted down.
					i++;
					break;
				}
			}
			// No smaller sn was found, which includes an empty list, so the item is appended and
			// takes index len.
			if (i == len) {
				list.add(goodsDO);
				goodsDO.setPosi(i);
				return;
			}
			for (; i<len; i++) {
				list.get(i).setPosi(i);
			}
		}
	}

	@Override
	public void removeGoods(ModuleCataSingle.ICataSingle t) {
		if (t instanceof WaterShopGoodsDO) {
			WaterShopGoodsDO goodsDO = (WaterShopGoodsDO) t;
			List<WaterShopGoodsDO> list = goodsDO.isInNormalList() ? listNormal : listOffline;
			// Goods are matched by id, not by identity. Items before the removed index keep their
			// positions; if no id matches, i ends at len and nothing is renumbered.
			int i=0, len = list.size();
			long id=goodsDO.getId();
			for (; i < len; i++) {
				if (list.get(i).getId() == id) {
					list.remove(i);
					len--;
					break;
				}
			}
			for (; i<len; i++) {
				list.get(i).setPosi(i);
			}
		}
	}

}
