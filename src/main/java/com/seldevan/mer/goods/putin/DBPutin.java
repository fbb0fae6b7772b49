/*
 * Stores stock-in records in the putin table, tagging each row with a shop key sid, and reads them
 * back by descending id. A single instance is created lazily and kept in a static field. The
 * insert helpers write the new row id back into the record.
 */
package com.seldevan.mer.goods.putin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

final class DBPutin extends DBBase{
	private static final String TABLE_NAME = "putin";
	private static DBPutin ins;
	
	protected DBPutin(Context context) {
		super(context);
	}

	void delAll(String[] args){
		dbm.delete(TABLE_NAME, "sid=?", args);
	}
	
	void del(String[] argsId){
		dbm.delete(TABLE_NAME, "idloc=?", argsId);
	}
	
	/**
	 * One ContentValues serves every row: sid is put once, and the private add overwrites the
	 * other columns on each pass.
	 */
	void addAll(List<BeanPutin> putins, Long sid){
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		for (int i=0,len=putins.size(); i<len; ++i){
			add(putins.get(i), values);
		}
	}
	
	void add(BeanPutin putin, long sid){
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		add(putin, values);
	}
	
	private void add(BeanPutin putin, ContentValues values){
		values.put("id", putin.getId());
		values.put("total", putin.getTotal());
		values.put("time", putin.getTime());
		// wid comes from the current shop, not from the record.
		values.put("wid", ShopBean.getIns().getWid());
		// insert returns the new row id, which is kept so del can later match it by idloc.
		putin.setIdloc(dbm.insert(TABLE_NAME, null, values));
	}
	
	List<BeanPutin> getList(String[] argsSid){
		// This column order is what BeanPutin's cursor constructor expects.
		String sqlQuery = "select idloc,id,wid,total,time from " +TABLE_NAME+" where sid = ? "+"order by id desc";
		Cursor cur = dbm.rawQuery(sqlQuery, argsSid);
		List<BeanPutin> rsList = new ArrayList<BeanPutin>(cur.getCount());
		while (cur.moveToNext()){
			rsList.add(new BeanPutin(cur));
		}
		cur.close();
		return rsList;
	}
	
	/**
	 * The context from the first call is the one kept; later contexts are ignored.
	 */
	static DBPutin getIns(Context context){
		if (null == ins) ins=new DBPutin(context);
		return ins;
	}
}
