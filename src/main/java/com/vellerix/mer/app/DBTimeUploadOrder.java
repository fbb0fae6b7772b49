/*
 * Records, per shop and per order type (ot), when an order upload last started and when it last
 * succeeded, in the time_upload_order table. All queries share one where-args array. Slot 0 holds
 * the shop idloc, set at construction and again on every login, and each method writes ot into
 * slot 1 before querying. A pending upload is one where time_suc is earlier than time_start.
 */
package com.vellerix.mer.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.seldevan.common.util.DBBase;
import com.seldevan.common.util.MainDOBase;

public final class DBTimeUploadOrder extends DBBase {
	
	/**
	 * Created lazily by getIns on first use.
	 */
	private static DBTimeUploadOrder ins;
	
	private final String table = "time_upload_order";
	private final String _sqlGetTimes;
	private final ShopBean _shop;
	
	private String _whereClause = "fk = ? and ot = ?";
	/**
	 * Shared by every method; slot 1 is overwritten on each call, so the value left there is
	 * always that of the most recent call.
	 */
	private String[] _whereArgs = { "", "" };
	
	protected DBTimeUploadOrder(Context context) {
		super(context);
		_sqlGetTimes = "select idloc,time_start,time_suc from time_upload_order where " + _whereClause + ";";
		final ShopBean shop = ShopBean.getIns();
		_shop = shop;
		// Refreshes slot 0 after each login, so later queries target the newly logged-in shop.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			
			@Override
			public void login() {
				initWhereArgs(shop);
			}
		});
		
		initWhereArgs(_shop);
	}

	public static DBTimeUploadOrder getIns(Context context) {
		if (ins == null) {
			ins = new DBTimeUploadOrder(context);
		}

		return ins;
	}
	
	private void initWhereArgs(ShopBean shop) {
		_whereArgs[0] = Long.toString(shop.getIdloc());
	}
	
	/**
	 * Returns {previous time_start, previous time_suc + 1, now} and stamps time_start = now. With
	 * no row, the first two values stay 0 and a row is inserted with time_suc 0. For example,
	 * start 900 and success 800 give {900, 801, now}.
	 */
	public final long[] getTimesAndSetTimeStart(byte ot) {
		_whereArgs[1] = Byte.toString(ot);
		
		Cursor mCur = dbm.rawQuery(_sqlGetTimes, _whereArgs);
		long[] rs = new long[3];
		boolean hasData = mCur.moveToNext();
		String[] whereArgsIdloc = { "" };
		
		if (hasData) {
			whereArgsIdloc[0] = mCur.getString(0);
			rs[0] = mCur.getLong(1);
			rs[1] = mCur.getLong(2) + 1;
		}
		mCur.close();
		rs[2] = System.currentTimeMillis();
		
		ContentValues values = new ContentValues();
		values.put("uid", _shop.getUid());
		values.put("time_start", rs[2]);
		
		if (hasData) {
			dbm.update("time_upload_order", values, "idloc=?", whereArgsIdloc);
		} else {
			values.put("fk", _whereArgs[0]);
			values.put("ot", ot);
			values.put("time_suc", 0);
			dbm.insert("time_upload_order", null, values);
		}
		
		showAllData("time_upload_order");
		return rs;
	}
	
	public final void setTimeFinish(byte ot) {
		_whereArgs[1] = Byte.toString(ot);
		
		Log.d("DBTimeUploadOrder", "setTimeFinish-ot = " + ot);
		// Copying time_start into time_suc closes the pending upload, so uploading(ot) turns
		// false. For example, start 1000 and success 500 become 1000 and 1000.
		dbm.execSQL("update time_upload_order set time_suc = time_start where " + _whereClause, _whereArgs);
		
		showAllData(table);
	}
	
	public final boolean uploading(byte ot) {
		_whereArgs[1] = Byte.toString(ot);
		Cursor mCur = dbm.rawQuery("select idloc from time_upload_order where " + _whereClause + " and time_suc < time_start;", _whereArgs);
		boolean inProgress = mCur.moveToNext();
		mCur.close();
		return inProgress;
	}
		
	/**
	 * Sets both times to the same instant, which also leaves no upload pending.
	 */
	public final void setTimeRqServerSuc(byte ot) {
		_whereArgs[1] = Byte.toString(ot);
		ContentValues values = new ContentValues();
		final long now = System.currentTimeMillis();
		values.put("time_start", now);
		values.put("time_suc", now);
		dbm.update(table, values, _whereClause, _whereArgs);
	}
	
	public final String getTimeSuc(byte ot) {
		_whereArgs[1] = Byte.toString(ot);
		Cursor mCur = dbm.rawQuery("select time_suc from time_upload_order where " + _whereClause, _whereArgs);
		// Returns the time as text, and "0" when no row exists.
		String timeSuc = mCur.moveToNext() ? mCur.getString(0) : "0";
		mCur.close();
		return timeSuc;
	}
}
