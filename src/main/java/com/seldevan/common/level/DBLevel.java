/*
 * Stores price levels in the local level table, with one set per shop keyed by sid and ordered by
 * the sn column. insert either refreshes an existing row or opens a gap in the sn sequence and
 * inserts there, and getList reads the rows back in sn order. getIns creates a single shared
 * instance lazily.
 */
package com.seldevan.common.level;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

public final class DBLevel extends DBBase {

	private static DBLevel ins;

	public static DBLevel getIns(Context context) {
		if (ins == null) {
			ins = new DBLevel(context);
		}
		return ins;
	}

	protected DBLevel(Context context) {
		super(context);
	}

	/**
	 * 添加层级！
	 */
	public void insert(LevelDO level, int sn) {
		// Rows are scoped to the current shop's local id, taken from ShopBean.
		long sidloc = ShopBean.getIns().getIdloc();
		Cursor cur = dbm.rawQuery(
				SQL.getLevel, new String[] {
						Long.toString(level.getId()),
						Long.toString(sidloc) });
		int count = cur.getCount();
		if (cur.moveToFirst()) {
			level.setIdloc(cur.getLong(0));
		}
		cur.close();
		// For a new level, every row of this shop with sn at or above the target is shifted up by
		// one before the insert. For example, inserting at sn 1 into rows 0, 1, 2 turns them into
		// 0, 2, 3, and the new row takes 1.
		if (count == 0) {
			dbm.execSQL(SQL.updateLevelSn,
					new String[] { Long.toString(sidloc),
							Integer.toString(sn) });
			ContentValues cvInsert = new ContentValues();
			cvInsert.put("id", level.getId());
			cvInsert.put("sid", sidloc);
			cvInsert.put("name", level.getName());
			cvInsert.put("sn", sn);
			
			level.setIdloc(dbm.insert("level", null, cvInsert));
		} else {
			// An existing row keeps its sn. Only its name is rewritten, using the idloc found by
			// the query.
			update(level);
		}
	}

	void update(LevelDO level) {
		ContentValues cvUpt = new ContentValues();
		cvUpt.put("name", level.getName());
		dbm.update("level", cvUpt, "idloc=?", new String[] {Long.toString(level.getIdloc())});
	}

	/**
	 * argsSid fills the single sid placeholder of getLevels. The cursor columns feed the LevelDO
	 * cursor constructor by position.
	 */
	List<LevelDO> getList(String[] argsSid) {
		Cursor cur = dbm.rawQuery(SQL.getLevels, argsSid);
		List<LevelDO> rsList = new ArrayList<LevelDO>(cur.getCount());
		while (cur.moveToNext()) {
			rsList.add(new LevelDO(cur));
		}
		cur.close();
		return rsList;
	}

	private static final class SQL {

		private static final String // 
		getLevels = "select idloc,id,name from level where sid = ? order by sn asc;",
				getLevel = "select idloc from level where id = ? and sid = ?;",
				updateLevelSn = "update level set sn = sn + 1 where sid = ? and sn >= ?;";

	}

}
