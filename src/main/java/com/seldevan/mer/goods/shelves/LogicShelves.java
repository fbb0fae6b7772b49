/*
 * Keeps one in-memory warehouse list as a singleton, which init must create with a Context before
 * getIns returns anything but null. The list is either loaded lazily from DBShelves or replaced
 * from a server JSON array, and replacing it also rewrites the database. Shelf lookups search the
 * list by server id or by local row id.
 */
package com.seldevan.mer.goods.shelves;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class LogicShelves {
	private List<WareHouseDO> listWareHouse;

	private DBShelves dbShelves;

	public final List<WareHouseDO> getListWareHouse() {
		if(listWareHouse==null) {
			// Loaded once; later calls return the cached list until setListWareHouse replaces it.
			listWareHouse=dbShelves.getAll();
		}
		return listWareHouse;
	}

	public final void setListWareHouse(JSONArray ja){
		int len=ja.length();
		listWareHouse=new ArrayList<>(len);
		for(int i=0; i<len; i++){
			listWareHouse.add(new WareHouseDO(BbgJSONUtil.getJSONObjectAt(ja, i), i));
		}
		// Saving also sets idloc on each warehouse and shelf, which is the value getShelvesLoc
		// matches on.
		dbShelves.addAll(listWareHouse);
	}

	final ShelvesDO getShelves(final long shid) {
		// listWareHouse must already be filled. Null entries are empty grid cells and are skipped,
		// and the first match wins.
		final int len=listWareHouse.size();
		for(int i=0;i<len;i++) {
			final List<ShelvesDO> shelves=listWareHouse.get(i).getListShelves();
			final int lenj=shelves.size();
			for(int j=0;j<lenj;j++) {
				if(shelves.get(j)!=null&&shelves.get(j).getId()==shid) return shelves.get(j);
			}
		}
		return null;
	}

	final ShelvesDO getShelvesLoc(final long shid) {
		final int len=listWareHouse.size();
		for(int i=0;i<len;i++) {
			final List<ShelvesDO> shelves=listWareHouse.get(i).getListShelves();
			final int lenj=shelves.size();
			for(int j=0;j<lenj;j++) {
				if(shelves.get(j)!=null&&shelves.get(j).getIdloc()==shid) return shelves.get(j);
			}
		}
		return null;
	}


	private LogicShelves(Context mContext) {
		dbShelves=new DBShelves(mContext);
	}

	private static LogicShelves ins;
	public static LogicShelves init(Context mContext) {
		if(ins==null) ins=new LogicShelves(mContext);
		return ins;
	}
	public static LogicShelves getIns() {
		return ins;
	}


	public static interface InitCallback {
		void response(List<WareHouseDO> listWareHouse);
	}

}
