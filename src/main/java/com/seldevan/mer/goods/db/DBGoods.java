/*
 * Stores goods in the SQLite table goods, keeps their per-goods detail rows in a set of side
 * tables, and rebuilds the in-memory goods objects from them. Writes go through add, addAll or
 * set. Each inserts or updates the main row and then calls addDetail, which fills the side tables
 * keyed by that row's idloc. Reads go through getAll, which builds each BeanGoods from its row and
 * uses the tag bits to decide which side tables to query; getDetail loads the remaining fields on
 * demand. Removing goods clears their side tables through delDetail, whose tag argument picks the
 * tables, while side rows that point at shop objects are resolved by linear search over lists the
 * shop already holds.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.util.DBBase;
import com.seldevan.common.util.MapLongToObj;
import com.seldevan.mer.goods.BeanAttr;
import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanDisTime;
import com.seldevan.mer.goods.BeanDiscount;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGc;
import com.seldevan.mer.goods.BeanGcc;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.BeanPack;
import com.seldevan.mer.goods.GoodsTag;
import com.seldevan.mer.goods.self.BeanGoodsLevelPrice;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
import com.seldevan.mer.goods.self.BeanGoodsUnitPrice;
import com.seldevan.mer.goods.self.BeanUnit;
import com.seldevan.mer.goods.shelves.ShelvesGoodsDO;
import com.vellerix.mer.app.BaseBeanMer;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private access layer for goods; every method works on the inherited dbm handle directly
 * and never opens or closes it.
 */
final class DBGoods extends DBBase {

	/**
	 * Name of the main table, spliced into SQL strings and passed to delete and update; side
	 * tables are named literally.
	 */
	private final String tableName = "goods";

	protected DBGoods(Context context) {
		super(context);
	}

	/**
	 * Deletes every goods row of one sid. The idloc and tag of each row are read first, because
	 * delDetail needs both and they are gone once the main rows are deleted.
	 */
	void delAllStall(String[] argsSid) {
		Cursor cur = dbm.rawQuery(
				"select idloc,tag from " + tableName + " where sid = ?",
				argsSid);
		String[] argsGid = new String[1];
		while (cur.moveToNext()) {
			// idloc is read as text so it can go straight into the one-element argument array,
			// which is reused for each row.
			argsGid[0] = cur.getString(0);
			delDetail(argsGid, cur.getInt(1));
		}
		cur.close();
		dbm.delete(tableName, "sid=?", argsSid);
	}

	/**
	 * Deletes the main rows by sid in one statement, then clears the side tables by walking the
	 * in-memory category tree, so the tags used come from the BeanGoods objects rather than the
	 * database.
	 */
	void delAll(String[] argsSid, List<BeanCata> catas) {
		dbm.delete(tableName, "sid=?", argsSid);
		delAll(catas);
	}

	/**
	 * Recursive walk: a category whose getCatas() is null is a leaf, and its normal and offline
	 * goods lists are cleared; otherwise its children are visited in turn.
	 */
	private void delAll(List<BeanCata> catas) {
		int len = catas.size();
		BeanCata cata;
		for (int i = 0; i < len; i++) {
			cata = catas.get(i);
			if (cata.getCatas() == null) {
				delAllGoods(cata.getListNormal());
				delAllGoods(cata.getListOffline());
			} else {
				delAll(cata.getCatas());
			}
		}
	}

	private void delAllGoods(List<BeanGoods> goodses) {
		String[] gidArgs = new String[1];
		BeanGoods goods;
		int len = goodses.size();
		for (int i = 0; i < len; i++) {
			goods = goodses.get(i);
			gidArgs[0] = Long.toString(goods.getIdloc());
			delDetail(gidArgs, goods.getTag());
		}
	}

	/**
	 * Deletes one goods by idloc; the same argument array serves the main delete and every
	 * side-table delete in delDetail.
	 */
	void del(BeanGoods goods) {
		String[] gidArgs = new String[] { Long.toString(goods.getIdloc()) };
		dbm.delete(tableName, "idloc=?", gidArgs);
		delDetail(gidArgs, goods.getTag());
	}

