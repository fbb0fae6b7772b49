/*
 * Manages the order_goods_dispatch table through a single shared instance. Goods rows are inserted
 * per order and terminal serial, starting in the shop-accept status. Later calls change their
 * status, priority and split counts, and move finished quantities when a dish is served.
 * getDispatchGoodsList() reads rows incrementally: the largest idloc already returned is kept in
 * orderIdBegin, so each call yields only newer rows until resetOrderId clears it. The remaining
 * queries return id arrays for a given order, and one builds ordered maps of recent rows.
 */
package com.seldevan.mer.kitchen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.seldevan.common.util.DBBase;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.bean.DOOrderGoodsDispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DBOrderGoodsDispatch extends DBBase {
	private static DBOrderGoodsDispatch db;

	/**
	 * Creates the instance on first call. Later calls return that same instance and ignore the
	 * context argument.
	 */
	public static DBOrderGoodsDispatch getInstance(Context context) {
		if (db == null) {
			db = new DBOrderGoodsDispatch(context);
		}

		return db;
	}

	private DBOrderGoodsDispatch(Context context) {
		super(context);
	}

	/**
	 * Holds the largest idloc returned so far by getDispatchGoodsList(). A value of -1 makes the
	 * next call read every matching row.
	 */
	private long orderIdBegin = -1;

	/**
	 * Every new row starts in the shop-accept status whatever the bean holds. The return value is
	 * the result of dbm.insert, which batchInsertOrUpdate stores back into the bean.
	 */
	private long insert(DOOrderGoodsDispatch goods) {
		ContentValues values = new ContentValues();
		values.put("order_id", goods.getOrderId());
		values.put("order_goods_id", goods.getOrderGoodsId());
		values.put("sn", goods.getSn());
		values.put("term_sn", goods.getTermSn());
		values.put("status", OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT);
		values.put("gid", goods.getGid());
		values.put("name", goods.getName());
		values.put("abbr", goods.getAbbr());
		values.put("amount", goods.getAmount());
		values.put("amount_max", goods.getAmountMax());
		values.put("unit", goods.getUnit());
		values.put("type", goods.getType());
		values.put("attr_normal", goods.getAttrNormal());
		values.put("attr_special", goods.getAttrSpecial());
		values.put("extra", goods.getExtra());

		return dbm.insert("order_goods_dispatch", null, values);
	}

	/**
	 * 出菜后更新status
	 *
	 * @param goods
	 */
	public void updateStatusMaking(BeanDispatchGoods goods) {
		// Order matters here. All rows of the bean are first set to making. updateFinishNum then
		// puts partially served split rows back to shop-accept with their remaining quantity.
		goods.setTimeFinish();
		updateStatusAllMaking(goods.getOgdIds());
		updateFinishNum(goods.getSplitedOrders());
	}

	/**
	 * Builds one "?" placeholder per id, for example "idloc in (?,?,?)", by replacing the last
	 * comma with ")". The set must be non-empty, or the replaced character is the opening
	 * parenthesis.
	 */
	private void updateStatusAllMaking(Set<Long> ogdIds) {
		ContentValues values = new ContentValues();
		values.put("status", OrderStatusNew.ORDER_STATUS_MAKING);
		StringBuilder sbWhereClause = new StringBuilder("idloc in (");
		String[] whereArgs = new String[ogdIds.size()];
		int index = 0;
		for (Long idTmp : ogdIds) {
			sbWhereClause.append("?,");
			whereArgs[index++] = "" + idTmp.toString();
		}
		sbWhereClause.replace(sbWhereClause.length() - 1, sbWhereClause.length(), ")");
		dbm.update("order_goods_dispatch", values, sbWhereClause.toString(), whereArgs);
	}

	private void updateFinishNum(Set<BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder> splitedOrders) {
		if (splitedOrders.size() > 0) {
			ContentValues values = new ContentValues();
			String sqlGetData = "select amount,amount_finish,split_num from order_goods_dispatch" +
					" where idloc = ?";
			for (BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder splitedOrder : splitedOrders) {
				String ogdId = Long.toString(splitedOrder.getOgdId());
				Cursor mCursor = dbm.rawQuery(sqlGetData, new String[]{ogdId});
				int amountOrder = splitedOrder.getAmount();
				mCursor.moveToNext();
				// Example: the row has amount 5, amount_finish 0 and split_num 2, and the split
				// order serves 2. The row becomes amount 3, amount_finish 2, split_num 1, status
				// shop-accept. When the served amount is at least the stored amount, the row keeps
				// the making status set earlier.
				if (amountOrder < mCursor.getInt(0)) // 全部完成的不用拆分
				{
					values.put("status", OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT);
					values.put("amount", mCursor.getInt(0) - amountOrder);
					values.put("amount_finish", mCursor.getInt(1) + amountOrder);
					values.put("split_num", mCursor.getInt(2) - 1);
					dbm.update("order_goods_dispatch", values, "idloc = ? ", new String[]{ogdId});
				}

				mCursor.close();
			}
		}
	}

	public void updateStatus(long orderId, int termSn, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		dbm.update("order_goods_dispatch", values, "order_id = ? and term_sn = ?", new String[]{String
				.valueOf(orderId), String.valueOf(termSn)});
	}

	public void update(long orderId, int termSn, int prio) {
		ContentValues values = new ContentValues();
		values.put("prio", prio);
		dbm.update("order_goods_dispatch", values, "order_id = ? and term_sn = ?", new String[]{String
				.valueOf(orderId), String.valueOf(termSn)});
	}

	/**
	 * Returns true if at least one row exists for the order and terminal serial pair.
	 */
	private boolean isExist(long orderId, long termSn) {
		String sql = "select idloc from order_goods_dispatch where order_id = ? and term_sn = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{String.valueOf(orderId), String.valueOf(termSn)});
		boolean rs = mCursor.moveToNext();
		mCursor.close();
		return rs;
	}

	/**
	 * 批量插入备货信息，订单已存在时不处理
	 */
	public void batchInsertOrUpdate(List<DOOrderGoodsDispatch> listGoods) {
		// Only the first element's order id and terminal serial are checked, so the list must be
		// non-empty and should hold one order. If any row already exists for that pair, the whole
		// batch is skipped.
		DOOrderGoodsDispatch goodsTmp = listGoods.get(0);
		if (!isExist(goodsTmp.getOrderId(), goodsTmp.getTermSn())) // 数据库中没有订单，插入下单信息
		{
			for (DOOrderGoodsDispatch goods : listGoods) {
				goods.setOrderGoodsDispatchId(insert(goods));
			}
		}
	}

	public List<BeanDispatchGoods> getDispatchGoodsList() {
		List<BeanDispatchGoods> goodsList = new ArrayList<BeanDispatchGoods>();
		String sql = "select idloc,sn,gid,name,abbr,attr_normal,attr_special,extra,type,amount,amount_max,prio from " +
				"order_goods_dispatch where idloc > ? and status = ? order by prio";
		// Only rows above the stored idloc with status 9 are returned, sorted by prio. The stored
		// idloc then moves to the largest one seen, so repeated calls do not return the same rows
		// again.
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(orderIdBegin), Integer.toString(9)});
		while (mCursor.moveToNext()) {
			long orderIdTmp = mCursor.getLong(0);
			goodsList.add(new BeanDispatchGoods(mCursor));
			orderIdBegin = orderIdBegin < orderIdTmp ? orderIdTmp : orderIdBegin;
		}

		mCursor.close();
		return goodsList;
	}

	public DOOrderGoodsDispatch[] getDispatchGoodsList(long orderId, int termSn, int status) {
		String sql = "select idloc,split_num from order_goods_dispatch where " +
				"order_id = ? and term_sn = ? and status = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(orderId), Integer.toString(termSn), Integer
				.toString(status)});
		// The array is sized from the cursor count, so it matches the rows read exactly.
		DOOrderGoodsDispatch[] idList = new DOOrderGoodsDispatch[mCursor.getCount()];
		int index = 0;
		while (mCursor.moveToNext()) {
			idList[index++] = new DOOrderGoodsDispatch(mCursor.getLong(0), mCursor.getInt(1));
		}

		Log.i("DBOrderGoodsDispatch", "orderId = " + orderId);
		// When nothing matches, the method logs every row of the table and still returns the empty
		// array.
		if (mCursor.getCount() < 1) {
			mCursor.close();
			sql = "select idloc,sn,status,term_sn,order_id from order_goods_dispatch";
			mCursor = dbm.rawQuery(sql, new String[]{});
			while (mCursor.moveToNext()) {
				Log.i("DBOrderGoodsDispatch", "sn = " + mCursor.getString(1) + "-status = " + mCursor.getInt(2) + "-termSn = " + mCursor.getInt(3) + "--orderid = " + mCursor.getLong(4));
			}
		}

		mCursor.close();
		return idList;
	}

	/**
	 * Returns only rows with status 9 that have no finished quantity, as id and split count pairs.
	 */
	public DOOrderGoodsDispatch[] getDispatchGoodsListForCancel(long orderId, int termSn) {
		String sql = "select idloc,split_num from order_goods_dispatch where order_id = ? and " +
				"term_sn = ? and status = ? and amount_finish < 1";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(orderId), Integer.toString(termSn), Integer
				.toString(9)});
		DOOrderGoodsDispatch[] idList = new DOOrderGoodsDispatch[mCursor.getCount()];
		int index = 0;
		while (mCursor.moveToNext()) {
			idList[index++] = new DOOrderGoodsDispatch(mCursor.getLong(0), mCursor.getInt(1));
		}

		mCursor.close();
		return idList;
	}

	public DOOrderGoodsDispatch[] getDispatchGoodsList(long orderId, int termSn) {
		String sql = "select gid,amount_finish,status from order_goods_dispatch where order_id = ? and " +
				"term_sn = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(orderId), Integer.toString(termSn)});
		// Each element carries gid, amount_finish and status through the three-argument
		// constructor, unlike the other queries, which return idloc and split_num.
		DOOrderGoodsDispatch[] idList = new DOOrderGoodsDispatch[mCursor.getCount()];
		int index = 0;
		while (mCursor.moveToNext()) {
			idList[index++] = new DOOrderGoodsDispatch(mCursor.getLong(0), mCursor.getInt(1), mCursor.getInt(2));
		}

		mCursor.close();
		return idList;
	}

	public void resetOrderId() {
		orderIdBegin = -1;
	}

	public void split(long ogdId, int splitNum) {
		ContentValues values = new ContentValues();
		values.put("split_num", splitNum);
		dbm.update("order_goods_dispatch", values, "idloc = ?", new String[]{Long.toString(ogdId)});
	}

	/**
	 * Adds one to the current split count. The row must exist, because getSplit reads the first
	 * result without checking.
	 */
	public void split(long ogdId) {
		split(ogdId, getSplit(ogdId) + 1);
	}

	/**
	 * 合并菜品
	 *
	 * @param ogdId
	 * @return true, 合并的菜品不在第一道，false，合并的菜品为第一道
	 */
	public boolean merge(long ogdId) {
		// Example: a split count of 3 becomes 2 and returns true. A count of 2 becomes 1 and
		// returns false.
		int splitNum = getSplit(ogdId);
		split(ogdId, splitNum - 1);
		return splitNum > 2;
	}

	/**
	 * 合并 ogdIdMerged，拆分 ogdIdSplited，小于 0 的忽略，两者相同时不处理
	 */
	public void updateSplit(long ogdIdMerged, long ogdIdSplited) {
		// The boolean result of merge is ignored here.
		if (ogdIdMerged > -1) {
			if (ogdIdSplited > -1) {
				if (ogdIdMerged != ogdIdSplited) {
					merge(ogdIdMerged);
					split(ogdIdSplited);
				}
			} else {
				merge(ogdIdMerged);
			}
		} else if (ogdIdSplited > -1) {
			split(ogdIdSplited);
		}
	}

	private int getSplit(long ogdId) {
		String sql = "select split_num from order_goods_dispatch where idloc = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(ogdId)});
		mCursor.moveToNext();
		int rs = mCursor.getInt(0);
		mCursor.close();
		return rs;
	}

	public List<Map<String, Object>> getRqAddBugDispatch(Long sbid, Long time) {
		String sql = "select idloc,order_id,order_goods_id,sn,term_sn,status,prio,gid,name,abbr,amount,amount_finish,amount_max," +
				"split_num,type,time_expe,attr_normal,attr_special,extra from order_goods_dispatch order by idloc desc" +
				" limit 5000";
		// Takes the 5000 newest rows by idloc, then walks the cursor from the last row back to the
		// first. The list therefore comes out in ascending idloc order.
		Cursor mCursor = dbm.rawQuery(sql, null);
		List<Map<String, Object>> rsList = new ArrayList<Map<String, Object>>(mCursor.getCount());
		if (mCursor.getCount() >= 1) {
			Map<String, Object> map;
			mCursor.moveToLast();
			do {
				map = new HashMap<String, Object>();
				map.put("sbid", sbid);
				map.put("time", time);
				map.put("orderGoodsDispatchId", mCursor.getLong(0));
				map.put("orderId", mCursor.getLong(1));
				map.put("orderGoodsId", mCursor.getLong(2));
				map.put("sn", mCursor.getString(3));
				map.put("termSn", mCursor.getInt(4));
				map.put("status", mCursor.getInt(5));
				map.put("prio", mCursor.getInt(6));
				map.put("gid", mCursor.getLong(7));
				map.put("name", mCursor.getString(8));
				map.put("abbr", mCursor.getString(9));
				map.put("amount", mCursor.getInt(10));
				map.put("amountFinish", mCursor.getInt(11));
				map.put("amountMax", mCursor.getInt(12));
				map.put("splitNum", mCursor.getInt(13));
				map.put("type", mCursor.getInt(14));
				long timeExpe = mCursor.getLong(15);
				// time_expe is added as a Date only when greater than 1000. Otherwise the key is
				// left out of the map. These three keys are snake_case while the rest are
				// camelCase.
				if (timeExpe > 1000) {
					map.put("time_expe", new java.util.Date(timeExpe));
				}
				map.put("attr_normal", mCursor.getString(16));
				map.put("attr_special", mCursor.getString(17));
				map.put("extra", mCursor.getString(18));
				rsList.add(map);
			} while (mCursor.moveToPrevious());
		}
		mCursor.close();

		return rsList;
	}
}
