/*
 * Caches the current shop's desks in the local table "desk" and tags every row with the shop's
 * local id in column fk, so reads and the bulk replace touch only that shop. batchInsert swaps the
 * whole set, while insert adds one desk. Each insert writes the new row id back into the desk as
 * its idloc.
 */
package com.seldevan.mer.buy.desk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

public final class DBDesk extends DBBase {
	private final String table;
	private static DBDesk ins;

	protected DBDesk(Context context) {
		super(context);

		this.table = "desk";
	}

	void batchInsert(List<BeanDesk> desks) {
		long sidloc = ShopBean.getIns().getIdloc();
		String[] args = new String[] { Long.toString(sidloc) };
		dbm.delete(table, "fk = ?", args);// 先删除原有数据

		ContentValues values = new ContentValues();// 只需要创建一次Values对象，减少内存的创建
		values.put("fk", sidloc);
		for (int i = 0, len = desks.size(); i < len; ++i)
			insert(desks.get(i), values);
	}

	void insert(BeanDesk desk) {
		ContentValues values = new ContentValues();

		values.put("fk", ShopBean.getIns().getIdloc());

		insert(desk, values);
	}

	/**
	 * values may already hold fk and an earlier desk's id and name; id and name are overwritten on
	 * each call.
	 */
	private void insert(BeanDesk desk, ContentValues values) {

		values.put("id", desk.getId());
		values.put("name", desk.getName());

		desk.setIdloc(dbm.insert(table, null, values));
	}

	List<BeanDesk> getDesks() {
		Cursor mCur = dbm.rawQuery("select idloc,id,name from desk where fk = ?;",
				new String[] { Long.toString(ShopBean.getIns().getIdloc()) });

		List<BeanDesk> desks = new ArrayList<BeanDesk>(mCur.getCount());
		while (mCur.moveToNext())
			desks.add(new BeanDesk(mCur.getLong(0), mCur.getLong(1), mCur.getString(2)));
		mCur.close();

		return desks;
	}

	/**
	 * The context is used only on the first call, which creates the single instance.
	 */
	public static DBDesk getIns(Context context) {
		if (ins == null)
			ins = new DBDesk(context);
		return ins;
	}
}