	/**
	 * Removes all side rows of one goods. Tables guarded by a tag bit are touched only when that
	 * bit is set, so the tag passed in must be the one in force when the rows were written.
	 * goods_descr, unit, goods_price, putin_goods and shelves_goods are cleared regardless of the
	 * tag.
	 */
	private void delDetail(String[] gidArgs, int tag) {
		// 商品描述
		dbm.delete("goods_descr", "idloc = ?", gidArgs);
		// 促销
		if (MyUtils.and(tag, GoodsTag.TAG_EXTRA_ALERT)) {
			dbm.delete("ge", "gid = ?", gidArgs);
		}
		// 属性
		if (MyUtils.and(tag, GoodsTag.TAG_ATTR0)) {
			dbm.delete("ga0", "gid = ?", gidArgs);
			dbm.delete("gap", "gid = ?", gidArgs);
		}
		// ga1 rows own gav1 rows through gaid, so delGa removes the child values before the parent
		// rows.
		if (MyUtils.and(tag, GoodsTag.TAG_ATTR1)) {
			delGa(gidArgs, "ga1", "gav1");
		}
		// 属性1-商品所属的分类
		if (MyUtils.and(tag, GoodsTag.TAG_CHILD)) {
			dbm.delete("g1cc", "gid = ?", gidArgs);
		}
		// 属性2-商品所属分类列表
		if (MyUtils.and(tag, GoodsTag.TAG_CHILD_FIXED)) {
			dbm.delete("g2c", "gid = ?", gidArgs);
		}
		// 图片
		if (MyUtils.and(tag, GoodsTag.TAG_PIC)) {
			dbm.delete("gp", "gid = ?", gidArgs);
		}
		// 装箱
		if (MyUtils.and(tag, GoodsTag.TAG_PACK)) {
			dbm.delete("goods_pack", "gid = ?", gidArgs);
		}
		if (MyUtils.and(tag, GoodsTag.TAG_DISCOUNT)) {
			dbm.delete("goods_discount", "gid = ?", gidArgs);
		}
		//价格
		Cursor cur = dbm.rawQuery("select idloc from unit where gid = ?;", gidArgs);
		if(cur.getCount() > 0) {
			while(cur.moveToNext()) {
				dbm.delete("goods_price", "guid=?", new String[] { cur.getString(0) });
			}
			dbm.delete("unit", "gid = ?", gidArgs);
		}
		cur.close();
		//进货
		dbm.delete("putin_goods", "gid=?", gidArgs);
		//上架
		dbm.delete("shelves_goods", "gid=?", gidArgs);
	}

	/**
	 * Removes the goods_discount rows linked to one discount time and clears bit 0x8000 in the tag
	 * of each goods listed on that time, both in memory and in the goods table. argsDtid is reused
	 * as the idloc argument inside the loop, so on return the caller's array holds the last goods'
	 * idloc instead of the time id.
	 */
	void delDiscountByDtid(BeanDisTime disTime, String[] argsDtid) {
		SQLiteDatabase dbm = this.dbm;
		dbm.delete("goods_discount", "gdtid=?", argsDtid);
		List<BeanGoods> goodses = disTime.getListGoods();
		ContentValues values = new ContentValues();
		int len = goodses.size(), tag;
		BeanGoods goods;
		for (int i = 0; i < len; i++) {
			goods = goodses.get(i);
			goods.setDiscount(null);
			// Example: a tag of 0x8005 becomes 0x0005; a tag without that bit is left unchanged.
			tag = goods.getTag() & ~0x8000;
			goods.setTag(tag);
			values.put("tag", tag);
			argsDtid[0] = Long.toString(goods.getIdloc());
			dbm.update(tableName, values, "idloc=?", argsDtid);
		}
	}

	/**
	 * Collects the idloc of each dbGa row for this goods, deletes the dbGav rows whose gaid points
	 * at it, then deletes the dbGa rows themselves.
	 */
	private void delGa(String[] gidArgs, String dbGa, String dbGav) {
		Cursor mCursour = dbm.query(dbGa, new String[] { "idloc" }, "gid = ?",
				gidArgs, null, null, null);
		String[] aidArgs = new String[1];
		while (mCursour.moveToNext()) {
			aidArgs[0] = mCursour.getString(0);
			dbm.delete(dbGav, "gaid = ?", aidArgs);
		}
		mCursour.close();
		dbm.delete(dbGa, "gid = ?", gidArgs);
	}

	/**
	 * Loads every goods of a shop, ordered by sn descending, and attaches its side data. Each
	 * optional table is queried only when the matching tag bit is set, while units, putin and
	 * shelves are queried for every goods. The shop-level lists taken from shop must already be
	 * filled, since side rows are resolved against them by id.
	 */
	void getAll(ShopBean shop, MapLongToObj<BeanCata> mapCataHasGoods,
			String[] argsSid) {
		List<LevelDO> levels = getAllLevelPrices();
		String[] argsGid = new String[1];
		BeanGoods goods;
		int tag;
		Cursor cur = dbm
				.rawQuery(
						"select idloc,id,cid,name,ename,sn,price,price_orig,unit,status,tag,type,label,pic,num_min,num_max,num_pre,abs,abbr,mark,barcode,barcode_id,stock_def,stock,sales from goods where sid = ? order by sn desc",
						argsSid);
		// BeanGoods is built from the current row and given mapCataHasGoods; argsGid then takes
		// this goods' idloc and is shared by every side query below.
		while (cur.moveToNext()) {
			goods = new BeanGoods(cur, mapCataHasGoods);
			tag = goods.getTag();
			argsGid[0] = Long.toString(goods.getIdloc());

			// 属性
			if (MyUtils.and(tag, GoodsTag.TAG_ATTR0))
				getA0(shop.getListA0(), goods, argsGid);
			if (MyUtils.and(tag, GoodsTag.TAG_ATTR1))
				getA1(shop.getListA1(), goods.getA1s(), argsGid);
			// 促销
			if (MyUtils.and(tag, GoodsTag.TAG_EXTRA_ALERT))
				getGes(shop.getListGe(), goods.getGes(), argsGid);

			// 所属分类1
			if (MyUtils.and(tag, GoodsTag.TAG_CHILD))
				getGccs(goods.getGccs(), argsGid, shop);
			// 所属分类2
			if (MyUtils.and(tag, GoodsTag.TAG_CHILD_FIXED))
				getGcs(shop.getListGcc(), goods.getGcs(), goods.getGcNums(),
						argsGid);
			// 装箱
			if (MyUtils.and(tag, GoodsTag.TAG_PACK)) {
				getPack(shop.getListPack(), goods, argsGid);
			}
			//会员
			if(MyUtils.and(tag, GoodsTag.TAG_DISCOUNT)) {			
				getDiscount(shop.getListDisTime(), goods, argsGid);
			}
			//价格
			getUnitsAndPrices(goods, levels, argsGid);
			//获取进货
			getPutins(goods, argsGid);
			//获取上架
			getShelves(goods, argsGid);
			//生成显示价格
			goods.updatePriceText();
		}
		cur.close();
	}

