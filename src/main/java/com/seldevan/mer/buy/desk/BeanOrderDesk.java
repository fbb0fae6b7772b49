/*
 * Holds one desk order on the client: the unpaid goods lines in listGoods, a cart map of amounts
 * keyed by goods id, and a snapshot of that map taken after the last load or commit. addGoods and
 * removeGoods edit the list and the cart, and addGoods also raises totalUnpaid. getDataCommit
 * compares the cart with the snapshot and turns the differences into add, set and delete entries
 * plus a total delta. commited then stores the server's ids on the added lines and refreshes the
 * snapshot, so getDataCommit must run first to fill the gidsAdd array it reads.
 */
package com.seldevan.mer.buy.desk;

import android.util.LongSparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.buy.BeanOrderGoods;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BeanOrderDesk {
	private Long id;
	private Long did;
	private Long swid;
	private Long uid;
	private Integer numHuman;
	private long time;
	private int totalUnpaid;// 未付款金额
	private int totalPaid;// 已付款金额
	private int payMethod;// 付款方式
	private List<BeanGoods> listGoods;
	private LongSparseArray<BeanOrderGoods> mapCartGoods = new LongSparseArray<BeanOrderGoods>();
	/**
	 * Filled with clone() results by saveToCopy; getDataCommit treats a gid missing here as new,
	 * and a gid found only here as deleted.
	 */
	private LongSparseArray<BeanOrderGoods> mapCartGoodsCopy = new LongSparseArray<BeanOrderGoods>();// 备份一份数据，用来做商品改变对比
	/*---------- 改变的商品 ----改变的商品用于提交时用----*/
	private long[] gidsAdd;

	/**
	 * Starts with an empty goods list, so unInited is false and no detail request is needed.
	 */
	BeanOrderDesk(Long id, Integer numHuman) {
		this.id = id;
		this.numHuman = numHuman;
		listGoods = new ArrayList<BeanGoods>();
	}

	/**
	 * Leaves listGoods null until setDetail runs, which is what unInited reports.
	 */
	BeanOrderDesk(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "orderId");
		numHuman = BbgJSONUtil.getInt(jo, "num");
		totalUnpaid = BbgJSONUtil.getInt(jo, "total", 0);
	}

	/**
	 * Replaces the header values and the unpaid goods list from the detail response, with missing
	 * totals read as zero; each goods line takes only price and unit from its JSON entry.
	 */
	void setDetail(JSONObject jo) {
		did = BbgJSONUtil.getLong(jo, "did");
		time = BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis());// 避免服务器没有返回导致错误
		swid = BbgJSONUtil.getLong(jo, "swid");
		uid = BbgJSONUtil.getLong(jo, "uid");
		totalUnpaid = BbgJSONUtil.getInt(jo, "totalUnpaid", 0);
		totalPaid = BbgJSONUtil.getInt(jo, "totalPaid", 0);
		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);

		JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goodsesUnpaid");
		int len = jaGoods.length();
		listGoods = new ArrayList<BeanGoods>(len);
		for (int i = 0; i < len; ++i) {
			BeanGoods goods = new BeanGoods();
			JSONObject joGoods = BbgJSONUtil.getJSONObjectAt(jaGoods, i);
			goods.setPrice(BbgJSONUtil.getInt(joGoods, "price"));
			goods.setUnit(BbgJSONUtil.getString(joGoods, "unit"));

			listGoods.add(goods);
		}

		saveToCopy();
	}

	boolean unInited() {
		return listGoods == null;
	}

	Long getId() {
		return id;
	}

	Integer getNumHuman() {
		return numHuman;
	}

	List<BeanGoods> getListGoods() {
		return listGoods;
	}

	BeanOrderGoods getCartGoods(long gid) {
		return mapCartGoods.get(gid);
	}

	/** 增加商品后返回增加时当前商品所在goodsList中的下标 */
	int addGoods(BeanGoods goods) {
		// For goods already in the cart, cartGoods.add() is called, the total grows by one unit
		// price, and the result is that goods' existing index in listGoods. New goods start at
		// their minimum amount and are appended, and the result is the old list size. Example: a
		// new goods priced 300 with numMin 2 in a 4-line list adds 600 to totalUnpaid and returns
		// 4.
		long gid = goods.getId();
		BeanOrderGoods cartGoods = mapCartGoods.get(gid);
		int numPriceChanged = 1, rsIndex = listGoods.size();
		if (cartGoods != null) {
			cartGoods.add();

			for (int i = 0; i < rsIndex; ++i) {
				if (goods.getId() == listGoods.get(i).getId()) {
					rsIndex = i;
					break;
				}
			}
		} else {
			numPriceChanged = goods.getNumMin();

			cartGoods = new BeanOrderGoods(numPriceChanged);
			mapCartGoods.put(goods.getId(), cartGoods);

			listGoods.add(goods);
		}
		totalUnpaid += goods.getPrice() * numPriceChanged;

		return rsIndex;
	}

	void addGoodsPrice(int price) {
		totalUnpaid += price;
	}

	void subGoodsPrice(int price) {
		totalUnpaid -= price;
	}

	/** 是否是空订单 */
	boolean removeGoods(int position) {
		// Drops the line from both the list and the cart map; totalUnpaid is not changed here, and
		// subGoodsPrice is the method that lowers it.
		BeanGoods goods = this.listGoods.remove(position);
		long gid = goods.getId();
		mapCartGoods.remove(gid);

		return listGoods.isEmpty();
	}

	int getTotal() {
		return totalPaid + totalUnpaid;
	}

	/**
	 * Clearing the snapshot first keeps goods deleted since the last commit out of the new copy. A
	 * bad index in the reply is logged, and that line keeps its old ogid.
	 */
	void commited(JSONArray ja) {
		mapCartGoodsCopy.clear();

		int len = gidsAdd.length;
		for (int i = 0; i < len; ++i) {
			try {
				mapCartGoods.get(gidsAdd[i]).setOgid(ja.getLong(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		saveToCopy();
	}

	private void saveToCopy() {// 保存商品的拷贝
		int size = mapCartGoods.size();
		for (int i = 0; i < size; ++i) {
			long gid = mapCartGoods.keyAt(i);
			mapCartGoodsCopy.put(gid, mapCartGoods.get(gid).clone());
		}
	}

	/**
	 * Returns null when nothing changed. Example: a goods priced 500 with amount 2 in the snapshot
	 * and 3 in the cart yields a goodsesSet entry with num 1 and adds 500 to totalChanged. A
	 * snapshot-only goods with amount 2 at the same price puts its ogid in idsDel and subtracts
	 * 1000.
	 */
	Map<String, Object> getDataCommit() {
		int totalChanged = 0;
		List<Map<String, Object>> listAdd = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> listSet = new ArrayList<Map<String, Object>>();
		gidsAdd = new long[0];
		{
			for (int i = 0, len = mapCartGoods.size(); i < len; ++i) {
				long gid = mapCartGoods.keyAt(i);
				BeanOrderGoods goodsCartPre = mapCartGoodsCopy.get(gid);
				BeanOrderGoods goodsCart = mapCartGoods.get(gid);

				Map<String, Object> mapGoods = new HashMap<String, Object>();
				BeanGoods goods = getGoods(gid);
				if (goodsCartPre == null) {
					totalChanged += getDataAdd(mapGoods, goods, goodsCart);

					listAdd.add(mapGoods);

					gidsAdd = MyUtils.addLongArray(gidsAdd, gid);
				} else if (!goodsCart.equals(goodsCartPre)) {
					totalChanged += getDataSet(mapGoods, goods, goodsCart,
							goodsCartPre);

					listSet.add(mapGoods);
				}
			}
		}
		long[] idsDel = new long[0];
		{
			for (int i = 0, len = mapCartGoodsCopy.size(); i < len; ++i) {
				long gid = mapCartGoodsCopy.keyAt(i);
				if (mapCartGoods.get(gid) == null) {
					BeanOrderGoods goodsCart = mapCartGoodsCopy.get(gid);
					// The line is gone from listGoods: its goods is looked up among the shop's goods.
					BeanGoods goods = LogicGoods.getIns().getGoods(gid);
					totalChanged -= goods.getPrice() * goodsCart.getAmount();

					idsDel = MyUtils.addLongArray(idsDel, goodsCart.getOgid());
				}
			}
		}

		Map<String, Object> map;
		if (totalChanged != 0 || listSet.size() > 0 || listAdd.size() > 0
				|| idsDel.length > 0) {
			map = new HashMap<String, Object>();

			if (listAdd.size() > 0)
				map.put("goodsesAdd", listAdd);
			if (listSet.size() > 0)
				map.put("goodsesSet", listSet);
			if (idsDel.length > 0)
				map.put("idsDel", idsDel);
			map.put("totalChanged", totalChanged);
			map.put("id", id);
			map.put("editor", AppContext.uid);
		} else
			map = null;

		return map;
	}

	private int getDataAdd(Map<String, Object> map, BeanGoods goods,
			BeanOrderGoods goodsCart) {
		map.put("gid", goods.getId());
		map.put("name", goods.getName());
		map.put("price", goods.getPrice());
		map.put("num", goodsCart.getAmount());
		map.put("unit", goods.getUnit());

		// The full line value, price times amount, is this line's share of totalChanged.
		return goods.getPrice() * goodsCart.getAmount();
	}

	private int getDataSet(Map<String, Object> map, BeanGoods goods,
			BeanOrderGoods goodsCart, BeanOrderGoods goodsCartPre) {
		map.put("id", goodsCart.getOgid());
		// Only the amount difference is sent: a drop from 3 to 1 sends -2 and lowers the total by
		// twice the price.
		int num = goodsCart.getAmount() - goodsCartPre.getAmount();
		map.put("num", num);

		return goods.getPrice() * num;
	}

	/**
	 * Linear scan of listGoods that returns null when the gid is not listed.
	 */
	private BeanGoods getGoods(long gid) {
		for (int i = 0, size = listGoods.size(); i < size; ++i)
			if (listGoods.get(i).getId() == gid)
				return listGoods.get(i);

		return null;
	}
}
