package com.seldevan.common.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * A table store on the app's one SQLite database, which the app's BbgConfig opens
 * (getDbHelper) under the name getAppNameEn() + ".db".
 */
public abstract class DBBase {

	protected final SQLiteDatabase dbm;

	protected DBBase(Context context) {
		final BbgConfigCommon config = BbgConfigCommon.getIns();
		dbm = config.getDbHelper(context.getApplicationContext(), config.getAppNameEn() + ".db").getWritableDatabase();
	}

	/** Logs every row of the table, for debugging. */
	protected final void showAllData(String table) {
		final Cursor cur = dbm.query(table, null, null, null, null, null, null);
		try {
			final String[] names = cur.getColumnNames();
			while (cur.moveToNext()) {
				final StringBuilder sb = new StringBuilder(table).append(':');
				for (int i = 0; i < names.length; i++) {
					sb.append(' ').append(names[i]).append('=').append(cur.getString(i));
				}
				Log.d(getClass().getSimpleName(), sb.toString());
			}
		} finally {
			cur.close();
		}
	}
}
