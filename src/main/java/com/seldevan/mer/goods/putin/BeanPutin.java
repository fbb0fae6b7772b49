/*
 * Holds one stock-in record: server id, time, wid, goods total, local row id and the goods
 * attached to it. The three constructors build a record from a freshly added id, a database row or
 * a server JSON object, and goodses starts empty in all three.
 */
package com.seldevan.mer.goods.putin;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 进货记录
 */
public final class BeanPutin{
	private long id, time, wid;
	private int total;
	private List<BeanGoodsPutin> goodses = new ArrayList<BeanGoodsPutin>();
	/**
	 * Local row id, read from the cursor or set by DBPutin on insert; stays 0 for records built
	 * from JSON or an id until they are stored.
	 */
	private long idloc;

	/**
	 * Used after a successful add, so time is now and wid is the current shop's.
	 */
	BeanPutin(long id){
		this.id = id;
		time = System.currentTimeMillis();
		wid = ShopBean.getIns().getWid();
	}

	/**
	 * Reads columns by position, so their order must match the select in DBPutin.getList: idloc,
	 * id, wid, total, time.
	 */
	BeanPutin(Cursor cur){
		int index = -1;
		idloc = cur.getLong(++index);
		id = cur.getLong(++index);
		wid = cur.getLong(++index);
		total = cur.getInt(++index);
		time = cur.getLong(++index);
	}

	/**
	 * Missing keys give 0, except time, which falls back to now.
	 */
	BeanPutin(JSONObject jo){
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		time = BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis());
		total = BbgJSONUtil.getInt(jo, "total", 0);
		wid = BbgJSONUtil.getLong(jo, "wid", 0L);
	}
	
	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public long getId() {
		return id;
	}

	public long getTime() {
		return time;
	}
	
	public final int getTotal() {
		return total;
	}
	
	public final long getWid() {
		return wid;
	}
	
	public List<BeanGoodsPutin> getGoodses() {
		return goodses;
	}
}