	private List<LevelDO> getAllLevelPrices() {
		return new ArrayList<LevelDO>();
	}

	/**
	 * Builds the ga0 list in sn order, wrapping the shop attribute matched by aid. It then appends
	 * gap rows to the goods' existing aps list, passing each cursor row to BeanAttrPrice together
	 * with the goods.
	 */
	private void getA0(List<BeanAttr> as, BeanGoods goods, String[] argsGid) {
		// ga
		Cursor cur = dbm.rawQuery(
				"select aid from ga0 where gid = ? order by sn asc", argsGid);
		ArrayList<BeanGa> gas = new ArrayList<BeanGa>(cur.getCount());
		while (cur.moveToNext()) {
			gas.add(new BeanGa(getAttr(as, cur.getLong(0))));
		}
		cur.close();
		goods.setA0s(gas);

		// ap
		List<BeanAttrPrice> aps = goods.getAps();
		cur = dbm
				.rawQuery(
						"select id,status,price,price_orig,def,avids from gap where gid = ? order by sn asc;",
						argsGid);
		while (cur.moveToNext()) {
			aps.add(new BeanAttrPrice(cur, goods));
		}
		cur.close();
	}

	/**
	 * Reads ga1 rows in sn order and resolves each aid against the shop attributes. A row with no
	 * matching attribute is skipped and reported through MyUtils.addBugInfo with its gid, aid and
	 * the attribute count, so one dangling row does not stop the load.
	 */
	private void getA1(List<BeanAttr> as, List<BeanGa> gas, String[] argsGid) {
		Cursor cur = dbm.rawQuery(
				"select idloc,aid,tag,num from ga1 where gid = ? order by sn asc",
				argsGid);
		BeanAttr attr;
		String[] argsGaid = new String[1];
		while (cur.moveToNext()) {
			attr = getAttr(as, cur.getLong(1));
			if (attr != null) {
				// The ga1 row's own idloc keys its gav1 values. tag and num are narrowed to byte,
				// so values outside -128..127 wrap; for example, 200 becomes -56.
				argsGaid[0] = Long.toString(cur.getLong(0));
				gas.add(new BeanGa(attr, (byte) cur.getInt(2), (byte) cur
						.getInt(3), getAv1(attr.getValueList(), argsGaid)));
			} else {
				MyUtils.addBugInfo(getClass(), 11, new StringBuilder("GetA1-gid=" + argsGid[0] + "-aid="
						+ cur.getLong(1) + "=as.size=" + as.size()));
			}
		}
		cur.close();
	}

	/**
	 * Returns the values of one ga1 row, each resolved against the attribute's value list by avid;
	 * a def greater than zero marks the value as checked.
	 */
	private ArrayList<BeanGa.ItemValue> getAv1(List<BeanAttr.Value> avs,
			String[] argsGaid) {
		Cursor cur = dbm.rawQuery(
				"select avid,def from gav1 where gaid = ?;", argsGaid);
		ArrayList<BeanGa.ItemValue> gavs = new ArrayList<BeanGa.ItemValue>(cur.getCount());
		while (cur.moveToNext()) {
			gavs.add(new BeanGa.ItemValue(getAv(avs, cur.getLong(0)), cur.getInt(1) > 0));
		}
		cur.close();
		return gavs;
	}

	/**
	 * Linear search by idloc that returns the first match or null; it runs once per attribute row
	 * of every goods loaded.
	 */
	private BeanAttr getAttr(List<BeanAttr> as, long aid) {
		int len = as.size();
		for (int i = 0; i < len; i++) {
			if (as.get(i).getIdloc() == aid) {
				return as.get(i);
			}
		}
		return null;
	}

