/*
 * Persists child categories (child_cata, per shop sid) and their items (child, linked by ccid to
 * the category's idloc). Inserts write the generated idloc back onto each bean, and addAll relies
 * on that to link items to the category it has just added. getAll rebuilds the categories in sn
 * order and splits each category's items into normal and offline lists by status.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.BeanGc;
import com.seldevan.mer.goods.BeanGcc;

import java.util.ArrayList;
import java.util.List;

final class DBGoodsChild extends DBBase {

	protected DBGoodsChild(Context context) {
		super(context);
	}

	/**
	 * 删除店铺下所有子分类及其子项
	 * 
	 * @param gccs
	 * @param args
	 */
	void delAll(List<BeanGcc> gccs, String[] args) {
		// args arrives holding the sid. After the category rows are deleted, it is overwritten
		// with each category's idloc to delete that category's items, so the caller's array no
		// longer holds the sid afterwards. Items are found through the list passed in, not through
		// the table.
		SQLiteDatabase dbm = this.dbm;
		dbm.delete("child_cata", "sid=?", args);
		int len = gccs.size();
		for (int i = 0; i < len; i++) {
			args[0] = Long.toString(gccs.get(i).getIdloc());
			dbm.delete("child", "ccid=?", args);
		}
	}

	/**
	 * Deleting by ccid with the same idloc removes all of the category's items along with it.
	 */
	void delGcc(BeanGcc gcc) {
		String[] args = { Long.toString(gcc.getIdloc()) };
		dbm.delete("child_cata", "idloc=?", args);
		dbm.delete("child", "ccid=?", args);
	}

	void delGc(BeanGc gc) {
		dbm.delete("child", "idloc=?", new String[] { Long.toString(gc.getIdloc()) });
	}

	/**
	 * addCata must run first so gcc has its idloc before that idloc is stored as ccid. values is
	 * shared by both item lists, and each addGc overwrites every item column except ccid.
	 */
	void addAll(List<BeanGcc> gccs, Long sid) {
		ContentValues values = new ContentValues();
		int len = gccs.size();
		for (int i = 0; i < len; i++) {
			BeanGcc gcc = gccs.get(i);
			addCata(gcc, sid);
			values.put("ccid", gcc.getIdloc());
			batchAddGc(gcc.getListNormal(), values);
			batchAddGc(gcc.getListOffline(), values);
		}
	}

	void addCata(BeanGcc gcc, Long sid) {
		ContentValues values = new ContentValues();
		values.put("id", gcc.getId());
		values.put("sid", sid);
		values.put("sn", gcc.getSn());
		values.put("name", gcc.getName());
		values.put("status", gcc.getStatus());
		long gccid = dbm.insert("child_cata", null, values);
		gcc.setIdloc(gccid);
	}

	void setCata(BeanGcc gcc) {
		ContentValues values = new ContentValues();
		values.put("name", gcc.getName());
		dbm.update("child_cata", values, "idloc=?", new String[] { Long.toString(gcc.getIdloc()) });
	}

	private void batchAddGc(List<BeanGc> gcs, ContentValues values) {
		int len = gcs.size();
		for (int i = 0; i < len; i++) {
			BeanGc gc = gcs.get(i);
			addGc(gc, values);
		}
	}

	void addGc(BeanGc gc, long ccid) {
		ContentValues values = new ContentValues();
		values.put("ccid", ccid);
		addGc(gc, values);
	}

	/**
	 * values must already hold ccid.
	 */
	private void addGc(BeanGc gc, ContentValues values) {
		values.put("id", gc.getId());
		getCommonValuesAddAndSet(gc, values);
		long gcidloc = dbm.insert("child", null, values);
		gc.setIdloc(gcidloc);
	}

	private void getCommonValuesAddAndSet(BeanGc gc, ContentValues values) {
		values.put("sn", gc.getSn());
		values.put("name", gc.getName());
		values.put("status", gc.getStatus());
		values.put("stock", gc.getStock());
		values.put("unit", gc.getUnit());
		values.put("pic", gc.getPic());
	}

	/**
	 * ccid is rewritten too, so passing another category's idloc moves the item there.
	 */
	void setGc(BeanGc gc, long ccid) {
		ContentValues values = new ContentValues();
		values.put("ccid", ccid);
		getCommonValuesAddAndSet(gc, values);
		dbm.update("child", values, "idloc=?", new String[] { Long.toString(gc.getIdloc()) });
	}

	void setGcStatus(BeanGc gc) {
		ContentValues values = new ContentValues();
		values.put("status", gc.getStatus());
		dbm.update("child", values, "idloc=?", new String[] { Long.toString(gc.getIdloc()) });
	}

	/**
	 * 更新gcs中from到to（含）位置的sn
	 * 
	 * @param gcs
	 * @param from
	 *            起始
	 * @param to
	 */
	void setGcSn(List<BeanGc> gcs, int from, int to) {
		SQLiteDatabase dbm = this.dbm;
		ContentValues values = new ContentValues();
		String[] args = new String[1];
		for (int i = from; i <= to; i++) {
			BeanGc gc = gcs.get(i);
			values.put("sn", gc.getSn());
			args[0] = Long.toString(gc.getIdloc());
			dbm.update("child", values, "idloc = ?", args);
		}
	}

	/**
	 * gcc下的gc按status分为正常和下架两类，其中按sn降序读取
	 * 
	 * @param argsSid
	 * @return
	 */
	List<BeanGcc> getAll(String[] argsSid) {
		Cursor cur = dbm.rawQuery("select idloc,id,name,status from child_cata where sid = ? order by sn asc;", argsSid);
		List<BeanGcc> gccs = new ArrayList<BeanGcc>(cur.getCount());
		int i = 0;
		while (cur.moveToNext()) {
			// i is the category's position in sn order, starting at 0, not its stored sn value.
			BeanGcc gcc = new BeanGcc(cur, i++);
			gccs.add(gcc);
			getAllGc(gcc);
		}
		cur.close();
		return gccs;
	}

	private void getAllGc(BeanGcc gcc) {
		List<BeanGc> listNormal = gcc.getListNormal();
		List<BeanGc> listOffline = gcc.getListOffline();
		Cursor cur = dbm.rawQuery("select idloc,id,sn,name,status,stock,unit,pic from child where ccid = ? order by sn desc;",
				new String[] { Long.toString(gcc.getIdloc()) });
		while (cur.moveToNext()) {
			// A status below 2 counts as normal, and 2 or above as offline. Rows are read by sn
			// descending, so each list keeps that order.
			BeanGc gc = new BeanGc(cur, gcc);
			(gc.getStatus() < 2 ? listNormal : listOffline).add(gc);
		}
		cur.close();
	}

}
