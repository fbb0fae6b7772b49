/*
 * Stores scanned barcodes for each shop in the barcode table, keyed by the shop's local id (sid)
 * and the barcode text. Adding a barcode that already exists only refreshes its time, so
 * getListBarcode, which sorts by time descending, lists the most recently scanned first.
 * batchUpdateBarcode later writes goods details onto rows that were already added, and delBarcode
 * removes a single row.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

final class DBBarcode extends DBBase {

	protected DBBarcode(Context context) {
		super(context);
	}

	/**
	 * The sid/barcode pair serves both as the existence check's arguments and as the update's
	 * where arguments, so argsSelect order must match both queries. A repeat scan leaves status
	 * unchanged; only a newly inserted row gets the given status.
	 */
	void addBarcode(ShopBean shop, String barcode, byte status) {
		ContentValues values = new ContentValues();
		values.put("time", System.currentTimeMillis());
		String[] argsSelect = { Long.toString(shop.getIdloc()), barcode };
		if (isExist(argsSelect)) {
			dbm.update("barcode", values, "sid = ? and barcode = ?", argsSelect);
		} else {
			values.put("barcode", barcode);
			values.put("sid", shop.getIdloc());
			values.put("status", status);
			dbm.insert("barcode", null, values);
		}
	}

	private boolean isExist(String[] argsSelect) {
		Cursor mCursor = dbm.rawQuery("select barcode from barcode where sid = ? and barcode = ?", argsSelect);
		boolean exist = mCursor.getCount() > 0;
		mCursor.close();
		return exist;
	}

	/**
	 * Each row is first offered to checkInGoods. When that yields null, the goods is built
	 * straight from the cursor, with the localized default unit string passed along.
	 */
	List<BeanGoods> getListBarcode(ShopBean shop) {
		Cursor mCursor = dbm.rawQuery("select barcode,name,price,price_orig,unit,cid,status,pic,barcode_id,stock from barcode where sid = ? order by time desc ", new String[] { Long.toString(shop.getIdloc()) });
		List<BeanGoods> rs = new ArrayList<BeanGoods>(mCursor.getCount());
		String unitDef = MyUtils.getString(R.string.unit_ge);
		while (mCursor.moveToNext()) {
			BeanGoods goods = checkInGoods(mCursor.getString(0));
			if (goods == null) {
				goods = BeanGoods.getGoodsDbBarcode(mCursor, unitDef);
			}
			rs.add(goods);
		}
		mCursor.close();
		return rs;
	}

	private BeanGoods checkInGoods(String barcode) {
		return null;
	}

	/**
	 * One ContentValues is reused for every goods. Each pass overwrites all ten keys, so no value
	 * carries over from the previous goods. Rows are matched by barcode and shop sid, so a goods
	 * whose barcode was never added updates nothing; getCata() must be non-null for every goods.
	 */
	void batchUpdateBarcode(ShopBean shop, List<BeanGoods> listGoods) {
		ContentValues values = new ContentValues();
		String[] args = new String[2];
		args[1] = Long.toString(shop.getIdloc());
		for (BeanGoods goods : listGoods) {
			values.put("name", goods.getName());
			values.put("ename", goods.getEname());
			values.put("price", goods.getPrice());
			values.put("price_orig", goods.getPriceOrig());
			values.put("unit", goods.getUnit());
			values.put("cid", goods.getCata().getIdloc());
			values.put("status", goods.getStatus());
			values.put("stock", goods.getStock());
			values.put("type", goods.getType());
			values.put("pic", goods.getPic());
			args[0] = goods.getBarcode();
			dbm.update("barcode", values, "barcode = ? and sid = ?", args);
		}
	}

	void saveBarcodeInfo(BeanGoods goods) {
		ContentValues values = new ContentValues();
		values.put("name", goods.getName());
		values.put("unit", goods.getUnit());
		values.put("pic", goods.getPic());
		values.put("barcode_id", goods.getBarcodeId());
	}

	void delBarcode(ShopBean shop, String barcode) {
		dbm.delete("barcode", "sid = ? and barcode = ?", new String[] { Long.toString(shop.getIdloc()), barcode });
	}

}
