/*
 * Records printouts per order in the "order_print" table, with inserts and reads scoped to the
 * current shop's local id. A row is identified by order id, type and cont. insert creates it with
 * num 1, and updateNum increments num on matching rows. getAll reads every row of the shop into a
 * nested map: order id, then type, then the set of cont values. The instance is shared and created
 * lazily.
 */
package com.seldevan.mer.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class DBOrderPrint extends DBBase {
    private static DBOrderPrint _ins;
    private ShopBean _shop = ShopBean.getIns();

    protected DBOrderPrint(final Context context) {
        super(context);
    }

    /**
     * The instance is created on the first call with that call's context, and later contexts are
     * ignored; the check is not synchronized.
     */
    static DBOrderPrint getIns(final Context context) {
        if (_ins == null) {
            _ins = new DBOrderPrint(context);
        }
        return _ins;
    }

    void insert(final Long orderId, final Integer type, final int cont) {
        final ContentValues values = new ContentValues();
        values.put("sid", Long.valueOf(_shop.getIdloc()));
        values.put("oid", orderId);
        values.put("type", type);
        values.put("cont", Integer.valueOf(cont));
        values.put("num", Integer.valueOf(1));
        dbm.insert("order_print", null, values);
    }

    /**
     * Rows are matched on oid, type and cont only. The values are written directly into the SQL
     * text.
     */
    void updateNum(final Long orderId, final Integer type, final int cont) {
        final StringBuilder sbSql = new StringBuilder("update ")
                .append("order_print")
                .append(" set ").append("num").append(" = ").append("num").append(" + 1")
                .append(" where ")
                .append("oid").append(" = ").append(orderId)
                .append(" and ")
                .append("type").append(" = ").append(type)
                .append(" and ")
                .append("cont").append(" = ").append(cont)
                .append(";");
        dbm.execSQL(sbSql.toString());
    }

    /**
     * Rows (5,1,2), (5,1,3) and (5,2,1) give {5: {1: {2,3}, 2: {1}}}. Repeated cont values
     * collapse in the set, and num is not read.
     */
    Map<Long, Map<Integer, Set<Integer>>> getAll() {
        final String sql = new StringBuilder("select ")
                .append("oid").append(",")
                .append("type").append(",")
                .append("cont")
                .append(" from ")
                .append("order_print")
                .append(" where ")
                .append("sid").append(" = ").append("?")
                .toString();
        final Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(_shop.getIdloc())});
        // The outer map is presized to the row count, which is an upper bound on the number of
        // distinct orders.
        final Map<Long, Map<Integer, Set<Integer>>> rsMap = new HashMap<>(mCursor.getCount());
        while (mCursor.moveToNext()) {
            final Long orderId = mCursor.getLong(0);
            Map<Integer, Set<Integer>> mapType = rsMap.get(orderId);
            if (mapType == null) {
                mapType = new HashMap<>();
                rsMap.put(orderId, mapType);
            }
            final Integer type = mCursor.getInt(1);
            Set<Integer> setCont = mapType.get(type);
            if (setCont == null) {
                setCont = new HashSet<>();
                mapType.put(type, setCont);
            }
            setCont.add(mCursor.getInt(2));
        }
        mCursor.close();
        return rsMap;
    }
}