	private BeanAttr.Value getAv(List<BeanAttr.Value> avs, long avid) {
		int len = avs.size();
		for (int i = 0; i < len; i++) {
			if (avs.get(i).getIdloc() == avid) {
				return avs.get(i);
			}
		}
		return null;
	}

	/**
	 * Appends shop BeanGe objects in sn order; an eid with no match appends null.
	 */
	private void getGes(List<BeanGe> gesShop, List<BeanGe> gesGoods,
			String[] argsGid) {
		Cursor cur = dbm.rawQuery(
				"select eid from ge where gid = ? order by sn asc", argsGid);
		while (cur.moveToNext()) {
			gesGoods.add(getGe(gesShop, cur.getLong(0)));
		}
		cur.close();
	}

	private BeanGe getGe(List<BeanGe> gesShop, long geid) {
		int len = gesShop.size();
		for (int i = 0; i < len; i++) {
			if (gesShop.get(i).getIdloc() == geid) {
				return gesShop.get(i);
			}
		}
		return null;
	}

	/**
	 * The stored ccid is translated by shop.getIdGcc before it becomes the key, and addG1cc maps
	 * the key back with getIdlocGcc on write, so the two mappings must stay inverse of each other.
	 */
	private void getGccs(LongSparseArray<Integer> gccsGoods, String[] argsGid, ShopBean shop) {
		Cursor cur = dbm.rawQuery(
				"select ccid,amount from g1cc where gid = ?", argsGid);
		while (cur.moveToNext()) {
			gccsGoods.put(shop.getIdGcc(cur.getLong(0)), cur.getInt(1));
		}
		cur.close();
	}

	/**
	 * Resolves each g2c cid to a shop BeanGc and stores its num keyed by gc.getId(). addG2c writes
	 * cid from getIdloc() but reads num back by getId(), so both keys must agree.
	 */
	private void getGcs(List<BeanGcc> gccsShop, List<BeanGc> gcsGoods,
			android.util.LongSparseArray<Integer> gcNums, String[] argsGid) {
		Cursor cur = dbm.rawQuery(
				"select cid,num from g2c where gid = ? order by sn asc",
				argsGid);
		while (cur.moveToNext()) {
			long gcid = cur.getLong(0);
			BeanGc gc = getGc(gccsShop, gcid);
			gcsGoods.add(gc);
			gcNums.put(gc.getId(), cur.getInt(1));
		}
		cur.close();
	}

	/**
	 * Searches each BeanGcc's normal list before its offline list and returns the first BeanGc
	 * with that idloc, or null if no group holds it.
	 */
	private BeanGc getGc(List<BeanGcc> gccsShop, long gcid) {
		BeanGcc gcc;
		BeanGc gc;
		int len = gccsShop.size();
		for (int i = 0; i < len; i++) {
			gcc = gccsShop.get(i);
			gc = getGcInGcList(gcc.getListNormal(), gcid);
			if (gc != null) {
				return gc;
			}
			gc = getGcInGcList(gcc.getListOffline(), gcid);
			if (gc != null) {
				return gc;
			}
		}
		return null;
	}

	private BeanGc getGcInGcList(List<BeanGc> gcsShop, long gcid) {
		int len = gcsShop.size();
		for (int i = 0; i < len; i++) {
			if (gcsShop.get(i).getIdloc() == gcid)
				return gcsShop.get(i);
		}
		return null;
	}
	
	/**
	 * Only the first goods_pack row is used; its pid is matched against the idloc of the shop
	 * packs, and with no row the pack is left unset.
	 */
	private void getPack(List<BeanPack> packes, BeanGoods goods, String[] argsGid) {
		Cursor cur = dbm.rawQuery("select pid from goods_pack where gid = ?", argsGid);
		if(cur.moveToNext()) {
			goods.setBeanPack(getPack(packes, cur.getLong(0)));
		}
		cur.close();
	}

	private BeanPack getPack(List<BeanPack> packes, long gpid) {
		int len = packes.size();
		for(int i = 0; i < len; i++) {
			if(packes.get(i).getIdloc() == gpid) {
				return packes.get(i);
			}
		}
		return null;
	}

	/**
	 * Only the first goods_discount row is used; BeanDiscount reads it and is given the shop
	 * discount times, which addGoodsDiscount links through gdtid.
	 */
	private void getDiscount(List<BeanDisTime> disTimes, BeanGoods goods, String[] argsGid) {
		Cursor cur = dbm.rawQuery("select num_limit,num_min,gdtid,price,type from goods_discount where gid = ?;", argsGid);
		if(cur.moveToNext()) {
			goods.setDiscount(new BeanDiscount(cur, disTimes));
		}
		cur.close();
	}
	
