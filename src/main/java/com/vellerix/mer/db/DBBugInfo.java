/*
 * Records error entries for the current user and shop in the bug_info table, reads them all back
 * as maps for upload, and empties the table. insertInfo stamps each row with AppContext.uid, the
 * ShopBean id and the clock. getUploadInfo renames some columns for the upload payload, and clear
 * deletes every row.
 */
package com.vellerix.mer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBBugInfo extends DBBase {

	protected DBBugInfo(Context context) {
		super(context);
	}
	
	public void insertInfo(int tag,String cont){
		ContentValues values=new ContentValues();
		values.put("uid", AppContext.uid);
		values.put("sid", ShopBean.getIns().getIdloc());
		values.put("tag", tag);
		values.put("cont", cont);
		// Stored as epoch milliseconds and read back with getLong.
		values.put("time",System.currentTimeMillis());
		dbm.insert("bug_info", null, values);
	}
	
	public List<Map<String,Object>> getUploadInfo(){
        Cursor mCursor=dbm.rawQuery("select uid,sid,tag,cont,time from bug_info", null);
        List<Map<String,Object>> rsList=new ArrayList<Map<String,Object>>(mCursor.getCount());
        while (mCursor.moveToNext()) {
        	Map<String,Object> map=new HashMap<String,Object>();
        	map.put("uid", mCursor.getInt(0));
        	// The shop id column sid comes out under the key "oid", and cont under "info", so
        	// readers must use these keys and not the column names.
        	map.put("oid", mCursor.getInt(1));
        	map.put("tag", mCursor.getInt(2));
        	map.put("info", mCursor.getString(3));
        	map.put("time", mCursor.getLong(4));
        	rsList.add(map);
		}
        mCursor.close();
        return rsList;
	}
	
	public void clear(){
		dbm.delete("bug_info", null, null);
	}
}
