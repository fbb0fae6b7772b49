/*
 * Keeps delivery orders in cour_order, grouped by courier worker id. insertOrUpdate checks isExist
 * on order_id, then calls the private insert or update. getPrintOrderList, countAndSum and del
 * read or remove one courier's rows, and getInstance shares a single instance.
 */
package com.vellerix.mer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.bean.BeanDOCourOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * 配送单<br />
 * 
 *
 */
public class DBCourOrder extends DBBase {
	/**
	 * Created by the first getInstance call and kept with that call's context; contexts passed in
	 * later calls are ignored.
	 */
	private static DBCourOrder mDBCourOrder;
	
	protected DBCourOrder(Context context) {
		super(context);
	}
	
	public static DBCourOrder getInstance(Context context){
		if (mDBCourOrder==null) {
			mDBCourOrder=new DBCourOrder(context);
		}
		Log.i("DBCourOrder", "getInstance");
		return mDBCourOrder;
	}
	
	/**
	 * True when at least one row has this order_id; the id is passed as a bound string argument.
	 */
	public boolean isExist(long id){
		String sql="select order_id from cour_order where order_id = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{""+id});
		boolean isExist = mCursor.getCount()>0;
		mCursor.close();
		return isExist;
	}
	
	private void insert(BeanDOCourOrder courOrder){
		ContentValues values=new ContentValues();
		values.put("cour_worker_id",courOrder.getCourWorkerId());
		values.put("order_id", courOrder.getOidloc());
		values.put("amount", courOrder.getAmount());
		values.put("name", courOrder.getName());
		values.put("contact", courOrder.getContact());
		values.put("aid", courOrder.getAid());
		values.put("addr_pre", courOrder.getAddrPre());
		values.put("addr", courOrder.getAddr());
		// time is written only on insert, so update keeps the time first stored.
		values.put("time", courOrder.getTime().getTime());
		dbm.insert("cour_order", null, values);
	}
	
	private void update(BeanDOCourOrder courOrder){
		ContentValues values=new ContentValues();
		values.put("cour_worker_id",courOrder.getCourWorkerId());
		values.put("amount", courOrder.getAmount());
		values.put("name", courOrder.getName());
		values.put("contact", courOrder.getContact());
		values.put("aid", courOrder.getAid());
		values.put("addr_pre", courOrder.getAddrPre());
		values.put("addr", courOrder.getAddr());
		// order_id is the match key, so neither it nor time is among the updated values.
		dbm.update("cour_order", values, "order_id=?", new String[]{Long.toString(courOrder.getOidloc())});
	}
	
	/**
	 * 插入或更新订单 
	 * @param courOrder
	 */
	public void insertOrUpdate(BeanDOCourOrder courOrder){
		long orderId = courOrder.getOidloc();
		if (isExist(orderId))
			update(courOrder);
		else
			insert(courOrder);
	}
	
	public List<BeanDOCourOrder> getPrintOrderList(long courWorkerId){
		List<BeanDOCourOrder> courOrderList=new ArrayList<BeanDOCourOrder>();
		Cursor mCursor = dbm.rawQuery("select order_id,amount,name,contact,addr_pre,addr from cour_order where cour_worker_id = ?", new String[]{""+courWorkerId});
		while (mCursor.moveToNext()){
			// amount is read with getInt.
			BeanDOCourOrder courOrder=new BeanDOCourOrder(mCursor.getLong(0), mCursor.getInt(1), mCursor.getString(2), mCursor.getString(3), mCursor.getString(4), mCursor.getString(5));
			courOrderList.add(courOrder);
		}
		mCursor.close();
		return courOrderList;
	}
	
	public void del(long courWorkerId){
		// Removes every order of that courier; the id is a long, so it is concatenated straight
		// into the SQL.
		dbm.execSQL("delete from cour_order where cour_worker_id = "+courWorkerId);
	}
	
	public float[] countAndSum(long courWorkerId){
		Cursor mCursor=dbm.rawQuery("select count(*),sum(amount) from cour_order where cour_worker_id = ?", new String[]{""+courWorkerId});
		// The aggregate query yields one row, so the result is {count, sum}; for example, amounts
		// 12 and 8 give {2, 20}. The {0,0} branch covers a cursor with no row.
		float[] fs=mCursor.moveToNext()?new float[]{mCursor.getInt(0),mCursor.getFloat(1)}:new float[]{0,0};
		mCursor.close();
		return fs;
	}
	
}
