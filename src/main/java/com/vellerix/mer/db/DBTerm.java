/*
 * Stores paired devices in the term table by address and role, and hands them to TermCtrl when
 * loading. initBuyer passes every row with role 1, while initKitchen passes only the first row
 * with Term.ROLE_KITCHEN.
 */
package com.vellerix.mer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.device.Term;
import com.vellerix.mer.device.TermCtrl;

public class DBTerm extends DBBase {
	/**
	 * Each cursor handed to TermCtrl has the columns addr, name and type, in this order.
	 */
	private final String sqlGetTerm = "select addr,name,type from term where role = ?";
	protected DBTerm(Context context) {
		super(context);
	}
	
	// 插入终端
	public long insert(Term term){
		ContentValues values = new ContentValues();
		values.put("name", term.getName());
		values.put("addr", term.getAddr());
		values.put("type", term.getType());
		values.put("role", term.getRole());
		return dbm.insert("term", null, values);
	}
	
	public void deleteDevice(String addr, int role){
		// Removes only the row that matches both address and role, so the same address under
		// another role stays.
		dbm.delete("term", "addr = ? and role = ?", new String[]{addr, Integer.toString(role)});
		return;
	}
	
	public void initBuyer(TermCtrl termCtrl){
		Cursor mCursor = dbm.rawQuery(sqlGetTerm, new String[]{Integer.toString(1)});
		while (mCursor.moveToNext()){
			termCtrl.addTermBuyer(mCursor);
		}	
		mCursor.close();
	}
	
	public void initKitchen(TermCtrl termCtrl){
		Cursor mCursor = dbm.rawQuery(sqlGetTerm, new String[]{Integer.toString(Term.ROLE_KITCHEN)});
		if (mCursor.moveToNext()){
			termCtrl.addTermKitchen(mCursor);
		}	
		mCursor.close();
	}

}
