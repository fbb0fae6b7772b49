/*
 * Persists combination-sale items in table extra, keyed per shop by sid and ordered by an sn
 * column that mirrors each item's index in the in-memory list. Adds, deletes and reorders finish
 * with setSn so stored sn values follow list order, and getAll reads them back sorted by sn.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.BeanGe;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合销售表
 * 
 */
final class DBGoodsExtra extends DBBase {

	protected DBGoodsExtra(Context context) {
		super(context);
	}

	void delAll(String[] argsSid) {
		dbm.delete("extra", "sid=?", argsSid);
	}

	void del(List<BeanGe> geList,BeanGe ge) {
		dbm.delete("extra", "idloc=?", new String[]{Long.toString(ge.getIdloc())});
		// Renumbers from the removed item's old position to the end of the list. The gap only
		// closes if ge is already out of geList; otherwise the same indices are written again.
		setSn(geList, ge.getSn(), geList.size());
	}

	void addAll(List<BeanGe> geList,Long sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		for(int i=0,len=geList.size();i<len;i++){
			addGe(geList.get(i),i,values);
		}
	}

	void add(List<BeanGe> geList, BeanGe ge, long sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		// The new row is stored with sn 0, and list indices 1 to size-1 are then rewritten, so ge
		// is expected to sit at index 0 of geList.
		addGe(ge, 0, values);
		setSn(geList, 1, geList.size());
	}

	private void addGe(BeanGe ge,int sn, ContentValues values) {
		values.put("id", ge.getId());
		values.put("sn", sn);
		values.put("status", ge.getStatus());
		getCommonAddAndSet(ge, values);
        long idloc = dbm.insert("extra", null, values);
        ge.setIdloc(idloc);
	}
	
	private void getCommonAddAndSet(BeanGe ge,ContentValues values){
		values.put("name", ge.getName());
		values.put("unit", ge.getUnit());
		values.put("price", ge.getPrice());
		values.put("price_orig", ge.getPriceOrig());
		values.put("stock", ge.getStock());
		values.put("pic", ge.getPic());
	}
	
	void set(BeanGe ge) {
		ContentValues values = new ContentValues();
		getCommonAddAndSet(ge, values);
		dbm.update("extra", values, "idloc=?", new String[]{Long.toString(ge.getIdloc())});
	}

	void setStatus(long geid, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		dbm.update("extra", values, "idloc=?", new String[]{Long.toString(geid)});
	}

	List<BeanGe> getAll(String[] argsSid) {
		Cursor c = dbm.rawQuery("select idloc,id,name,status,unit,price,price_orig,stock,pic from extra where sid = ? order by sn", argsSid);
        List<BeanGe> geList = new ArrayList<BeanGe>(c.getCount());
        int i=-1;
        while(c.moveToNext()){
        	// ++i gives each bean its 0-based position in sn order, starting at 0 for the first
        	// row.
        	geList.add(new BeanGe(c,++i));
        }
        c.close();
        return geList;
	}

	/**
	 * begin,end均为0-
	 * @param geList
	 * @param begin
	 * @param end
	 */
	void setSn(List<BeanGe> geList, int begin, int end) {
		// end is exclusive: begin 2, end 6 rewrites indices 2..5, setting both the bean's sn and
		// the row's sn to that index.
		String[] args = new String[1];
		ContentValues values = new ContentValues();
		SQLiteDatabase dbm = this.dbm;
		
		for(int i = begin;i<end;i++){
			BeanGe ge = geList.get(i);
			args[0] = Long.toString(ge.getIdloc());
			values.put("sn", i);
			ge.setSn(i);
			dbm.update("extra", values, "idloc=?", args);
		}
	}

}
