/*
 * Persists the current shop's warehouses and shelves in two local tables linked by fk columns.
 * warehouse.fk holds the shop's local id from ShopBean, and shelves.fk holds the warehouse row's
 * generated id. addAll replaces the shop's whole set and writes the generated row ids back into
 * the objects. getAll reads each warehouse back together with its shelves.
 */
package com.seldevan.mer.goods.shelves;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Works through the dbm handle inherited from DBBase, and reads the shop id from ShopBean each
 * time a method is called.
 */
final class DBShelves extends DBBase {
	/*table:
	warehouse
	idloc
	id
	name
	addr
	lat
	lng
	 */

	/*table:
	shelves
	idloc
	id
	rw
	clm
	level
	mark
	 */

	protected DBShelves(Context context) {
		super(context);
	}


	void addAll(List<WareHouseDO> listWareHouse) {
		long sidloc=ShopBean.getIns().getIdloc();
		// The shop's previous rows are removed first, so calling addAll twice leaves one copy, not
		// two.
		delAll(sidloc);

		// Both ContentValues are reused for every row: each key is overwritten on each pass, and
		// fk is reset once per warehouse for its shelves.
		final ContentValues valuesWareHouse = new ContentValues();
		valuesWareHouse.put("fk", sidloc);
		final ContentValues valuesShelves=new ContentValues();

		final int len=listWareHouse.size();
		for(int i=0;i<len;i++) {
			final WareHouseDO houseDO=listWareHouse.get(i);
			valuesWareHouse.put("id", houseDO.getId());
			valuesWareHouse.put("name", houseDO.getName());
			valuesWareHouse.put("addr", houseDO.getAddr());
			valuesWareHouse.put("lng", houseDO.getLng());
			valuesWareHouse.put("lat", houseDO.getLat());
			final long idloc=dbm.insert("warehouse", null, valuesWareHouse);
			// The generated row id becomes the fk of this warehouse's shelves and is written back
			// so lookups by local id can find it.
			houseDO.setIdloc(idloc);
			valuesShelves.put("fk", idloc);

			final List<ShelvesDO> listShelves=houseDO.getListShelves();
			final int lenj=listShelves.size();
			for(int j=0;j<lenj;j++) {
				final ShelvesDO shelvesDO=listShelves.get(j);
				// Null entries are empty grid cells left by WareHouseDO.saveToList and are not
				// stored.
				if(shelvesDO==null) continue;
				valuesShelves.put("id", shelvesDO.getId());
				valuesShelves.put("rw", shelvesDO.getRow());
				valuesShelves.put("clm", shelvesDO.getColumn());
				valuesShelves.put("level", shelvesDO.getLevel());
				valuesShelves.put("mark", shelvesDO.getMark());
				shelvesDO.setIdloc(dbm.insert("shelves", null, valuesShelves));
			}
		}
	}


	private void delAll(long sidloc) {
		final String[] args={Long.toString(sidloc)};
		final Cursor cur=dbm.rawQuery("select idloc from warehouse where fk=?", args);

		// Shelves are deleted per warehouse before the warehouse rows themselves, because those
		// rows are what locate the shelves.
		while(cur.moveToNext()) {
			args[0]=Long.toString(cur.getLong(0));
			dbm.delete("shelves", "fk=?", args);
		}
		cur.close();
		dbm.delete("warehouse", "fk=?", new String[]{Long.toString(sidloc)});
	}


	List<WareHouseDO> getAll() {
		long sidloc=ShopBean.getIns().getIdloc();
		final String[] args={Long.toString(sidloc)};
		final Cursor cur=dbm.rawQuery("select idloc,id,name,addr,lng,lat from warehouse where fk = ?", args);
		final List<WareHouseDO> rsList=new ArrayList<WareHouseDO>(cur.getCount());
		// Starts at -1 so that ++i gives 0, 1, 2 and so on as each warehouse's index in the
		// returned list.
		int i=-1;
		while(cur.moveToNext()) {
			args[0]=cur.getString(0);
			// The shelves cursor is handed to WareHouseDO, which reads it and closes it.
			rsList.add(new WareHouseDO(cur, dbm.rawQuery("select idloc,id,rw,clm,level,mark from shelves where fk = ?", args), ++i));
		}
		cur.close();
		return rsList;
	}
}
