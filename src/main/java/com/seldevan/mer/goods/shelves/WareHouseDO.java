/*
 * Models a warehouse and the grid of its shelves, built from server JSON or from a warehouse row
 * plus a cursor over its shelves. Each shelf is placed into a 2D array by row and column, and the
 * array is then flattened row by row into listShelves. Empty cells stay as null entries, and
 * rowNum and columnNum keep the largest row and column seen. The JSON path skips the grid when
 * fewer than two shelves arrive.
 */
package com.seldevan.mer.goods.shelves;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WareHouseDO {
	private long id;
	private long idloc=0;
	private String name;
	private String addr;
	private Double lat;
	private Double lng;
	private int rowNum;
	private int columnNum;
	private List<ShelvesDO> listShelves;
	private int index;

	WareHouseDO(JSONObject jo, int index) {
		id=BbgJSONUtil.getLong(jo, "id", 0);
		name=BbgJSONUtil.getString(jo, "name");
		addr=BbgJSONUtil.getString(jo, "addr");
		lat=BbgJSONUtil.getDouble(jo, "lat");
		lng=BbgJSONUtil.getDouble(jo, "lng");
		this.index=index;
		final JSONArray jaShelves=BbgJSONUtil.getJSONArray(jo, "shelves");
		final int len=jaShelves.length();
		// With one shelf there is no grid: listShelves holds that shelf and noShelves reports
		// true.
		if(len>=2) {
			int maxRow=0;
			int maxColumn=0;
			// The grid is sized from the largest row and column found, so gaps between shelves fit.
			final ShelvesDO[] shelves=new ShelvesDO[len];
			for(int i=0;i<len;i++) {
				final ShelvesDO shelvesDO=new ShelvesDO(BbgJSONUtil.getJSONObjectAt(jaShelves, i), this);
				shelves[i]=shelvesDO;
				if(shelvesDO.getColumn()>maxColumn) maxColumn=shelvesDO.getColumn();
				if(shelvesDO.getRow()>maxRow) maxRow=shelvesDO.getRow();
			}
			final ShelvesDO[][] arrShelves=new ShelvesDO[maxRow + 1][maxColumn + 1];
			// A later shelf with the same row and column replaces an earlier one.
			for(final ShelvesDO shelvesDO : shelves) arrShelves[shelvesDO.getRow()][shelvesDO.getColumn()]=shelvesDO;
			saveToList(arrShelves, maxRow, maxColumn);
		}
		else {
			listShelves=new ArrayList<ShelvesDO>();
			listShelves.add(new ShelvesDO(BbgJSONUtil.getJSONObjectAt(jaShelves, 0), this));
		}
	}

	WareHouseDO(Cursor cur, Cursor curShelves, int index) {
		idloc=cur.getLong(0);
		id=cur.getLong(1);
		name=cur.getString(2);
		addr=cur.getString(3);
		// lng and lat stay null when the stored column is null.
		if(!cur.isNull(4)) lng=cur.getDouble(4);
		if(!cur.isNull(5)) lat=cur.getDouble(5);
		this.index=index;

		int maxRow=0;
		int maxColumn=0;
		// Sized as in the JSON path, from the largest row and column found.
		final ShelvesDO[] shelves=new ShelvesDO[curShelves.getCount()];
		while(curShelves.moveToNext()) {
			final ShelvesDO shelvesDO=new ShelvesDO(curShelves, this);
			shelves[curShelves.getPosition()]=shelvesDO;
			if(shelvesDO.getColumn()>maxColumn) maxColumn=shelvesDO.getColumn();
			if(shelvesDO.getRow()>maxRow) maxRow=shelvesDO.getRow();
		}
		// The shelves cursor is closed here, after all its rows are read.
		curShelves.close();
		final ShelvesDO[][] arrShelves=new ShelvesDO[maxRow + 1][maxColumn + 1];
		for(final ShelvesDO shelvesDO : shelves) arrShelves[shelvesDO.getRow()][shelvesDO.getColumn()]=shelvesDO;
		saveToList(arrShelves, maxRow, maxColumn);
	}




	private void saveToList(ShelvesDO[][] arrShelves, int maxRow, int maxColumn) {
		rowNum=maxRow;
		columnNum=maxColumn;
		listShelves=new ArrayList<ShelvesDO>(maxRow * maxColumn);
		// A maxRow of 0 means only the cell at row 0, column 0 is taken.
		if(maxRow==0) {
			listShelves.add(arrShelves[0][0]);
		}
		else {
			// Copies rows and columns from 1 upward, row by row. For example, shelves at
			// row1/col1, row1/col2 and row2/col1 give maxRow 2 and maxColumn 2, and the list
			// becomes those three followed by null for row2/col2.
			for(int i=1;i<=maxRow;i++) {
				for(int j=1;j<=maxColumn;j++) {
					listShelves.add(arrShelves[i][j]);
				}
			}
		}
	}

	void set(String name,String addr,Double lat,Double lng){
		this.name=name;
		this.addr=addr;
		this.lat=lat;
		this.lng=lng;
	}

	final long getId() {
		return id;
	}

	final long getIdloc() {
		return idloc;
	}

	final void setIdloc(long idloc) {
		this.idloc=idloc;
	}

	final String getName() {
		return name;
	}

	final String getAddr() {
		return addr;
	}

	final Double getLat() {
		return lat;
	}

	final Double getLng() {
		return lng;
	}

	public final int getRowNum() {
		return rowNum;
	}
	public final int getColumnNum() {
		return columnNum;
	}
	public final int getIndex() {
		return index;
	}

	public final List<ShelvesDO> getListShelves() {
		return listShelves;
	}
	
	public boolean noShelves() {
		// True in the single-shelf case, where WgShelves hides the location field.
		return listShelves.size()<2;
	}

	public ShelvesDO getShelves(int column, int row) {
		final List<ShelvesDO> list=listShelves;
		final int len=list.size();
		// A linear scan that skips null entries and returns null when no shelf matches.
		for(int i=0;i<len;i++) {
			final ShelvesDO shelvesDO=list.get(i);
			if(shelvesDO!=null && shelvesDO.getColumn()==column && shelvesDO.getRow()==row) return shelvesDO;
		}
		return null;
	}

	@Override
	public String toString() {
		// ArrayAdapter shows this text, so the name is the spinner label.
		return name;
	}
}
