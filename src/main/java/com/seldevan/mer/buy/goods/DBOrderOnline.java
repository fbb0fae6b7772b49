/*
 * Supplies DBOrder with the table names and delivery columns for orders of type TYPE_CT_COUR_OFF,
 * stored in order_shop_online and its order_online_goods tables. Insert values come from either a
 * cart or an existing order bean. The select hook appends the same columns, and the upload hook
 * reads them back by offset. Goods rows carry no in-shop flag here, so those hooks add nothing.
 */
package com.seldevan.mer.buy.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.addr.BeanUserAddr;
import com.seldevan.mer.buy.addr.DBUserAddr;

import org.json.JSONException;
import org.json.JSONObject;

final class DBOrderOnline extends DBOrder {
	private static DBOrderOnline db;
	private DBUserAddr _dbUserAddr;
	
	/**
	 * Builds one shared instance on first use; only the context of that first call is kept.
	 */
	static DBOrderOnline getInstance(Context ctx) {
		if (db == null) {
			db = new DBOrderOnline(ctx);
		}
		return db;
	}
	
	protected DBOrderOnline(Context ctx) {
		super(ctx);
		_dbUserAddr = DBUserAddr.getInstance(ctx);
	}

	/**
	 * The order must be a BeanCartOnline or the casts throw. Besides copying the fields, it calls
	 * updateAddrNum on the address, so building insert values also touches the user-address store.
	 */
	@Override
	protected void fillInsertValues(ContentValues cvOrder, BeanCartBase order) {
		BeanUserAddr userAddr = ((BeanCartOnline) order).getUserAddr();
		cvOrder.put("name", userAddr.getName());
		cvOrder.put("tel", userAddr.getTel());
		cvOrder.put("aids", userAddr.getAids());
		cvOrder.put("addr", userAddr.getAddr());
		cvOrder.put("freight", ((BeanCartOnline) order).getFreight());
		cvOrder.put("cour_type", ((BeanCartOnline) order).getCourMode());
		cvOrder.put("remark", ((BeanCartOnline) order).getRemark());
		_dbUserAddr.updateAddrNum(userAddr);
	}

	/**
	 * Same delivery columns, taken from a BeanOrderOnline, with aid added and no remark.
	 */
	@Override
	protected void fillInsertValues(ContentValues cvOrder, BeanOrderBaseWithGoods order) {
		cvOrder.put("name", ((BeanOrderOnline) order).getName());
		cvOrder.put("tel", ((BeanOrderOnline) order).getTel());
		cvOrder.put("aid", ((BeanOrderOnline) order).getAid());
		cvOrder.put("aids", ((BeanOrderOnline) order).getAids());
		cvOrder.put("addr", ((BeanOrderOnline) order).getAddr());
		cvOrder.put("freight", ((BeanOrderOnline) order).getFreight());
		cvOrder.put("cour_type", ((BeanOrderOnline) order).getCourMode());
	}

	@Override
	protected String getDBGoodsName() {
		return "order_online_goods";
	}

	@Override
	protected byte getOrderType() {
		return OrderTypeNew.TYPE_CT_COUR_OFF;
	}

	@Override
	protected void fillInsertGoodsInshopInfo(ContentValues cvOgoods,
			boolean inshop) {
		
	}

	@Override
	protected String getDBGoodsCompName() {
		return "order_online_goods_comp";
	}

	@Override
	protected void appendInsho(StringBuilder sbSql) {
		
	}

	@Override
	protected String getDBGoodsAttrName() {
		return "order_online_goods_attr";
	}

	@Override
	protected String getDBGoodsExtraName() {
		return "order_online_goods_extra";
	}

	@Override
	protected String getDBGoodsChildName() {
		return "order_online_goods_child";
	}

	/**
	 * These names are appended to the select, so their order fixes the offsets read in
	 * packUploadOrderOnline.
	 */
	@Override
	protected void appendOnlineInfo(StringBuilder sbSql) {
		sbSql.append(",name,tel,aids,aid,addr,time_expe,freight,cour_type,remark");
	}

	/**
	 * Offsets from columnBegein follow appendOnlineInfo's order: name 0, tel 1, aids 2, addr 4,
	 * time_expe 5, cour_type 7, remark 8. Here aid at 3 and freight at 6 are not put into the
	 * JSON.
	 */
	@Override
	protected void packUploadOrderOnline(Cursor mCursor, JSONObject joOrder, int columnBegein) throws JSONException {
		joOrder.put("name", mCursor.getString(columnBegein));
		joOrder.put("tel", mCursor.getString(columnBegein + 1));
		joOrder.put("aids", mCursor.getString(columnBegein + 2));
		joOrder.put("addr", mCursor.getString(columnBegein + 4));

		joOrder.put("timeExpe", mCursor.getString(columnBegein + 5));
		joOrder.put("courType", mCursor.getInt(columnBegein + 7));
		joOrder.put("remark", mCursor.getString(columnBegein + 8));
	}

	@Override
	protected void packUploadOrderGoodsInshop(Cursor mCursor,
			JSONObject joOgoods, int columnBegein) throws JSONException {
		
	}

	@Override
	protected BeanOrderBaseWithGoods getOrderInstance(Cursor mCursor) {
		return new BeanOrderOnline(mCursor);
	}

	@Override
	protected String getDBName() {
		return "order_shop_online";
	}
}
