/*
 * Represents one shelf, addressed by column and row inside its warehouse's grid. It is built from
 * server JSON or from a shelves row, keeps a back reference to its warehouse, and can hold a list
 * of goods sorted by detail.
 */
package com.seldevan.mer.goods.shelves;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ShelvesDO {
	private long id;
	private long idloc=0;
	private int row;
	private int column;
	private int level;
	private int mark;

	private WareHouseDO warehouse;

	private List<ShelvesGoodsDO> goodses;

	ShelvesDO(JSONObject jo, WareHouseDO warehouse) {
		id=BbgJSONUtil.getLong(jo, "id", 0);
		row=BbgJSONUtil.getInt(jo, "row", 0);
		column=BbgJSONUtil.getInt(jo, "column", 0);
		level=BbgJSONUtil.getInt(jo, "level", 0);
		mark=BbgJSONUtil.getInt(jo, "mark", 0);
		this.warehouse = warehouse;
	}


	/**
	 * Column order must match the select in DBShelves.getAll: idloc, id, rw, clm, level, mark.
	 */
	ShelvesDO(Cursor cur, WareHouseDO warehouse) {
		idloc=cur.getLong(0);
		id=cur.getLong(1);
		row=cur.getInt(2);
		column=cur.getInt(3);
		level=cur.getInt(4);
		mark=cur.getInt(5);
		this.warehouse=warehouse;
	}

	public long getId(){
		return id;
	}

	public final long getIdloc() {
		return idloc;
	}

	final void setIdloc(long idloc) {
		this.idloc=idloc;
	}

	final int getRow() {
		return row;
	}

	final int getColumn() {
		return column;
	}

	public final String getName() {
		// Column 1 maps to 'A' through +64, so column 2, row 3 gives "B3". A row of 0 adds
		// nothing, and a column of 0 gives an empty name.
		return column > 0 ? String.valueOf((char) (column+64))+(row>0?Integer.valueOf(row):"") : "";
	}

	final int getLevel() {
		return level;
	}

	final int getMark() {
		return mark;
	}

	final List<ShelvesGoodsDO> getGoodses() {
		return goodses;
	}

	final List<ShelvesGoodsDO> initGoodses(int len) {
		goodses=new ArrayList<ShelvesGoodsDO>(len);
		return goodses;
	}

	/**
	 * initGoodses must run first. An item goes before the first entry it sorts ahead of, so equal
	 * details keep insertion order and null details end up last.
	 */
	void addToList(ShelvesGoodsDO goods){
		final List<ShelvesGoodsDO> goodses=this.goodses;
		final int len=goodses.size();
		for(int i=0;i<len;i++){
			if(goods.isBefore(goodses.get(i))) {
				goodses.add(i, goods);
				return;
			}
		}
		goodses.add(goods);
	}


	public final WareHouseDO getWarehouse() {
		return warehouse;
	}
}
