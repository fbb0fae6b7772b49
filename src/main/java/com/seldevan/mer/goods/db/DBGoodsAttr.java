/*
 * Stores the shop's two attribute groups. Each group is a parent table (a0 or a1) of attributes
 * per shop sid and a child table (av0 or av1) of option rows, linked by aid to the attribute's
 * idloc. Public methods pick the table pair either directly or from a tag: 2 selects a0/av0, 4
 * selects a1/av1, and any other tag writes nothing. Inserts write the new row ids back onto the
 * beans, so later updates can key on idloc.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.BeanAttr;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

final class DBGoodsAttr extends DBBase {

	protected DBGoodsAttr(Context context) {
		super(context);
	}

	/**
	 * 删除所有属性和选项
	 * 
	 * @param argsSid
	 */
	void delAll(String[] argsSid) {
		del("a0", "av0", argsSid);
		del("a1", "av1", argsSid);
	}

	/**
	 * Options are deleted first, because their attribute ids are read from tableA; deleting the
	 * attributes first would leave no way to find those options.
	 */
	private void del(String tableA, String tableAv, String[] argsSid) {
		Cursor cur = dbm
				.rawQuery("select idloc from " + tableA + " where sid = ?;",
						argsSid);
		while (cur.moveToNext()) {
			dbm.delete(tableAv, "aid = ?", new String[] { cur.getString(0) });
		}
		cur.close();
		dbm.delete(tableA, "sid = ?", argsSid);
	}

	/**
	 * 初始化店铺的属性和选项
	 * 
	 * @param shop
	 * @param argsSid
	 */
	void getAll(ShopBean shop, String[] argsSid) {
		shop.setListA0(getAll("a0", "av0", argsSid));
		shop.setListA1(getAll("a1", "av1", argsSid));
	}

	/**
	 * Loads each attribute, then fetches its options with a second query keyed by the attribute's
	 * idloc. The args array is reused for every row.
	 */
	private ArrayList<BeanAttr> getAll(String tableA, String tableAv,
			String[] argsSid) {
		Cursor cur = dbm.rawQuery("select idloc,id,name,cook_together from "
				+ tableA + " where sid = ?;", argsSid);
		String[] args = new String[1];
		ArrayList<BeanAttr> as = new ArrayList<BeanAttr>(cur.getCount());
		while (cur.moveToNext()) {
			BeanAttr attr = new BeanAttr(cur);
			as.add(attr);
			args[0] = Long.toString(attr.getIdloc());
			attr.setValueList(getAll(tableAv, args));
		}
		cur.close();
		return as;
	}

	private List<BeanAttr.Value> getAll(String tableAv, String[] argsAid) {
		Cursor cur = dbm.rawQuery("select idloc,id,name from " + tableAv
				+ " where aid = ?;", argsAid);
		List<BeanAttr.Value> avs = new ArrayList<BeanAttr.Value>(cur.getCount());
		while (cur.moveToNext()) {
			avs.add(new BeanAttr.Value(cur));
		}
		cur.close();
		return avs;
	}

	/**
	 * valuesA holds sid for both groups. addAttr adds id, name and cook_together to it, and each
	 * insert overwrites those keys, so nothing carries from one attribute to the next.
	 */
	void addAll(ShopBean shop) {
		ContentValues valuesA = new ContentValues();
		valuesA.put("sid", shop.getIdloc());
		add("a0", "av0", shop.getListA0(), valuesA);
		add("a1", "av1", shop.getListA1(), valuesA);
	}

	private void add(String tableA, String tableAv, List<BeanAttr> as,
			ContentValues valuesA) {
		int len = as.size();
		for (int i = 0; i < len; i++) {
			addAttr(tableA, tableAv, as.get(i), valuesA);
		}
	}

	/**
	 * 添加一个新属性
	 * 
	 * @param attr
	 * @param sid
	 * @param tag
	 */
	void addAttr(BeanAttr attr, Long sid, int tag) {
		ContentValues valuesA = new ContentValues();
		valuesA.put("sid", sid);

		switch (tag) {
		case 2:
			addAttr("a0", "av0", attr, valuesA);
			break;
		case 4:
			addAttr("a1", "av1", attr, valuesA);
			break;
		}
	}

	/**
	 * The attribute is inserted first to obtain aid, which every option row needs. valueAv is
	 * reused across options: each pass overwrites id and name while aid stays fixed.
	 */
	private void addAttr(String tableA, String tableAv, BeanAttr attr,
			ContentValues values) {
		SQLiteDatabase dbm = this.dbm;
		values.put("id", attr.getId());
		values.put("name", attr.getName());
		values.put("cook_together", attr.isCookTogether());
		long aid = dbm.insert(tableA, null, values);
		attr.setIdloc(aid);

		List<BeanAttr.Value> avs = attr.getValueList();
		ContentValues valueAv = new ContentValues();
		valueAv.put("aid", aid);
		int len = avs.size();
		for (int i = 0; i < len; i++) {
			BeanAttr.Value value = avs.get(i);
			valueAv.put("id", value.getId());
			valueAv.put("name", value.getName());
			long avidloc = dbm.insert(tableAv, null, valueAv);
			value.setIdloc(avidloc);
		}
	}

	/**
	 * Only name and cook_together are updated; id and the options are left as they are.
	 */
	void setAttr(BeanAttr attr, int tag) {
		String table;
		switch (tag) {
		case 2:
			table = "a0";
			break;
		case 4:
			table = "a1";
			break;
		default:
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", attr.getName());
		values.put("cook_together", attr.isCookTogether());
		dbm.update(table, values, "idloc=?", new String[] { Long.toString(attr.getIdloc()) });
	}

	/**
	 * aid must be the idloc of an attribute in the table chosen by the same tag.
	 */
	void addAv(BeanAttr.Value av, long aid, int tag) {
		String table;
		switch (tag) {
		case 2:
			table = "av0";
			break;
		case 4:
			table = "av1";
			break;
		default:
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", av.getId());
		values.put("aid", aid);
		values.put("name", av.getName());
		long avidloc = dbm.insert(table, null, values);
		av.setIdloc(avidloc);
	}

	void setAv(BeanAttr.Value av, int tag) {
		String table;
		switch (tag) {
		case 2:
			table = "av0";
			break;
		case 4:
			table = "av1";
			break;
		default:
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", av.getName());
		dbm.update(table, values, "idloc=?", new String[] { Long.toString(av.getIdloc()) });
	}

}
