/*
 * Holds one store's id, name and goods, split into a normal list and a sold-out list. A store is
 * built either empty from an id and a name or from a JSON object. addGoods looks for the goods by
 * its sgid first among normal goods, then among sold-out goods, which it moves to the normal list.
 * If neither list has it, a new entry is created. The quantity is then added to the entry found.
 */
package com.seldevan.store;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.ws.basic.goods.SupplyGoodsDO;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanStore implements BaseName {

	private long id;
	private String name;
	/**
	 * Goods still on offer; addGoods appends to its end both new goods and goods taken back from
	 * listSoldout.
	 */
	private List<BeanGoods> listNormal;
	private List<BeanGoods> listSoldout;

	BeanStore(long id, String name) {
		this.id = id;
		this.name = name;
		listNormal = new ArrayList<>();
		listSoldout = new ArrayList<>();
	}

	/**
	 * Each element of the "normal" and "soldout" arrays becomes one BeanGoods, kept in the same
	 * order. A missing array, as for a store without goods, gives an empty list.
	 */
	BeanStore(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		listNormal = parseGoodses(BbgJSONUtil.getJSONArray(jo, "normal"));
		listSoldout = parseGoodses(BbgJSONUtil.getJSONArray(jo, "soldout"));
	}

	/**
	 * A null array gives a list of size zero; otherwise the list is created with the array's
	 * length as capacity and filled in index order.
	 */
	private List<BeanGoods> parseGoodses(JSONArray ja) {
		int len = ja == null ? 0 : ja.length();
		List<BeanGoods> goodses = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			goodses.add(new BeanGoods(BbgJSONUtil.getJSONObjectAt(ja, i)));
		}
		return goodses;
	}

	/** 返回店铺id */
	public final long getId() {
		return id;
	}

	/** 返回店铺名称 */
	@Override
	public final String getName() {
		return name;
	}

	/** 设置名称 */
	final void setName(String n) {
		name = n;
	}

	/** 返回正常商品 */
	final List<BeanGoods> getListNormal() {
		return listNormal;
	}

	/** 返回沽清商品 */
	final List<BeanGoods> getListSoldout() {
		return listSoldout;
	}

	/** 增加商品数量 */
	public void addGoods(SupplyGoodsDO goods, int num) {
		long id = goods.getSgid();
		// 设置找出的商品到listNormal
		List<BeanGoods> goodses = listNormal;
		BeanGoods storeGoods = getGoods(id, listNormal);
		int size = goodses.size();
		for (int i = 0; i < size; i++) {
			if (goodses.get(i).getId() == id) {
				storeGoods = goodses.get(i);
				break;
			}
		}
		if (storeGoods == null) {
			goodses = listSoldout;
			size = goodses.size();
			for (int i = 0; i < size; i++) {
				if (goodses.get(i).getId() == id) {
					// Removing before adding keeps the goods in one list only: sold-out goods with
					// sgid 7 becomes the last normal entry before its count rises. The break ends
					// the loop, whose cached size no longer matches after the removal.
					storeGoods = goodses.remove(i);
					listNormal.add(storeGoods);
					break;
				}
			}
		}
		if (storeGoods == null) {
			storeGoods = new BeanGoods(goods);
			listNormal.add(storeGoods);
		}
		storeGoods.addNum(num);
	}

	/**
	 * Linear scan returning the first goods whose id equals the given one, or null when none does.
	 */
	private BeanGoods getGoods(long id, List<BeanGoods> goodses) {
		int size = goodses.size();
		for (int i = 0; i < size; i++) {
			if (goodses.get(i).getId() == id) {
				return goodses.get(i);
			}
		}
		return null;
	}

}
