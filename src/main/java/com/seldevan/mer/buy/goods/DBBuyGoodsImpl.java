/*
 * Stores a shop's goods catalog, received as JSON, in local SQLite tables and reads it back as
 * beans. insertOrUpdate writes in a fixed order: the shop's attribute maps a0s and a1s go to the
 * global attr and attr_value tables plus per-shop link tables, extras go to extra, and then the
 * category tree is walked recursively into cata and goods. Each goods row can also get a type
 * detail row (g0 or g2) and attribute, price and extra link rows, chosen by bits of its tag.
 * getGoodsList refreshes cached attribute and extra maps in fields and lists the current shop's
 * goods, and initComp loads one goods' tag-selected detail rows. All rows are keyed by the shop id
 * taken from ShopBean, and one instance is shared through a static field.
 */
package com.seldevan.mer.buy.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.DBBase;
import com.seldevan.mer.buy.BeanBuyGa;
import com.seldevan.mer.buy.BeanBuyGe;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DBBuyGoodsImpl extends DBBase implements DBBuyGoods {

    /**
     * Returns the instance held in the static field, building it from the given context only on
     * the first call; contexts passed on later calls are ignored.
     */
    static DBBuyGoodsImpl getInstance(Context context) {
        if (db == null) {
            db = new DBBuyGoodsImpl(context);
        }
        return db;
    }

    /**
     * Both detail queries share the prefix "select mark, abbr from " and differ only in table
     * name, so one builder is reused for both.
     */
    protected DBBuyGoodsImpl(Context context) {
        super(context);
        
        StringBuilder sbSql = new StringBuilder("select mark, abbr from ");
        int length;
        
        // sqlGetG0
        length = sbSql.length();
        // length marks where the prefix ends, so the table suffix can be cut off again after this
        // append.
        sqlGetG0 = sbSql.append("g0 where id = ?").toString();
        
        // sqlGetG2
        sbSql.delete(length, sqlGetG0.length());
        // The builder's length now equals sqlGetG0's length, so this delete removes exactly the
        // "g0 where id = ?" suffix and leaves the prefix for the g2 query.
        sqlGetG2 = sbSql.append("g2 where id = ?").toString();
    }

    /**
     * Reports whether at least one row in the table has this id; the id is placed into the SQL as
     * a number and the cursor is closed before returning.
     */
    private boolean exist(String table, long id) {
    	Cursor mCursor = dbm.rawQuery("select id from " + table +
                " where id = " + id, null);
        boolean rs = mCursor.moveToNext();
        mCursor.close();
        return rs;
    }
    
    @Override 
    public void insertOrUpdate(JSONObject jo) {
    	// The shop id serves both as the owner of attribute, extra and goods rows and as the
    	// parent key of the top-level categories, which are marked as first level and start the
    	// serial count at 0.
    	Long sid = mShop.getIdloc();
    	batchInsertOrUpdateAttr(BbgJSONUtil.getJSONObject(jo, "a0s"), sid, "attr0_shop", "attr_value0_shop");
    	batchInsertOrUpdateAttr(BbgJSONUtil.getJSONObject(jo, "a1s"), sid, "attr1_shop", "attr_value1_shop");
    	batchInsertOrUpdateExtra(BbgJSONUtil.getJSONObject(jo, "ges"), sid);
    	batchInsertOrUpdateCata(BbgJSONUtil.getJSONArray(jo, "catas"), sid, sid, true, 0);
    }

    /**
     * The current shop is read in an instance initializer, so it is set before the constructor
     * body runs.
     */
    private final ShopBean mShop; {
        mShop = ShopBean.getIns();
    }
    
    /**
     * @return last sn
     */
    private int batchInsertOrUpdateCata(JSONArray jaCata, Long sid, Long fk, boolean isFirst, int sn) {
    	for (int i = jaCata.length() - 1; i > -1; --i) {
			JSONObject joCata = BbgJSONUtil.getJSONObjectAt(jaCata, i);
			Long cid = BbgJSONUtil.getLong(joCata, "id", 0L);
			JSONArray jaGoods = BbgJSONUtil.getJSONArray(joCata, "goodses");
			boolean isLast = jaGoods != null;
			insertOrUpdateCata(
				cid, BbgJSONUtil.getString(joCata, "name"),
				fk, isFirst, isLast);
			if (isLast) {
				sn = batchInsertOrUpdateGoods(sid, cid, sn, jaGoods);
			} else {
				sn = batchInsertOrUpdateCata(BbgJSONUtil.getJSONArray(joCata, "catas"),
						sid, cid, false, sn);
			}
		}
    	return sn;
    }
    
    /**
     * Rewrites parent, name, level flags and a status of 0 on every sync; the id is added only
     * when inserting, because it is the key used to match an existing row.
     */
    private void insertOrUpdateCata(Long id, String name, Long fk, boolean isFirst, boolean isLast) {
    	ContentValues values = new ContentValues();
        values.put("fk", fk);
        values.put("name", name);
        values.put("is_first", isFirst);
        values.put("is_last", isLast);
        values.put("status", (byte) 0);
    	if (exist("cata", id)) {
    		dbm.update("cata", values, "id=" + id, null);
    	} else {
			values.put("id", id);
			dbm.insert("cata", null, values);
		}
    }
    
    private int batchInsertOrUpdateGoods(Long sid, Long cid, int sn, JSONArray jaGoods) {
    	for (int i = jaGoods.length() - 1; i > -1; --i) {
    		// The post-increment gives each goods the current serial, so the method returns one
    		// past the last one used. Example: sn 3 with two goods writes serials 3 and 4 and
    		// returns 5.
    		insertOrUpdateGoods(sid, cid, sn++, BbgJSONUtil.getJSONObjectAt(jaGoods, i));
		}
    	return sn;
    }
    
    @SuppressWarnings("deprecation")
	private void insertOrUpdateGoods(Long sid, Long cid, int sn, JSONObject jo) {
    	ContentValues values = new ContentValues();
    	values.put("cid", cid);
    	values.put("name", BbgJSONUtil.getString(jo, "name"));
    	values.put("ename", BbgJSONUtil.getString(jo, "ename"));
    	values.put("sn", Integer.valueOf(sn));
    	values.put("price", BbgJSONUtil.getInt(jo, "price", 0));
    	values.put("price_orig", BbgJSONUtil.getInt(jo, "priceOrig", 0));
    	values.put("unit", BbgJSONUtil.getString(jo, "unit"));
    	values.put("status", (byte) 0);
    	int tag = BbgJSONUtil.getInt(jo, "tag", 0);
    	values.put("tag", tag);
    	int type = BbgJSONUtil.getInt(jo, "type", 0);
    	values.put("type", type);
    	values.put("label", BbgJSONUtil.getString(jo, "label"));
    	values.put("pic", BbgJSONUtil.getString(jo, "pic"));
    	values.put("num_min", BbgJSONUtil.getInt(jo, "numMin", 1));
    	values.put("num_max", BbgJSONUtil.getInt(jo, "numMax", 0));
    	values.put("abs", BbgJSONUtil.getString(jo, "abs"));
    	values.put("sales", BbgJSONUtil.getInt(jo, "sales", 0));
    	values.put("price_pack", BbgJSONUtil.getInt(jo, "pricePack", 0));
    	Long gid = BbgJSONUtil.getLong(jo, "id", 0L);
    	// isExist is kept because it decides both the update or insert here and whether old
    	// dependent rows must be deleted below.
    	boolean isExist = exist("goods", gid);
    	if (isExist) {
			dbm.update("goods", values, "id=" + gid, null);
		} else {
			values.put("id", gid);
			values.put("sid", sid);
			dbm.insert("goods", null, values);
		}
    	
    	switch (type) {
		case 1:// G0
			insertOrUpdateG0(isExist, gid, jo);
			break;
		case 4:// G2
			insertOrUpdateG2(isExist, gid, jo);
			break;
		}
    	
    	if (MyUtils.and(tag, 2)) {
			if (isExist) {
    			// For goods that already exist, the old dependent rows are removed before the JSON
    			// lists are inserted, so each list is replaced and not merged; new goods skip the
    			// delete.
    			batchDeleteGa0(gid);
    		}
			batchInsertGa0(gid, BbgJSONUtil.getJSONArray(jo, "a0s"), BbgJSONUtil.getJSONArray(jo, "aps"));
		}
    	
    	if (MyUtils.and(tag, 4)) {
    		if (isExist) {
    			batchDeleteGa1(gid, "ga1", "gav1");
    		}
    		batchInsertGa1(gid, BbgJSONUtil.getJSONArray(jo, "a1s"));
		}
    	
    	if (hasGe(tag)) {
			if (isExist) {
				// ge rows carry only gid, eid and sn, so deleting by gid clears every extra link
				// of this goods.
				dbm.execSQL("delete from ge where gid = " + gid);
			}
    		batchInsertGes(gid, BbgJSONUtil.getJSONArray(jo, "ges"));
		}
    }
    
    private void batchDeleteGa0(Long gid) {
    	// Clears both tables that batchInsertGa0 fills, so a rewrite starts from empty.
    	dbm.execSQL("delete from ga0 where gid = " + gid); 
		dbm.execSQL("delete from gap where gid = " + gid);
    }
    
	/**
	 * One ContentValues object is reused: gid is set once and every other column is overwritten on
	 * each pass. sn records each entry's position in the JSON array, starting at 0.
	 */
	private void batchInsertGa0(Long gid, JSONArray jaGa0, JSONArray jaGap) {
		ContentValues values = new ContentValues();
		values.put("gid", gid);
		for (int i = 0, length = jaGa0.length(); i < length; ++i) {
			try {
				// aid
				values.put("aid", jaGa0.getLong(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// sn
			values.put("sn", i);
			dbm.insert("ga0", null, values);
		}
		
		// gap
		values.clear();
		values.put("gid", gid);
		for (int i = 0, length = jaGap.length(); i < length; ++i) {
			try {
				JSONObject jo = jaGap.getJSONObject(i);
				// price
				values.put("price", BbgJSONUtil.getInt(jo, "price", -1));
				// price_orig
				values.put("price_orig", BbgJSONUtil.getInt(jo, "priceOrig", -1));
				// avids
				String avids = BbgJSONUtil.getJSONArray(jo, "avids").toString();
				// Stores the value ids without their brackets, e.g. the array [3,7] becomes "3,7".
				// price and price_orig default to -1 when missing.
				values.put("avids", avids.substring(1, avids.length() - 1));
				// stock
				values.put("stock", BbgJSONUtil.getInt(jo, "stock", 0x8000));
				dbm.insert("gap", null, values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * gav rows are found only through the ids of their parent ga rows, so the child rows are
	 * deleted first. Deleting the ga rows first would leave no ids to look them up by.
	 */
	private void batchDeleteGa1(Long gid, String tableGa, String tableGav) {
		Cursor mCursor = dbm.rawQuery("select id from " + tableGa + " where gid = " + gid, null);
		while (mCursor.moveToNext()) {
			long gaid = mCursor.getLong(0);
			dbm.execSQL("delete from " + tableGav + " where gaid = " + gaid);
		}
		mCursor.close();
    	dbm.execSQL("delete from " + tableGa + " where gid = " + gid);
	}
    
    /**
     * Each ga1 insert returns the new row id, which becomes the gaid of that entry's value rows.
     * Because of this, the values must be inserted after their parent row. num defaults to 1.
     */
    private void batchInsertGa1(Long gid, JSONArray jaGa1) {
		ContentValues values = new ContentValues();
		values.put("gid", gid);
		for (int i = 0, length = jaGa1.length(); i < length; ++i) {
			JSONObject jo = BbgJSONUtil.getJSONObjectAt(jaGa1, i);
			// aid
			values.put("aid", Long.valueOf(BbgJSONUtil.getLong(jo, "id", 0L)));
			// sn
			values.put("sn", i);
			// tag
			values.put("tag", BbgJSONUtil.getInt(jo, "tag", 0));
			// num
			values.put("num", BbgJSONUtil.getInt(jo, "num", 1));
			long gaid = dbm.insert("ga1", null, values);
			batchInsertGav1(gaid, BbgJSONUtil.getJSONArray(jo, "avs"));
		}
	}
    
    private void batchInsertGav1(Long gaid, JSONArray jaGav) {
		ContentValues values = new ContentValues();
		values.put("gaid", gaid);
		for (int i = 0, length = jaGav.length(); i < length; ++i) {
			JSONObject jo = BbgJSONUtil.getJSONObjectAt(jaGav, i);
			// avid
			values.put("avid", Long.valueOf(BbgJSONUtil.getLong(jo, "id", 0L)));
			// def
			values.put("def", BbgJSONUtil.getBoolean(jo, "checked", false));
			dbm.insert("gav1", null, values);
		}
	}
    
    /**
     * Each entry is a bare extra id; sn is its array position, and an entry that is not a long
     * throws before the insert, so it adds no row.
     */
    private void batchInsertGes(Long gid, JSONArray jaGe) {
		ContentValues values = new ContentValues();
		values.put("gid", gid);
		for (int i = 0, length = jaGe.length(); i < length; ++i) {
			try {
				// eid
				values.put("eid", jaGe.getLong(i));
				// sn
				values.put("sn", i);
				dbm.insert("ge", null, values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * The g0 row is updated only when the goods already existed and a g0 row is present. A new
     * goods short-circuits the lookup and always inserts.
     */
    private void insertOrUpdateG0(boolean isExist, Long gid, JSONObject jo) {
		ContentValues values = new ContentValues();
		// abbr
		values.put("abbr", BbgJSONUtil.getString(jo, "abbr"));
		// mark
		values.put("mark", BbgJSONUtil.getString(jo, "mark"));
		// num_pre
		values.put("num_pre", BbgJSONUtil.getInt(jo, "numPre", 0));
		if (isExist && exist("g0", gid)) {
			dbm.update("g0", values, "id=" + gid, null);
		} else {
			values.put("id", gid);
			dbm.insert("g0", null, values);
		}
	}
    
    /**
     * Same rule as insertOrUpdateG0, applied to the g2 detail table used by type 4 goods.
     */
    private void insertOrUpdateG2(boolean isExist, Long gid, JSONObject jo) {
		ContentValues values = new ContentValues();
		// abbr
		values.put("abbr", BbgJSONUtil.getString(jo, "abbr"));
		// mark
		values.put("mark", BbgJSONUtil.getString(jo, "mark"));
		// num_pre
		values.put("num_pre", BbgJSONUtil.getInt(jo, "numPre", 0));
		if (isExist && exist("g2", gid)) {
			dbm.update("g2", values, "id=" + gid, null);
		} else {
			values.put("id", gid);
			dbm.insert("g2", null, values);
		}
	}
    
    /**
     * Keys of the object are attribute ids written as decimal strings; a key that is not a number
     * makes parseLong throw. A missing object writes nothing.
     */
    private void batchInsertOrUpdateAttr(JSONObject jo, Long sid, String tableA, String tableAv) {
    	if (jo != null) {
    		Iterator<String> iterator = jo.keys();
			while (iterator.hasNext()) {
				String aid = iterator.next();
				insertOrUpdateAttr(BbgJSONUtil.getJSONObject(jo, aid),
						Long.parseLong(aid), sid, tableA, tableAv);
			}
		}
    }
    
    /**
     * The attribute name lives in the global attr table, and the per-shop table links an attribute
     * to a shop. Values hang off that link's attr_id. If the attribute exists but this shop has no
     * link yet, a link is created, and otherwise the values are merged under the existing link.
     */
    private void insertOrUpdateAttr(JSONObject jo, long id, Long sid, String tableA, String tableAv) {
    	String name = BbgJSONUtil.getString(jo, "name");
    	JSONObject joAv = BbgJSONUtil.getJSONObject(jo, "avs");
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	if (exist("attr", id)) {
			dbm.update("attr", values, "id=" + id, null);
			Cursor mCursor = dbm.rawQuery("select attr_id from "
					 + tableA + " where aid = " + id + " and sid = " + sid, null);
			if (mCursor.moveToNext()) {
				long asid = mCursor.getLong(0);
				batchInsertOrUpdateAv(joAv, asid, tableAv);
			} else {
				insertAttrShop(joAv, id, sid, tableA, tableAv);
			}
			mCursor.close();
		} else {
			values.put("id", id);
			dbm.insert("attr", null, values);
			insertAttrShop(joAv, id, sid, tableA, tableAv);
		}
    }
    
    private void insertAttrShop(JSONObject joAv, long aid, Long sid, String tableA, String tableAv) {
    	ContentValues values = new ContentValues();
    	values.put("aid", aid);
    	values.put("sid", sid);
		// The row id returned by the insert becomes the link id under which the attribute's values
		// are stored.
		long asid = dbm.insert(tableA, null, values);
		batchInsertOrUpdateAv(joAv, asid, tableAv);
	}
    
	/**
	 * Keys of joAv are value ids as decimal strings and the entries are the value names.
	 */
	private void batchInsertOrUpdateAv(JSONObject joAv, Long asid, String tableAv) {
		Iterator<String> iterator = joAv.keys();
		while (iterator.hasNext()) {
			String avid = iterator.next();
			insertOrUpdateAv(BbgJSONUtil.getString(joAv, avid), Long.parseLong(avid), asid, tableAv);
		}
	}
	
	/**
	 * Value names are updated globally, and the shop link row is added only when no row exists for
	 * this value and link, so repeated syncs add no duplicates.
	 */
	private void insertOrUpdateAv(String name, long avid, Long asid, String tableAv) {
		ContentValues values = new ContentValues();
    	values.put("name", name);
    	if (exist("attr_value", avid)) {
			dbm.update("attr_value", values, "id=" + avid, null);
			Cursor mCursor = dbm.rawQuery("select * from "
					 + tableAv + " where avid = " + avid + " and asid = " + asid, null);
			if (!mCursor.moveToNext()) {
				insertAvShop(avid, asid, tableAv);
			}
			mCursor.close();
		} else {
			values.put("id", avid);
			dbm.insert("attr_value", null, values);
			insertAvShop(avid, asid, tableAv);
		}
	}
	
	private void insertAvShop(long avid, Long asid, String tableAv) {
		ContentValues values = new ContentValues();
		values.put("avid", avid);
		values.put("asid", asid);
		dbm.insert(tableAv, null, values);
	}
    
	/**
	 * sn counts from 0 in the order the object's keys are iterated.
	 */
	private void batchInsertOrUpdateExtra(JSONObject jo, Long sid) {
    	if (jo != null) {
    		int sn = 0;
    		Iterator<String> iterator = jo.keys();
			while (iterator.hasNext()) {
				String eid = iterator.next();
				JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, eid);
				insertOrUpdateExtra(jsonObject, Long.parseLong(eid), sid, sn++);
			}
		}
    }
    
	/**
	 * Same upsert pattern as goods: status is reset to 0 on each write and sid is stored only on
	 * insert.
	 */
	private void insertOrUpdateExtra(JSONObject jo, long id, Long sid, int sn) {
		ContentValues values = new ContentValues();
		// name
		values.put("name", BbgJSONUtil.getString(jo, "name"));
		// unit
		values.put("unit", BbgJSONUtil.getString(jo, "unit"));
		// price
		values.put("price", BbgJSONUtil.getInt(jo, "price", 0));
		// price_orig
		values.put("price_orig", BbgJSONUtil.getInt(jo, "priceOrig", 0));
		// sn
		values.put("sn", sn);
		// status
		values.put("status", (byte) 0);
		// pic
		values.put("pic", BbgJSONUtil.getString(jo, "pic"));
    	if (exist("extra", id)) {
			dbm.update("extra", values, "id=" + id, null);
		} else {
			values.put("id", id);
			values.put("sid", sid);
			dbm.insert("extra", null, values);
		}
	}

    /**
     * First refreshes the attribute and extra maps in the fields for the current shop. It then
     * lists that shop's goods with status 0, highest serial first, and adds each goods' type
     * detail.
     */
    @Override
    public List<BeanBuyGoods> getGoodsList() {
    	long sid = this.mShop.getIdloc();
    	
    	// attr0
    	_mapAttr0 = getAttr(sid, "attr0_shop", "attr_value0_shop");
    	
    	// attr1
    	_mapAttr1 = getAttr(sid, "attr1_shop", "attr_value1_shop");
    	
    	// extra
    	_mapExtra = getExtra(sid);
    	
    	// goods
    	List<BeanBuyGoods> goodsList = new ArrayList<>();
    	String _sqlGetGoods = "select id, type, name,num_min,num_max,label,unit,price,price_orig,tag from goods where sid = ? and status = ?";
    	Cursor mCursor = dbm.rawQuery(new StringBuilder(
    			_sqlGetGoods).append(" order by sn desc").toString(),
    	        new String[] { Long.toString(sid), Integer.toString(0) });
    	
        while (mCursor.moveToNext()) {
            BeanBuyGoods goods = new BeanBuyGoods(mCursor);
            fillGoodsType(goods);
            goodsList.add(goods);
        }
        mCursor.close();
    	return goodsList;
    }
    
    private final String sqlGetG0, sqlGetG2;
    
    /**
     * Type 1 reads mark and abbr from g0 and type 4 from g2. Other types, or a missing detail row,
     * leave the goods unchanged.
     */
    private void fillGoodsType(BeanBuyGoods goods) {
    	String[] args = { Long.toString(goods.getId())};
    	Cursor mCursor;
    	switch (goods.getType()) {
		case 1:
			mCursor = dbm.rawQuery(sqlGetG0, args);
			if (mCursor.moveToNext()) {
				goods.setG0OrG2(mCursor);
			}
			mCursor.close();
			break;
		case 4:
			mCursor = dbm.rawQuery(sqlGetG2, args);
			if (mCursor.moveToNext()) {
				goods.setG0OrG2(mCursor);
			}
			mCursor.close();
			break;
		}
    }
    
    private LongSparseArray<BeanBuyAttr> _mapAttr0, _mapAttr1;
    private LongSparseArray<BeanBuyExtra> _mapExtra;
    
	/**
	 * Builds a map from attribute id to a bean holding its name and a map from value id to value
	 * name. For each link row of the shop it runs one query for the name, one for the value ids
	 * and one more per value.
	 */
	private LongSparseArray<BeanBuyAttr> getAttr(long sid, String tableA,
			String tableAv) {
		Cursor mCursor = dbm.rawQuery("select aid,attr_id from "
				+ tableA + " where sid = " + sid, null);
		LongSparseArray<BeanBuyAttr> rs =
				new LongSparseArray<BeanBuyAttr>(mCursor.getCount());
		/*
		 * aid = 0
		 * attr_id = 1
		 */
		while (mCursor.moveToNext()) {
			long aid = mCursor.getLong(0);
			BeanBuyAttr attr = new BeanBuyAttr();
			rs.put(aid, attr);
			
			Cursor cursorAttr = dbm.rawQuery(
					"select name from attr where id = " + aid, null);
			if (cursorAttr.moveToNext()) {
				attr.setName(cursorAttr.getString(0));
			}
			cursorAttr.close();
			
			Cursor cursorAvs = dbm.rawQuery(
					"select avid from " + tableAv +
					" where asid = " + mCursor.getLong(1), null);
			LongSparseArray<String> avs =
					new LongSparseArray<String>(cursorAvs.getCount());
			attr.setAvs(avs);
			while (cursorAvs.moveToNext()) {
				long avid = cursorAvs.getLong(0);
				Cursor cursorAv = dbm.rawQuery(
						"select name from attr_value where id = " + avid,
						null);
				cursorAv.moveToNext();
				avs.put(avid, cursorAv.getString(0));
				cursorAv.close();
			}
			cursorAvs.close();
		}
		mCursor.close();
		return rs;
	}
	
	/**
	 * Maps extra id to bean; BeanBuyExtra reads the row in the column order listed below.
	 */
	private LongSparseArray<BeanBuyExtra> getExtra(long sid) {
		Cursor mCursor = dbm.rawQuery(
				"select id,name,unit,price,price_orig,status" + 
				" from extra where sid = " + sid,
				null);
		LongSparseArray<BeanBuyExtra> rs =
				new LongSparseArray<BeanBuyExtra>(mCursor.getCount());
		/*
		id = 0
		name = 1
		unit = 2
		price = 3
		price_orig = 4
		status = 5
		 */
		while (mCursor.moveToNext()) {
			rs.put(mCursor.getLong(0), new BeanBuyExtra(mCursor));
		}
		mCursor.close();
		return rs;
	}
	
	@Override
	public void initComp(BeanBuyGoods goods, int orderType) {
		long gid = goods.getId();
		int tag = goods.getTag();
		BeanBuyGoods.Comp comp = goods.new Comp();
		comp.setOrderType(orderType);
		goods.initCompDef(comp);
		
		if (MyUtils.and(tag, 2)) {
			/**
			 * first, set aps;
			 * secondly, use aps to fill ga0
			 */
			goods.setAps(getAps(gid));
			goods.setA0s(getGa0(gid, goods.getAps()));
		}
		
		if (MyUtils.and(tag, 4)) {
			goods.setA1s(getGa1(gid));
		}
		
		if (hasGe(tag)) {
			goods.setGes(getGes(gid));
		}
	}
	
	/**
	 * Bit 0x10 of the tag marks goods with extra links; the write and read paths both test it here
	 * so they agree.
	 */
	private boolean hasGe(int tag) {
		return MyUtils.and(tag, 0x10);
	}
	
	/**
	 * The array is sized from the row count and filled with a pre-increment index that starts at
	 * -1, so the first row lands at slot 0.
	 */
	private BeanBuyGoodsPrice[] getAps(long gid) {
		Cursor mCursor = dbm.rawQuery("select price, price_orig, avids from gap where gid = " + gid, null);
    	BeanBuyGoodsPrice[] rs = new BeanBuyGoodsPrice[mCursor.getCount()];
    	/**
    	 * price
    	 * price_orig
    	 * avids
    	 */
    	int i = -1;
    	while (mCursor.moveToNext()) {
    		rs[++i] = new BeanBuyGoodsPrice(mCursor);
		}
    	mCursor.close();
		return rs;
	}
	
	private BeanBuyGa[] getGa0(long gid, BeanBuyGoodsPrice[] aps) {
		LongSparseArray<BeanBuyAttr> array = _mapAttr0;
		Cursor mCursor = dbm.rawQuery("select aid from ga0 where gid = " + gid, null);
		BeanBuyGa[] a0s = new BeanBuyGa[mCursor.getCount()];
		mCursor.close();
		return a0s;
	}
	
	/**
	 * Treats the array as a list ended by the first 0 entry. It returns false when avid is already
	 * present, and otherwise writes avid into the first 0 slot and returns true.
	 */
	private boolean unexistAvid(long[] avids, long avid) {
		int i = 0;
		while (i < avids.length && avids[i] != 0) {
			if (avids[i] == avid) {
				return false;
			} else {
				++i;
			}
		}
		avids[i] = avid;
		return true;
	}
	
	private BeanBuyGa[] getGa1(long gid) {
		LongSparseArray<BeanBuyAttr> array = _mapAttr1;
		Cursor mCursor = dbm.rawQuery(
				"select id,aid,tag,num from ga1 where gid = " + gid, null);
		BeanBuyGa[] a1s = new BeanBuyGa[mCursor.getCount()];
		mCursor.close();
		return a1s;
	}
	
	private BeanBuyGe[] getGes(long gid) {
		LongSparseArray<BeanBuyExtra> array = _mapExtra;
		Cursor mCursor = dbm.rawQuery("select eid from ge where gid = " + gid, null);
		BeanBuyGe[] rs = new BeanBuyGe[mCursor.getCount()];
		int i = 0;
		mCursor.close();
		return Arrays.copyOf(rs, i);
    }
	
	@Override
	public void deleteAllGoodsData() {
        dbm.delete("cata", null, null);
        dbm.delete("goods_store", null, null);
        dbm.delete("goods_store_price", null, null);
        dbm.delete("goods", null, null);
        dbm.delete("g0", null, null);
        dbm.delete("g2", null, null);
        dbm.delete("gp", null, null);
        dbm.delete("gap", null, null);
        dbm.delete("attr", null, null);
        dbm.delete("attr_value", null, null);
        dbm.delete("attr0_shop", null, null);
        dbm.delete("attr_value0_shop", null, null);
        dbm.delete("attr1_shop", null, null);
        dbm.delete("attr_value1_shop", null, null);
        dbm.delete("ga0", null, null);
        dbm.delete("ga1", null, null);
        dbm.delete("gav1", null, null);
        dbm.delete("extra", null, null);
        dbm.delete("ge", null, null);
        dbm.delete("child_cata", null, null);
        dbm.delete("child", null, null);
        dbm.delete("g1cc", null, null);
        dbm.delete("g2c", null, null);
    }
    
    /**
     * Holds the instance handed out by getInstance.
     */
    private static DBBuyGoodsImpl db = null;
}
