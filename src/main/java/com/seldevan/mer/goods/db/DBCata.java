/*
 * Persists the goods category tree in the cata table, where each row points to its parent through
 * father (null at top level) and orders its siblings by sn. addAll walks a tree depth-first,
 * inserting each category and handing leaf categories to DBGoods for their goods; getAll rebuilds
 * the tree from one flat query. Insert, delete and reorder shift sibling sn values to keep them
 * matching list order. Deletes and status changes reach subcategories and goods through the
 * DBGoods passed in.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.common.util.DBBase;
import com.seldevan.common.util.MapLongToObj;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.ICata;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.app.BaseBeanMer;

import java.util.ArrayList;
import java.util.List;

final class DBCata extends DBBase {

	protected DBCata(Context context) {
		super(context);
	}

	void delAll(String[] args) {
		dbm.delete("cata", "sid=?", args);
	}

	// 添加递归，正流程
	void addAll(List<BeanCata> catas, Long sid, Long father, DBGoods dbGoods, BaseBeanMer shop) {
		int len = catas.size();
		for (int i = 0; i < len; i++) {
			BeanCata cata = catas.get(i);
			add(cata, sid, father, i);
			if (cata.isLast()) {
				dbGoods.addAll(cata, sid, shop);
			} else {
				addAll(cata.getCatas(), sid, cata.getIdloc(), dbGoods, shop);
			}
		}
	}

	/**
	 * The row id returned by insert becomes the category's idloc, which later updates and deletes
	 * key on.
	 */
	private void add(BeanCata cata, Long sid, Long father, int sn) {
		ContentValues values = new ContentValues();
		values.put("id", cata.getId());
		values.put("sid", sid);
		values.put("father", father);
		values.put("name", cata.getName());
		values.put("sn", sn);
		values.put("status", cata.getStatus());
		long idloc = dbm.insert("cata", null, values);
		cata.setIdloc(idloc);
	}

	/**
	 * 同级分类的sn加1，新分类插入到首位
	 */
	void add(BeanCata cata, Long sid) {
		// Worked case: siblings at sn 0,1,2 become 1,2,3, and the new category is inserted with sn
		// 0.
		ICata father = cata.getFather();
		StringBuilder sbSql = new StringBuilder("update cata set sn = sn +1 where ");
		Long fatherId;
		if (cata.isFirst()) {
			sbSql.append("father is null and sid=");
			fatherId = null;
		} else {
			sbSql.append("father=");
			fatherId = father.getIdloc();
		}
		dbm.execSQL(sbSql.append(cata.getFather().getIdloc()).toString());
		add(cata, sid, fatherId, 0);
	}

	void set(BeanCata cata) {
		ContentValues values = new ContentValues();
		values.put("name", cata.getName());
		dbm.update("cata", values, "idloc = ?", new String[] { Long.toString(cata.getIdloc()) });
	}

	/**
	 * The last entry of getPosi is taken as the removed category's sn among its siblings. Siblings
	 * after it move up one, e.g. deleting sn 1 from 0,1,2,3 turns 2,3 into 1,2. Subcategories and
	 * goods are not touched here.
	 */
	void del(BeanCata cata) {
		dbm.delete("cata", "idloc = ?", new String[] { Long.toString(cata.getIdloc()) });
		int[] posi = cata.getPosi();
		StringBuilder sbSql = new StringBuilder("update cata set sn = sn -1 where sn > ").append(posi[posi.length - 1]);
		if (cata.isFirst()) {
			sbSql.append(" and father is null and sid=");
		} else {
			sbSql.append(" and father=");
		}
		dbm.execSQL(sbSql.append(cata.getFather().getIdloc()).toString());
	}

	/**
	 * Moves all direct children of one parent to another in a single update; their sn values stay
	 * as they were.
	 */
	void setFather(Long fatherPre, Long fatherNew) {
		ContentValues values = new ContentValues();
		values.put("father", fatherNew);
		dbm.update("cata", values, "father=?", new String[] { fatherPre.toString() });
	}

	/**
	 * Depth-first: every child category is handled before the rows whose father is this id are
	 * deleted. Goods are deleted by cid only for a category with no subcategories. The row for
	 * father itself is not deleted here.
	 */
	void delByFather(Long father, DBGoods dbGoods) {
		String[] argsFather = { father.toString() };
		Cursor cur = dbm.rawQuery("select idloc from cata where father = ?", argsFather);
		if (cur.getCount() != 0) {
			while (cur.moveToNext()) {
				delByFather(cur.getLong(0), dbGoods);
			}
		} else {
			dbGoods.delByCid(father);
		}
		cur.close();
		dbm.delete("cata", "father = ?", argsFather);
	}

	/**
	 * Writes each category's list index as its sn, so the stored order equals the list order.
	 * Reusing args and values is fine because both are fully overwritten on each pass.
	 */
	void setSn(List<BeanCata> catas) {
		SQLiteDatabase dbm = this.dbm;
		String[] args = new String[1];
		ContentValues values = new ContentValues();
		int len = catas.size();
		for (int i = 0; i < len; i++) {
			args[0] = Long.toString(catas.get(i).getIdloc());
			values.put("sn", i);
			dbm.update("cata", values, "idloc=?", args);
		}
	}

	/**
	 * A category whose getCatas is null is a leaf, and its normal and offline goods lists go to
	 * DBGoods. Otherwise the call recurses into every child, and each child writes its own status.
	 */
	void setStatus(BeanCata cata, DBGoods dbGoods) {
		ContentValues values = new ContentValues();
		values.put("status", cata.getStatus());
		dbm.update("cata", values, "idloc=?", new String[] { Long.toString(cata.getIdloc()) });
		if (cata.getCatas() == null) {
			dbGoods.batchSetStatus(cata.getListNormal());
			dbGoods.batchSetStatus(cata.getListOffline());
		} else {
			List<BeanCata> catas = cata.getCatas();
			int len = catas.size();
			for (int i = 0; i < len; i++) {
				setStatus(catas.get(i), dbGoods);
			}
		}
	}

	/**
	 * 按father组装分类树，父分类尚未读到时，子分类暂存于mapCatasChild中
	 * 
	 * @param argsSid
	 * @return
	 */
	List<BeanCata> getAll(String[] argsSid) {
		LogicGoods logicGoods = LogicGoods.getIns();
		List<BeanCata> catas = new ArrayList<BeanCata>();
		MapLongToObj<BeanCata> mapCataFather = new MapLongToObj<BeanCata>();
		MapLongToObj<List<BeanCata>> mapCatasChild = new MapLongToObj<List<BeanCata>>();

		Cursor cur = dbm
				.rawQuery("select idloc,id,name,status,sn,father from cata where sid = ?;", argsSid);
		// The query has no order clause, so a child may be read before its parent.
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			// Children already buffered under this id are handed to the constructor and removed
			// from the pending map.
			BeanCata cata = new BeanCata(cur, mapCatasChild.remove(id));
			mapCataFather.put(id, cata);
			// A null column 5 means top level: such a category gets the LogicGoods singleton as
			// its parent and goes into the returned list.
			if (cur.isNull(5)) {
				cata.setFather(logicGoods);
				addToCatas(catas, cata);
			} else {
				long fatherId = cur.getLong(5);
				BeanCata father = mapCataFather.get(fatherId);
				List<BeanCata> catasChild;
				if (father != null) {
					cata.setFather(father);
					catasChild = father.initCatas();
				} else {
					// The parent has not been read yet, so the child waits in a list kept per
					// father id; setFather is not called for it here.
					catasChild = mapCatasChild.get(fatherId);
					if (catasChild == null) {
						catasChild = new ArrayList<BeanCata>();
						mapCatasChild.put(fatherId, catasChild);
					}
				}
				addToCatas(catasChild, cata);
			}
		}
		cur.close();
		return catas;
	}

	/**
	 * Insertion by getPosi()[0]: the category goes before the first entry with a larger value,
	 * e.g. inserting 2 into 0,1,3 gives 0,1,2,3. Equal values keep the order in which they were
	 * read.
	 */
	private void addToCatas(List<BeanCata> catas, BeanCata cata) {
		int sn = cata.getPosi()[0];
		int len = catas.size();
		for (int i = 0; i < len; i++) {
			if (catas.get(i).getPosi()[0] > sn) {
				catas.add(i, cata);
				return;
			}
		}
		catas.add(cata);
	}

}
