/*
 * Lazily creates one each of DBOrder, DBTerm and DBNetRequest and returns that same object on
 * later calls. The context of the first call for each table is the one kept.
 */
package com.vellerix.mer.db;

import android.content.Context;

/**
 * 获取dbm的工厂
 *
 */
public final class DBFactory {
	private static DBOrder mDBOrder = null;// 订单表
	private static DBTerm mDBTerm = null;// 终端表
	private static DBNetRequest mDBNetRequest = null;
	
	public static DBOrder getDBOrder(Context context){
		if (mDBOrder == null){
			mDBOrder = new DBOrder(context);
		}
		return mDBOrder;
	}
	
	public static DBTerm getDBTerm(Context context){
		if (mDBTerm == null){
			mDBTerm = new DBTerm(context);
		}
		return mDBTerm;
	}
		
	/**
	 * The first call also starts the DBNetRequest retry timer, because its constructor schedules
	 * the first resend.
	 */
	public static DBNetRequest getDBNetRequest(Context context){
		if (mDBNetRequest == null){
			mDBNetRequest = new DBNetRequest(context);
		}
		return mDBNetRequest;
	}

}