	/**
	 * Units are loaded only when rows exist; otherwise setUnits and the level list are left
	 * untouched. One BeanGoodsLevelPrice is appended per level over the same unit list, so 2
	 * levels and 3 units give 2 entries built from those 3 units.
	 */
	private void getUnitsAndPrices(BeanGoods goods, List<LevelDO> levels, String[] argsGid) {
		Cursor cur = dbm.rawQuery("select idloc,id,name,num from unit where gid = ? order by sn asc;", argsGid);
		if(cur.moveToNext()) {
			List<BeanUnit> list = new ArrayList<BeanUnit>(cur.getCount());
			do {
				list.add(new BeanUnit(cur));
			} while (cur.moveToNext());
			goods.setUnits(list);
			
			int len = levels.size();
			for(int i = 0; i < len; i++) {
				goods.getLevels().add(new BeanGoodsLevelPrice(levels.get(i), list));
			}
		}
		cur.close();
	}
	
	/**
	 * Only putin rows with positive stock are considered, highest fk first, and only the first
	 * becomes the goods' putin; getDetail later queries that row by its idloc.
	 */
	private void getPutins(BeanGoods goods, String[] argsGid) {
		Cursor cur = dbm.rawQuery("select idloc,id,stock,fk from putin_goods where gid = ? and stock > 0 order by fk desc;", argsGid);
		if(cur.moveToNext())
			goods.setPutin(new BeanGoodsPutin(cur, goods));
		cur.close();
	}
	
	/**
	 * Takes the first shelves_goods row of the goods in whatever order SQLite returns it, since no
	 * order by is given.
	 */
	private void getShelves(BeanGoods goods, String[] argsGid) {
		Cursor cur = dbm.rawQuery("select idloc,id,fk,stock,detail from shelves_goods where gid = ?", argsGid);
		if(cur.moveToNext())
			goods.setShelves(new ShelvesGoodsDO(cur));
		cur.close();
	}

	/**
	 * Loads the on-demand part of a goods: the description, the picture list when the TAG_PIC bit
	 * is set, and the buy price, num and unit of the putin chosen by getPutins. Pictures are
	 * appended to the existing list, and setHasDetail is called only after all three reads.
	 */
	void getDetail(BeanGoods goods) {
		SQLiteDatabase dbm = this.dbm;
		String[] argsGid = { Long.toString(goods.getIdloc()) };
		// 描述
		Cursor cur = dbm.rawQuery(
				"select descr from goods_descr where idloc = ?", argsGid);
		if (cur.moveToNext()) {
			goods.setDescr(cur.getString(0));
		}
		cur.close();
		// 组图
		if (MyUtils.and(goods.getTag(), GoodsTag.TAG_PIC)) {
			cur = dbm
					.rawQuery(
							"select name from gp where gid = ? order by sn asc;",
							argsGid);
			List<String> pics = goods.getPics();
			while (cur.moveToNext()) {
				pics.add(cur.getString(0));
			}
			cur.close();
		}
		//进货
		BeanGoodsPutin putin = goods.getPutin();
		if(putin != null) {
			cur = dbm.rawQuery("select price_buy, num, unit from putin_goods where idloc = ?;", new String[] {Long.toString(putin.getIdloc())});
			cur.moveToNext();
			putin.setDetail(cur);
			cur.close();
		}
		// 设置查看标志---------------------------------------------------------------
		goods.setHasDetail();
	}

