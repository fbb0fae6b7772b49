/*
 * Persists buyer storefronts in the level_dpm table, each row tied to a level through lid, and
 * reads back all storefronts of one level. insert writes the row and stores the new row id into
 * the object's idloc.
 */
package com.seldevan.common.level;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;

import java.util.ArrayList;
import java.util.List;

final class DBLevelDpm extends DBBase {

	protected DBLevelDpm(Context context) {
		super(context);
	}

	void insert(LevelDpmDO dpm, long lid, String sync) {
		ContentValues cv = new ContentValues();
		cv.put("lid", lid);
		cv.put("did", dpm.getDid());
		cv.put("uid", dpm.getUid());
		cv.put("wid", dpm.getWid());
		cv.put("name", dpm.getName());
		cv.put("abbr", dpm.getAbbr());
		cv.put("abs", dpm.getAbs());
		cv.put("no", dpm.getNo());
		cv.put("aid", dpm.getAid());
		cv.put("addr", dpm.getAddr());
		cv.put("liaison", dpm.getLiaison());
		cv.put("tel", dpm.getTel());
		cv.put("lng", dpm.getLng());
		cv.put("lat", dpm.getLat());
		cv.put("time", dpm.getTime());
		cv.put("sync", sync);
		
		// SQLiteDatabase.insert returns -1 on failure, and that value then becomes the object's
		// idloc.
		dpm.setIdloc(dbm.insert("level_dpm", null, cv));
	}

	/**
	 * argsLid fills the single lid placeholder. The column order of getDpms must match the
	 * positional reads in the LevelDpmDO cursor constructor.
	 */
	List<LevelDpmDO> getList(String[] argsLid) {
		Cursor cur = dbm.rawQuery(SQL.getDpms, argsLid);
		List<LevelDpmDO> rsList = new ArrayList<LevelDpmDO>(cur.getCount());
		while (cur.moveToNext()) {
			rsList.add(new LevelDpmDO(cur));
		}
		cur.close();
		return rsList;
	}

	private static final class SQL {

		static final String getDpms = "select idloc,id,did,uid,wid,name,abbr,abs,no,aid,addr,liaison,tel,lng,lat,time from level_dpm where lid = ?;";

	}

}
