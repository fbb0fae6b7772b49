/*
 * Writes and reads the print_log table, scoping rows to the current shop through the sid column.
 * insert stores one entry stamped with the current time. getList returns the newest entries that
 * match a shop and a paper format.
 */
package com.vellerix.mer.device.printer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机log数据操作
 * 
 */
public final class DBPrintLog extends DBBase {
	/**
	 * The shop is fetched when the object is created; its idloc becomes the sid of every inserted
	 * row.
	 */
	private ShopBean mShop = ShopBean.getIns();

	public DBPrintLog(Context context) {
		super(context);
	}

	/**
	 * 加入打印日志
	 */
	public void insert(BeanPrintLog bean) {
		ContentValues values = new ContentValues();
		values.put("sid", mShop.getIdloc());
		values.put("cont", bean.getCont());
		values.put("width", bean.getWidth());
		values.put("height", bean.getHeight());
		values.put("align", bean.getAlign());
		// The row time is taken from the clock at insert, not from the bean.
		values.put("time", System.currentTimeMillis());
		// The flag is stored as 1 or 0, which BeanPrintLog reads back as a non-zero test.
		values.put("status", bean.isStatus() ? 1 : 0);
		dbm.insert("print_log", null, values);
	}

	/**
	 * 查找打印的日志列表
	 * 
	 * @param arguments
	 *            sid, width, height, align
	 */
	public List<BeanPrintLog> getList(String[] arguments) {
		// The arguments must follow the placeholder order sid, width, height, align. Rows come
		// back with the highest idloc first, at most 20 of them.
		Cursor mCursor = dbm.rawQuery(
				"select cont,time,status from print_log where sid = ? and width = ? and height = ? and align = ? order by idloc desc limit 20",
				arguments);
		List<BeanPrintLog> rsList = new ArrayList<BeanPrintLog>(mCursor.getCount());
		while (mCursor.moveToNext()) {
			// Width and height are parsed from the query arguments, so they must be integer
			// strings. With width "58", every entry gets width 58. A non-numeric value throws
			// NumberFormatException, but only when at least one row matched.
			rsList.add(new BeanPrintLog(mCursor, Integer.parseInt(arguments[1]),
					Integer.parseInt(arguments[2]), arguments[3]));
		}
		mCursor.close();
		return rsList;
	}

}
