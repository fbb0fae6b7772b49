/*
 * Supplies DBOrder with the table names, desk column and goods in-shop flag for orders of type
 * TYPE_CT_INSHOP_OFF, and adds queries used only by the shop. getListUnFinishIn2Hours loads a
 * shop's recent unfinished orders together with their desks and goods. setOrder rewrites an
 * order's goods and header. Removing a goods row goes from the goods row down to its comps, then
 * to each comp's attribute, extra and child rows. It uses the two lookup statements prepared in
 * the constructor.
 */
package com.seldevan.mer.buy.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.desk.LogicDesk;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DBOrderShop extends DBOrder {
	private static DBOrderShop db;
	private Context _context;
	private final String sqlGetOgcids, sqlGetOgid;
	
	/**
	 * Builds one shared instance on first use; the context of that first call is the one kept and
	 * later used for LogicDesk.
	 */
	public static DBOrderShop getInstance(Context ctx) {
		if (db == null) {
			db = new DBOrderShop(ctx);
		}
		return db;
	}
	
	protected DBOrderShop(Context ctx) {
		super(ctx);
		_context = ctx;
		// The lookups are built once from the table-name hooks, which this final class returns as
		// constants.
		sqlGetOgcids = "select idloc,tag from " + getDBGoodsCompName() + " where ogid = ?";
		sqlGetOgid = "select idloc from " + getDBGoodsName() + " where oid = ? and gid = ?";
	}

	/**
	 * Reads orders of shop sidloc with status below 85 placed after now minus 3*60*60*1000 =
	 * 10,800,000 ms, that is within three hours, newest local id first. sidloc is unboxed, so it
	 * must not be null.
	 */
	public List<BeanOrderShop> getListUnFinishIn2Hours(Long sidloc) {
		Cursor mCur = dbm.rawQuery("select idloc,id,sn,total,status,order_time,pay_status,desk_id"
				+ " from order_shop where sid = ? and status < ? and order_time > ?"
				+ " order by idloc desc",
				new String[]{Long.toString(sidloc), Byte.toString((byte) 85),
				Long.toString(System.currentTimeMillis() - 3 * 60 * 60 * 1000)});
		List<BeanOrderShop> orders = new ArrayList<BeanOrderShop>(mCur.getCount());
		BeanOrderShop order;
		long deskid;
		LogicDesk logicDesk = LogicDesk.getIns(_context);
		while (mCur.moveToNext()) {
			// A null server id becomes 0.
			order = new BeanOrderShop(mCur.getLong(0), 
					mCur.isNull(1) ? 0 : mCur.getLong(1),
					mCur.getInt(2),
					mCur.getInt(3),
					(byte) mCur.getInt(4),
					mCur.getLong(5),
					(byte) mCur.getShort(6));
			// A desk is attached only when desk_id is present and positive; null or 0 leaves the
			// order without one.
			if (!mCur.isNull(7)) {
				deskid = mCur.getLong(7);
				if (deskid > 0) {
					order.setDesk(logicDesk.getDesk(deskid));
				}
			}
			// Each order costs one more goods query.
			order.setListGoods(getOrderGoods(order.getIdLoc()));
			orders.add(order);
		}
		mCur.close();
		return orders;
	}

	/**
	 * Items in listSet are deleted and then passed to batchAddOgs like listAdd, so an edit
	 * replaces the row. Deletes run first so the oid+gid lookup in delGoodses meets only the old
	 * rows. The header then gets the new total, time in both time_set and time, and the current
	 * worker's uid.
	 */
	public void setOrder(long oidloc, int total, long time, List<BeanOrderBaseWithGoods.ItemGoods> listAdd,
			List<BeanOrderBaseWithGoods.ItemGoods> listSet, List<BeanOrderBaseWithGoods.ItemGoods> listDel) {
		String sOidloc = Long.toString(oidloc);
		delGoodses(sOidloc, listSet);
		delGoodses(sOidloc, listDel);
		batchAddOgs(oidloc, listSet);
		batchAddOgs(oidloc, listAdd);
		ContentValues values = new ContentValues();
		values.put("total", total);
		values.put("time_set", time);
		values.put("time", time);
		values.put("worker", ShopBean.getIns().getUid());
		dbm.update(getDBName(), values, "idloc=?", new String[]{sOidloc});
	}

	/**
	 * For each item only the first goods row matching this order and goods id is removed, its
	 * comps first. An item with no matching row is skipped.
	 */
	private void delGoodses(String oidloc, List<BeanOrderBaseWithGoods.ItemGoods> list) {
		Cursor mCur;
		String[] argsOgid;
		long gid;
		int len = list.size();
		for (int i=0; i<len; i++) {
			gid = list.get(i).getId();
			mCur = dbm.rawQuery(sqlGetOgid, new String[]{oidloc, Long.toString(gid)});
			if (mCur.moveToNext()) {
				argsOgid = new String[]{mCur.getString(0)};
				delComp(argsOgid);
				dbm.delete(getDBGoodsName(), "idloc=?", argsOgid);
			}
			mCur.close();
		}
	}

	/**
	 * Each comp's dependent tables are cleared by its tag bits before the comps themselves are
	 * deleted by ogid. For example a tag of 48 (32 + 16) clears extras and children but leaves the
	 * attribute table alone.
	 */
	private void delComp(String[] argsOgid) {
		Cursor mCur = dbm.rawQuery(sqlGetOgcids, argsOgid);
		String[] argsOgcid;
		int tag;
		while (mCur.moveToNext()) {
			argsOgcid = new String[]{mCur.getString(0)};
			tag = mCur.getInt(1);
			// tag bits: 2, 4, 8 attributes; 16 extras; 32 children
			if (MyUtils.and(tag, 2)
					|| MyUtils.and(tag, 4)
					|| MyUtils.and(tag, 8)) {
				dbm.delete(getDBGoodsAttrName(), "ogcid=?", argsOgcid);
			}
			if (MyUtils.and(tag, 16)) {
				dbm.delete(getDBGoodsExtraName(), "ogcid=?", argsOgcid);
			}
			if (MyUtils.and(tag, 32)) {
				dbm.delete(getDBGoodsChildName(), "ogcid=?", argsOgcid);
			}
		}
		mCur.close();
		dbm.delete(getDBGoodsCompName(), "ogid=?", argsOgid);
	}

	/**
	 * Shop carts add no columns of their own on insert.
	 */
	@Override
	protected void fillInsertValues(ContentValues cvOrder, BeanCartBase order) {
		
	}

	@Override
	protected void fillInsertValues(ContentValues cvOrder, BeanOrderBaseWithGoods order) {
		cvOrder.put("desk_id", ((BeanOrderShop) order).getDeskId());
		
	}

	/**
	 * In the shop tables this shared hook carries the desk column instead of delivery columns.
	 */
	@Override
	protected void appendOnlineInfo(StringBuilder sbSql) {
		sbSql.append(",desk_id");
	}

	@Override
	protected void packUploadOrderOnline(Cursor mCursor, JSONObject joOrder,
			int columnBegein) throws JSONException {
		
	}

	@Override
	protected String getDBName() {
		return "order_shop";
	}

	@Override
	protected String getDBGoodsName() {
		return "order_shop_goods";
	}

	@Override
	protected byte getOrderType() {
		return OrderTypeNew.TYPE_CT_INSHOP_OFF;
	}

	@Override
	protected void appendInsho(StringBuilder sbSql) {
		sbSql.append(",inshop");
	}

	@Override
	protected void fillInsertGoodsInshopInfo(ContentValues cvOgoods,
			boolean inshop) {
		cvOgoods.put("inshop", inshop);
	}

	/**
	 * The flag comes back as an int; any value above zero becomes true.
	 */
	@Override
	protected void packUploadOrderGoodsInshop(Cursor mCursor,
			JSONObject joOgoods, int columnBegein) throws JSONException {
		joOgoods.put("inshop", mCursor.getInt(columnBegein) > 0);
	}

	@Override
	protected String getDBGoodsCompName() {
		return "order_shop_goods_comp";
	}

	@Override
	protected String getDBGoodsAttrName() {
		return "order_shop_goods_attr";
	}

	@Override
	protected String getDBGoodsExtraName() {
		return "order_shop_goods_extra";
	}

	@Override
	protected String getDBGoodsChildName() {
		return "order_shop_goods_child";
	}

	@Override
	protected BeanOrderBaseWithGoods getOrderInstance(Cursor mCursor) {
		return new BeanOrderShop(mCursor);
	}
}
