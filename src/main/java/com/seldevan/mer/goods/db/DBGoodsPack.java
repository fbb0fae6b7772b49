/*
 * Stores add-on and set-meal packs in table pack, each row scoped to a shop by sid. Inserts record
 * the generated idloc on the bean, which set and del then use as the row key, and set rewrites
 * only name and price. getAll rebuilds beans from idloc, id, name and price with no ordering
 * clause.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.BeanPack;

import java.util.ArrayList;
import java.util.List;

final class DBGoodsPack extends DBBase{

	protected DBGoodsPack(Context context) {
		super(context);
	}
	
	void delAll(String[] argsSid){
		dbm.delete("pack", "sid=?", argsSid);
	}

	void del(BeanPack pack) {
		dbm.delete("pack", "idloc=?", new String[]{Long.toString(pack.getIdloc())});
	}

	/**
	 * A single ContentValues carries sid for the whole batch, while the private add replaces id,
	 * name and price for each item.
	 */
	void addAll(List<BeanPack> packes, Long sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		for(int i=0,len=packes.size();i<len;i++){
			add(packes.get(i), values);
		}
	}

	void add(BeanPack pack, Long sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		add(pack, values);
	}

	private void add(BeanPack pack,ContentValues values) {
		values.put("id", pack.getId());
		values.put("name", pack.getName());
		values.put("price", pack.getPrice());
		long idloc = dbm.insert("pack", null, values);
		pack.setIdloc(idloc);
	}

	void set(BeanPack pack) {
        ContentValues values = new ContentValues();
        values.put("name", pack.getName());
        values.put("price", pack.getPrice());
        dbm.update("pack", values, "idloc=?", new String[]{Long.toString(pack.getIdloc())});
	}
	
	List<BeanPack> getAll(String[] argsSid) {
        Cursor cur =dbm.rawQuery("select idloc,id,name,price from pack where sid = ?", argsSid);
        List<BeanPack> packes = new ArrayList<BeanPack>(cur.getCount());
        while(cur.moveToNext()){
        	packes.add(new BeanPack(cur));
        }
        cur.close();
        return packes;
	}

}