	/**
	 * Inserts both goods lists of one category. sid and cid are set once in a shared
	 * ContentValues, and add overwrites the per-goods keys on each pass, so every row inherits the
	 * same sid and cid.
	 */
	void addAll(BeanCata cata, Long sid, BaseBeanMer shop) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("cid", cata.getIdloc());
		addAll(cata.getListNormal(), values, shop);
		addAll(cata.getListOffline(), values, shop);
	}

	private void addAll(List<BeanGoods> goodses, ContentValues values, BaseBeanMer shop) {
		int len = goodses.size();
		for (int i = 0; i < len; i++) {
			add(goodses.get(i), values, shop);
		}
	}

	/**
	 * Inserts one goods with cid taken from the idloc of its own category.
	 */
	void add(BeanGoods goods, Long sid, BaseBeanMer shop) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("cid", goods.getCata().getIdloc());
		add(goods, values, shop);
	}

	/**
	 * Rewrites an existing goods. It updates the common columns and cid, but not id or sales. It
	 * then deletes the side rows under tagPre, the tag they were written with, and re-inserts them
	 * from the current object. Passing the new tag instead would skip tables that the previous tag
	 * had filled.
	 */
	void set(BeanGoods goods, int tagPre, BaseBeanMer shop) {
		ContentValues values = new ContentValues();
		getCommonValueAddAndSet(goods, values);
		values.put("cid", goods.getCata().getIdloc());
		String[] argsGids = new String[] { Long.toString(goods.getIdloc()) };
		dbm.update(tableName, values, "idloc = ?", argsGids);
		delDetail(argsGids, tagPre);
		addDetail(goods, goods.getIdloc(), shop);
	}

	void setStatus(BeanGoods goods) {
		ContentValues values = new ContentValues();
		values.put("status", goods.getStatus());
		dbm.update(tableName, values, "idloc=?",
				new String[] { Long.toString(goods.getIdloc()) });
	}
	
	/**
	 * Writes each goods' sn back by idloc, reusing one ContentValues and one argument array across
	 * the loop.
	 */
	void setSn(List<BeanGoods> goodses) {
		SQLiteDatabase dbm = this.dbm;
		ContentValues values = new ContentValues();
		BeanGoods goods;
		String[] args = new String[1];
		int len = goodses.size();
		for(int i = 0; i < len; i++) {
			goods = goodses.get(i);
			values.put("sn", goods.getSn());
			args[0] = Long.toString(goods.getIdloc());
			dbm.update(tableName, values, "idloc=?", args);
		}
	}

	/**
	 * Adds id and sales, which set never writes, then the common columns, and inserts. The
	 * returned row id becomes the goods' idloc before addDetail, so every side row is keyed by it.
	 * On failure insert returns -1, and the side rows then get gid -1.
	 */
	private void add(BeanGoods goods, ContentValues values, BaseBeanMer shop) {
		values.put("id", goods.getId());
		values.put("sales", goods.getSales());
		getCommonValueAddAndSet(goods, values);
		long gidloc = dbm.insert(tableName, null, values);
		goods.setIdloc(gidloc);
		addDetail(goods, gidloc, shop);
	}

	/**
	 * Columns shared by add and set; none of these is the key, sid, cid, id or sales.
	 */
	private void getCommonValueAddAndSet(BeanGoods goods, ContentValues values) {
		values.put("name", goods.getName());
		values.put("ename", goods.getEname());
		values.put("sn", goods.getSn());
		values.put("price", goods.getPrice());
		values.put("price_orig", goods.getPriceOrig());
		values.put("unit", goods.getUnit());
		values.put("status", goods.getStatus());
		values.put("tag", goods.getTag());
		values.put("type", goods.getType());
		values.put("label", goods.getLabel());
		values.put("pic", goods.getPic());
		values.put("num_min", Integer.valueOf(goods.getNumMin()));
		values.put("num_max", goods.getNumMax());
		values.put("num_pre", goods.getNumPre());
		values.put("abs", goods.getAbs());
		values.put("abbr", goods.getAbbr());
		values.put("mark", goods.getMark());
		values.put("barcode", goods.getBarcode());
		values.put("barcode_id", goods.getBarcodeId());
		values.put("stock_def", goods.getStockDef());
		values.put("stock", goods.getStock());
	}

	/**
	 * Writes every side table from the in-memory goods, keyed by gid, without consulting the tag;
	 * the helpers write nothing for empty lists, null objects or a pack id of 0. addGoodsUnit must
	 * run before addLevelPrice, because it stores each unit's new idloc, which addLevelPrice
	 * writes as guid.
	 */
	void addDetail(BeanGoods goods, Long gid, BaseBeanMer shop) {
		// gid,descr
		if (goods.getDescr() != null) {
			ContentValues values = new ContentValues();
			values.put("idloc", gid);
			values.put("descr", goods.getDescr());
			dbm.insert("goods_descr", null, values);
		}
		// ga
		addGaps(goods.getAps(), gid);
		addGa0(goods.getA0s(), gid);
		addGa(goods.getA1s(), gid, "ga1", "gav1");
		// 促销
		addGe(goods.getGes(), gid);
		// 分类1
		addG1cc(goods.getGccs(), gid, shop);
		// 分类2
		addG2c(goods.getGcs(), goods.getGcNums(), gid);
		// 图集
		addGp(goods.getPics(), gid);
		//装箱
		addGoodsPack(goods.getGpid(), gid);
		addGoodsDiscount(goods.getDiscount(), gid);
		//价格
		addGoodsUnit(goods.getUnits(), gid);
		//进货
		addGoodsPutin(goods.getPutin(), gid);
		//上架
		addShelves(goods.getShelves(), gid);
		
		addLevelPrice(goods.getLevels());
	}

	/**
	 * sn is the list index, which getDetail orders by to restore picture order; gid stays in the
	 * shared values while name and sn change per row.
	 */
	private void addGp(List<String> pics, Long gid) {
		if (!pics.isEmpty()) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			int len = pics.size();
			for (int i = 0; i < len; i++) {
				values.put("name", pics.get(i));
				values.put("sn", i);
				dbm.insert("gp", null, values);
			}
		}
	}
	
	/**
	 * Stores each attribute price row with its list index as sn. avids is written as a
	 * comma-joined string when there are several ids and as a number when there is one. For {3,7},
	 * "3," and "7," are appended and the trailing comma is dropped, giving "3,7", while {5} is
	 * stored as 5.
	 */
	private void addGaps(List<BeanAttrPrice> aps, Long gid) {
		if (!aps.isEmpty()) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			int len = aps.size();
			BeanAttrPrice ap;
			long[] avids;
			for (int i = 0; i < len; i++) {
				ap = aps.get(i);
				values.put("id", ap.getId());
				values.put("sn", i);
				values.put("status", ap.getStatus());
				values.put("price", ap.getPrice());
				values.put("price_orig", ap.getPriceOrig());
				values.put("def", ap.isChecked());
				avids = ap.getAvids();
				if (avids.length != 1) {
					StringBuilder sbAvids = new StringBuilder();
					for (int j = 0; j < avids.length; j++) {
						sbAvids.append(avids[j]).append(",");
					}
					values.put("avids", sbAvids.delete(sbAvids.length() - 1,
							sbAvids.length()).toString());
				} else {
					values.put("avids", avids[0]);
				}
				dbm.insert("gap", null, values);
			}
		}
	}

	/**
	 * aid holds the attribute's idloc, which getA0 resolves back through getAttr.
	 */
	private void addGa0(List<BeanGa> gas, Long gid) {
		if (!gas.isEmpty()) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			int len = gas.size();
			for (int i = 0; i < len; i++) {
				values.put("aid", gas.get(i).getIdloc());
				values.put("sn", i);
				dbm.insert("ga0", null, values);
			}
		}
	}

	/**
	 * Each insert returns the new ga row id, which becomes gaid for that attribute's value rows;
	 * delGa and getAv1 rely on that link.
	 */
	private void addGa(List<BeanGa> gas, Long gid, String dbGa, String dbGav) {
		if (!gas.isEmpty()) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			long gaid;
			BeanGa ga;
			int len = gas.size();
			for (int i = 0; i < len; i++) {
				ga = gas.get(i);
				values.put("aid", ga.getIdloc());
				values.put("sn", i);
				values.put("tag", ga.getTag());
				values.put("num", ga.getNum());
				gaid = dbm.insert(dbGa, null, values);
				addGav(ga.getListValue(), gaid, dbGav);
			}
		}
	}

	/**
	 * Writes one value row per item, with avid as the value's idloc and def as the checked flag,
	 * which is read back as def > 0.
	 */
	private void addGav(List<BeanGa.ItemValue> avs, long gaid, String dbGav) {
		SQLiteDatabase dbm = this.dbm;
		ContentValues values = new ContentValues();
		values.put("gaid", gaid);
		BeanGa.ItemValue av;
		int len = avs.size();
		for (int i = 0; i < len; i++) {
			av = avs.get(i);
			values.put("avid", av.getIdloc());
			values.put("def", av.isChecked());
			dbm.insert(dbGav, null, values);
		}
	}

	/**
	 * eid stores each BeanGe idloc with the list index as sn, the order getGes reads back.
	 */
	private void addGe(List<BeanGe> ges, Long gid) {
		if (!ges.isEmpty()) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			int len = ges.size();
			for (int i = 0; i < len; i++) {
				values.put("eid", ges.get(i).getIdloc());
				values.put("sn", i);
				dbm.insert("ge", null, values);
			}
		}
	}

	/**
	 * Iterates the sparse array by index, translating each key to ccid with shop.getIdlocGcc and
	 * writing its Integer value as amount.
	 */
	private void addG1cc(LongSparseArray<Integer> gccs, Long gid, BaseBeanMer shop) {
		if (gccs.size() > 0) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			int len = gccs.size();
			for (int i = 0; i < len; i++) {
				values.put("ccid", shop.getIdlocGcc(gccs.keyAt(i)));
				values.put("amount", gccs.valueAt(i));
				dbm.insert("g1cc", null, values);
			}
		}
	}

	/**
	 * num is looked up in gcNums by the gc's id; a missing entry yields null from
	 * LongSparseArray.get, which ContentValues stores as NULL.
	 */
	private void addG2c(List<BeanGc> gcs,
			android.util.LongSparseArray<Integer> gcNums, Long gid) {
		if (!gcs.isEmpty()) {
			SQLiteDatabase dbm = this.dbm;
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			int len = gcs.size();
			for (int i = 0; i < len; i++) {
				values.put("cid", gcs.get(i).getIdloc());
				values.put("sn", i);
				values.put("num", gcNums.get(gcs.get(i).getId()));
				dbm.insert("g2c", null, values);
			}
		}
	}
	
	/**
	 * A gpid of 0 or less means no pack; otherwise it is mapped through the ShopBean singleton's
	 * getIdlocPack before storage, and getPack later matches that value against pack idlocs.
	 */
	private void addGoodsPack(long gpid, Long gid) {
		if(gpid > 0) {
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			values.put("pid", ShopBean.getIns().getIdlocPack(gpid));
			dbm.insert("goods_pack", null, values);
		}
	}

	/**
	 * gdtid is left out when the discount has no time, so the column takes its default;
	 * delDiscountByDtid selects rows by this column.
	 */
	private void addGoodsDiscount(BeanDiscount discount, Long gid) {
		if(discount != null) {
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			values.put("num_limit", discount.getNumLimit());
			values.put("num_min", discount.getNumMin());
			//时间
			BeanDisTime disTime = discount.getDisTime();
			if(disTime != null)
				values.put("gdtid", disTime.getIdloc());
			//会员价格
			values.put("price", discount.getPrice());
			values.put("type", discount.getType());
			dbm.insert("goods_discount", null, values);
		}
	}
	
	/**
	 * Each unit receives its insert's row id as idloc; addLevelPrice and delDetail use that id as
	 * guid.
	 */
	private void addGoodsUnit(List<BeanUnit> units, Long gid) {
		if(units != null) {
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			BeanUnit unit;
			int len = units.size();
			for(int i = 0; i < len; i ++) {
				unit = units.get(i);
				values.put("id", unit.getId());
				values.put("name", unit.getName());
				values.put("sn", i);
				values.put("num", unit.getNum());
				unit.setIdloc(dbm.insert("unit", null, values));
			}
		}
	}
	
	/**
	 * fk is the idloc of the putin record the goods belongs to; the new row id becomes the putin's
	 * idloc, which getDetail later queries.
	 */
	private void addGoodsPutin(BeanGoodsPutin putin, Long gid) {
		if(putin != null) {
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			values.put("id", putin.getId());
			values.put("fk", putin.getPutIn().getIdloc());
			values.put("price_buy", putin.getPriceBuy());
			values.put("num", putin.getNum());
			values.put("stock", putin.getStock());
			values.put("unit", putin.getUnit());
			long gpidloc = dbm.insert("putin_goods", null, values);
			putin.setIdloc(gpidloc);
		}
	}
	
	/**
	 * fk holds the idloc of the shelves record, and the new row id is stored back on the object.
	 */
	private void addShelves(ShelvesGoodsDO shelves, Long gid) {
		if(shelves != null) {
			ContentValues values = new ContentValues();
			values.put("id", shelves.getId());
			values.put("fk", shelves.getShelves().getIdloc());
			values.put("gid", gid);
			values.put("stock", shelves.getStock());
			values.put("detail", shelves.getDetail());
			shelves.setIdloc(dbm.insert("shelves_goods", null, values));
		}
	}
	
	/**
	 * For each level and each of its unit prices with a non-null price, inserts one goods_price
	 * row linking the level id (lid) and the unit idloc (guid). One ContentValues is reused, but
	 * every key is rewritten before each insert, so no value carries over between rows.
	 */
	private void addLevelPrice(List<BeanGoodsLevelPrice> listLevel) {
		ContentValues valuesPrice = new ContentValues();

		int lenj = listLevel.size();
		BeanGoodsLevelPrice levelPrice;
		for(int j = 0; j < lenj; j ++) {
			levelPrice = listLevel.get(j);
			valuesPrice.put("lid", levelPrice.getLevel().getId());
			List<BeanGoodsUnitPrice> listUnitPrice = levelPrice.getPrices();
			int lenk = listUnitPrice.size();
			BeanGoodsUnitPrice unitPrice;
			for(int k = 0; k < lenk; k ++) {
				unitPrice = listUnitPrice.get(k);
				if(unitPrice.getPrice() != null) {
					valuesPrice.put("guid", unitPrice.getUnit().getIdloc());
					valuesPrice.put("id", unitPrice.getId());
					valuesPrice.put("price", unitPrice.getPrice());
					valuesPrice.put("price_orig", unitPrice.getPriceOrig());
					unitPrice.setIdloc(dbm.insert("goods_price", null, valuesPrice));
				}
			}
		}
	}

	/**
	 * Moves every goods from cidPre to cidNew in one update; side tables are keyed by gid and need
	 * no change.
	 */
	void setCid(Long cidPre, Long cidNew) {
		ContentValues values = new ContentValues();
		values.put("cid", cidNew);
		dbm.update(tableName, values, "cid = ?", new String[] { cidPre
				.toString() });
	}

	/**
	 * Same pattern as delAllStall but selected by cid: side rows are deleted first, using each
	 * row's idloc and tag, then the main rows.
	 */
	void delByCid(Long cid) {
		String[] argsCid = new String[] { cid.toString() };
		String[] argsGid = new String[1];
		Cursor cur = dbm.rawQuery(
				"select idloc,tag from " + tableName + " where cid = ?",
				argsCid);
		while (cur.moveToNext()) {
			argsGid[0] = Long.toString(cur.getLong(0));
			delDetail(argsGid, cur.getInt(1));
		}
		cur.close();
		dbm.delete(tableName, "cid=?", argsCid);
	}

	void batchSetStatus(List<BeanGoods> goodses) {
		SQLiteDatabase dbm = this.dbm;
		String[] args = new String[1];
		ContentValues values = new ContentValues();
		int len = goodses.size();
		BeanGoods goods;
		for (int i = 0; i < len; i++) {
			goods = goodses.get(i);
			args[0] = Long.toString(goods.getIdloc());
			values.put("status", goods.getStatus());
			dbm.update(tableName, values, "idloc=?", args);
		}
	}

	/**
	 * Copies stock_def into stock for the shop's rows; rows whose stock_def is NULL keep their
	 * current stock. The sid is concatenated into the SQL as a decimal long.
	 */
	void batchResetStock(long sid) {
		dbm.execSQL("update " + tableName
				+ " set stock = stock_def where stock_def is not null and sid = " + sid
				+ ";");
	}

}
