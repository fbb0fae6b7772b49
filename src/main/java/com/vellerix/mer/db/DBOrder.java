/*
 * Stores per-order state in order_info, keyed by order id plus the order type currently set on
 * ShopBean. Print counts, remote-sync flags with a timestamp, status and courier details are
 * written through insertOrUpdate and the update helpers. They are read back by isPrinted and the
 * has... checks. The private isExist runs a full query and only tests whether it returned rows,
 * and getOrderArgs builds the (id, type) arguments that most queries bind.
 */
package com.vellerix.mer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.order.BeanOrder;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanDOCourOrder;

/**
 * 订单表
 *
 */
public final class DBOrder extends DBBase {

	protected DBOrder(Context context) {
		super(context);
	}

	/**
	 * whereClause is a complete SELECT statement, not a WHERE fragment.
	 */
	private boolean isExist(String whereClause, String[] whereArgs) {
		Cursor mCursor = dbm.rawQuery(whereClause, whereArgs);
		boolean isExist = mCursor.getCount() > 0;
		mCursor.close();
		return isExist;
	}

	/**
	 * Taken once at construction, but getOrderType is read on every getOrderArgs call, so a type
	 * change moves later lookups to other rows.
	 */
	private ShopBean _shop = ShopBean.getIns();
	
	private long insert(BeanDOCourOrder courOrder, long sbid) {
		return 0;
	}

	private void update(BeanDOCourOrder courOrder, long sbid) {
	}
	
	public void update(long id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("time", System.currentTimeMillis());
		// Matches on id alone, so the rows for that id under every type are changed.
		dbm.update("order_info", values, "id=?", new String[] { Long.toString(id) });
	}

	// 获取订单分单信息
	public void setOrderDetail(BeanOrder orderBean) {
		String sql = "select total,remark,title,org_buy,freight,tip_type,tip_point,tip_num,tip_total,name,addr,uid,"
				+ "pay_method_self,cour_id,cour_fee,cour_worker_id,cour_worker_name,cour_worker_tel,code from order_info where id = ? and type = ?";
		Cursor mCursor = dbm.rawQuery(sql, getOrderArgs(orderBean));
		mCursor.moveToNext();
		mCursor.close();
	}

	public void insertOrUpdatePrint(BeanOrder orderBean) {
		String where = "id = ? and type = ?";
		String sql = "select print from order_info where " + where;
		Cursor mCursor = dbm.rawQuery(sql, getOrderArgs(orderBean));
		ContentValues values = new ContentValues();
		// For an existing row the counter goes up by one, for example from 2 to 3. With no row
		// yet, a new row is inserted with id, type and print = 1.
		if (mCursor.moveToNext()) {
			values.put("print", mCursor.getInt(0) + 1);
			dbm.update("order_info", values, where, getOrderArgs(orderBean));
		} else {
			values.put("print", 1);
			insert(orderBean, values);
		}
		mCursor.close();
	}

	private String[] getOrderArgs(BeanOrder orderBean) {
		return new String[] { orderBean.getId().toString(), Integer.toString(_shop.getOrderType()) };
	}

	/**
	 * Unlike getOrderArgs, this takes the type from the caller; a missing row counts as not
	 * printed.
	 */
	public boolean isPrinted(Long order_id, int type) {
		boolean res = false;
		String where = "id = ? and type = ?";
		Cursor mCursor = dbm.rawQuery("select print from order_info where " + where, new String[] {
				order_id.toString(), Integer.toString(type) });
		if (mCursor.moveToNext()) {
			res = mCursor.getInt(0) > 0;
		}
		mCursor.close();
		return res;
	}

	public void sycnToRemote(long order_id) {
		ContentValues values = new ContentValues();
		values.put("sync_remote", true);
		values.put("time", System.currentTimeMillis());
		dbm.update("order_info", values, "id=?", new String[] { "" + order_id });
	}

	public void batchSycnToRemote(long[] order_ids) {
		ContentValues values = new ContentValues();
		values.put("sync_remote", true);
		values.put("time", System.currentTimeMillis());
		// Each id gets its own update, and all share one timestamp taken before the loop.
		for (long id : order_ids) {
			dbm.update("order_info", values, "id=?", new String[] { "" + id });
		}
	}

	// 是否已经存在
	private boolean isExist(BeanOrder orderBean) {
		return isExist("select order_id from order_info where id = ? and type = ?", getOrderArgs(orderBean));
	}

	// 插入或更新订单
	public void insertOrUpdate(BeanOrder orderBean) {
		if (isExist(orderBean)) {
			// 已存在,更新订单
			updateDetail(orderBean);
		} else {
			// 保存订单
			insertDetail(orderBean);
		}
	}

	// 更新订单
	private void updateDetail(BeanOrder orderBean) {
		ContentValues values = getValuesOfDetail(orderBean);
		dbm.update("order_info", values, "id=? and type=?", getOrderArgs(orderBean));
	}

	private ContentValues getValuesOfDetail(BeanOrder orderBean) {
		return getCourInfo(orderBean);
	}

	private void insertDetail(BeanOrder orderBean) {
		ContentValues values = getValuesOfDetail(orderBean);
		insert(orderBean, values);
	}

	private void insert(BeanOrder orderBean, ContentValues values) {
		// id and type are added here, so both insert paths create a row that the (id, type)
		// queries can find.
		values.put("id", orderBean.getId());
		values.put("type", _shop.getOrderType());
		dbm.insert("order_info", null, values);
	}

	public boolean hasCourFeeInfo(BeanOrder orderBean) {
		// True only when a row for this order and type has a positive cour_id.
		return isExist("select print from order_info where id = ? and type = ? and cour_id > 0", getOrderArgs(orderBean));
	}
	
	public boolean hasCourWorkerInfo(BeanOrder orderBean) {
		// True when the row's cour_worker_name is not null.
		return isExist("select print from order_info where id = ? and type = ? and cour_worker_name is not null", getOrderArgs(orderBean));
	}
	
	// 插入配送费信息
	public void insertCourInfo(BeanOrder orderBean) {
		dbm.update("order_info", getCourInfo(orderBean), "id=? and type = ?", getOrderArgs(orderBean));
	}

	private ContentValues getCourInfo(BeanOrder orderBean) {
		return new ContentValues();
	}

	public void insertOrUpdate(BeanDOCourOrder courOrder, long sbid) {
		return;
	}

}
