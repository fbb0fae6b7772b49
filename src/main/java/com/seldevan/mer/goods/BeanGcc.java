/*
 * Groups BeanGc entries into two lists by status: entries with status 0 go to listNormal and all
 * others go to listOffline. An instance is filled from a database row, from plain values, or from
 * a JSON object. In the JSON case, the "gcs" array holds the entries, and each one is built with
 * this object as its parent.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final public class BeanGcc {
	private long id;
	private String name;
	private int sn;
	private int status;

	private long idloc;

	private List<BeanGc> listNormal;
	private List<BeanGc> listOffline;

	/**
	 * Columns are 0 idloc, 1 id, 2 name, 3 status; sn comes from the caller.
	 */
	public BeanGcc(Cursor cur, int sn) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		name = cur.getString(2);
		status = cur.getInt(3);
		this.sn = sn;
		listNormal = new ArrayList<BeanGc>();
		listOffline = new ArrayList<BeanGc>();
	}

	BeanGcc(long id, String name, int index) {
		this.id = id;
		this.name = name;
		sn = index;
		listNormal = new ArrayList<BeanGc>();
		listOffline = new ArrayList<BeanGc>();
	}

	public BeanGcc(JSONObject jo, int index) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
		name = BbgJSONUtil.getString(jo, "name");
		status = BbgJSONUtil.getInt(jo, "status", 0);
		sn = index;

		BeanGc g;
		int number, i;
		JSONArray gs = BbgJSONUtil.getJSONArray(jo, "gcs");
		// Both lists must exist before the loop below adds children to them.
		listNormal = new ArrayList<BeanGc>();
		listOffline = new ArrayList<BeanGc>();
		for (i = 0, number = gs.length(); i < number; i++) {
			g = new BeanGc(BbgJSONUtil.getJSONObjectAt(gs, i), this);
			// Placement goes through MyUtils.addToListSnDesc rather than a plain add.
			if (g.getStatus() == 0)
				MyUtils.addToListSnDesc(listNormal, g);
			else
				MyUtils.addToListSnDesc(listOffline, g);
		}
	}

	final public long getIdloc() {
		return idloc;
	}

	final public void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public int getSn() {
		return sn;
	}

	public List<BeanGc> getListNormal() {
		return listNormal;
	}

	public List<BeanGc> getListOffline() {
		return listOffline;
	}

	/**
	 * Returns true when listNormal is empty, even if listOffline still holds entries.
	 */
	public boolean noValidGoods() {
		return listNormal.isEmpty();
	}

	@Override
	public String toString() {
		return name;
	}
}
