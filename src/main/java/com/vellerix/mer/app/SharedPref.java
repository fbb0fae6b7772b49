/*
 * Keeps small app settings in SharedPreferences through a singleton that initSharedPref must
 * create before getIns returns non-null. Each value sits under its own one-letter key with a
 * default. isToday tracks the day last seen under key "d". When the day changes, it resets both
 * daily serial numbers to 1, so getSnShop and getSnOnline restart their counts each new day.
 */
package com.vellerix.mer.app;

import android.content.Context;

import com.seldevan.common.util.SharedPrefBase;

import java.util.Calendar;

public final class SharedPref extends SharedPrefBase {
		
		private static SharedPref util;

		private SharedPref(Context mContext) {
			super(mContext);
		}
		
		static SharedPref initSharedPref(Context mContext) {
			util = new SharedPref(mContext);
			return util;
		}
		
		public static SharedPref getIns() {
			return util;
		}
		
		public int getPrintCont() {
			return spf.getInt("c", 0);
		}
		
		public void savePrintCont(int printCont) {
			editor.putInt("c", printCont);
			editor.apply();
		}
		
		/**
		 * Has a side effect. If the stored day differs from today, it stores today and resets both
		 * serials to 1 before returning false. For example, stored 5 and today 6 writes 6 and
		 * returns false, and a second call the same day returns true.
		 */
		public boolean isToday() {
			boolean isToday;
			 
			int day = spf.getInt("d", 0);
			int today = MyUtils.getDay(Calendar.getInstance());
			 
			if (today != day) {
				isToday = false;
				
				editor.putInt("d", today);
				editor.apply();
				
				saveSnShop(1);
				saveSnOnline(1);
			 } else {
				isToday = true;
			 }

			 return isToday;
		}
		
		public boolean isOrderNotice() {
			return spf.getBoolean("e", true);
		}
		
		public void saveOrderNotice(boolean isOrderNotice) {
			editor.putBoolean("e", isOrderNotice);
			editor.apply();
		}
		
		public int getColumnNumGoods() {
			return spf.getInt("f", 3);
		}
		
		public void saveColumnNumGoods(int columnNum) {
			editor.putInt("f", columnNum);
			editor.apply();
		}
		
		public int getColumnNumStall() {
			return spf.getInt("g", 3);
		}
		
		public void saveColumnNumStall(int columnNum) {
			editor.putInt("g", columnNum);
			editor.apply();
		}
		
		public int getMoneyAlertStall() {
			return spf.getInt("h", 15);
		}
		
		public void saveMoneyAlertStall(int moneyAlert) {
			editor.putInt("h", moneyAlert);
			editor.apply();
		}

		public int getSnShop() {
			// Calling isToday here can reset both serials, and on a day change the result is 1.
			return isToday() ? spf.getInt("i", 1) : 1;
		}
		
		public void saveSnShop(int sn) {
			editor.putInt("i", sn);
			editor.apply();
		}
		
		public int getSnOnline() {
			return isToday() ? spf.getInt("j", 1) : 1;
		}
		
		public void saveSnOnline(int sn) {
			editor.putInt("j", sn);
			editor.apply();
		}
		
		public long getTimeRefreshOrder() {
			return spf.getLong("l", 0L);
		}
		
		public void saveTimeRefreshOrder(long timeRefreshOrder) {
			editor.putLong("l", timeRefreshOrder);
			editor.apply();
		}
		
		public long getTimeResetStock() {
			return spf.getLong("m", 0L);
		}
		
		public void saveTimeResetStock(long timeResetStock) {
			editor.putLong("m", timeResetStock);
			editor.apply();
		}
		
		public int getModeBuy() {
			return spf.getInt("o", 0);
		}
		
		public void saveModeBuy(int modeBuy) {
			editor.putInt("o", modeBuy);
			editor.apply();
		}
		
		public long getTimeRefreshStall() {
			return spf.getLong("p", 0L);
		}
		
		public void saveTimeRefreshStall(long timeRefreshStall) {
			editor.putLong("p", timeRefreshStall);
			// Every setter applies its edit at once with apply(), which saves in the background.
			editor.apply();
		}
	}
