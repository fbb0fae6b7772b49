package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.BeanDisTime;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠时限表
 * 
 */
final class DBGoodsDisTime extends DBBase{

	protected DBGoodsDisTime(Context context) {
		super(context);
	}
	
	void delAll(String[] argsSid){
		dbm.delete("goods_dis_time", "sid=?", argsSid);
	}

	void del(String[] argsId) {
		dbm.delete("goods_dis_time", "idloc=?", argsId);
	}

	/**
	 * One ContentValues holds sid for the whole batch. The private add overwrites id and time on
	 * each pass, so no key from a previous item carries into the next insert.
	 */
	void addAll(List<BeanDisTime> times, Long sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		for(int i=0,len=times.size();i<len;i++){
			add(times.get(i), values);
		}
	}

	void add(BeanDisTime disTime, long sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		add(disTime, values);
	}

	private void add(BeanDisTime disTime, ContentValues values) {
		values.put("id", disTime.getId());
		values.put("time", disTime.getTime());
		long dtidloc = dbm.insert("goods_dis_time", null, values);
		disTime.setIdloc(dtidloc);
	}
	
	void set(BeanDisTime disTime) {
        ContentValues values = new ContentValues();
        values.put("time", disTime.getTime());
        dbm.update("goods_dis_time", values, "idloc=?", new String[]{Long.toString(disTime.getIdloc())});
	}
	
	List<BeanDisTime> getAll(String[] argsSid) {
        Cursor cur =dbm.rawQuery("select idloc,id,time from goods_dis_time where sid = ?", argsSid);
        List<BeanDisTime> rs = new ArrayList<BeanDisTime>(cur.getCount());
        while(cur.moveToNext()){
        	rs.add(new BeanDisTime(cur));
        }
        cur.close();
        return rs;
	}
	
}
