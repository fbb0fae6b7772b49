/*
 * Stores the stall list of the current shop in the local "stall" table and reads it back as
 * BeanStall objects. Every query and change is limited to rows whose sid equals the shop's
 * getIdloc(). The column sn keeps the display order. getList numbers beans by position, and
 * batchUpdateSn rewrites sn after a move so that row order and list index agree. Deleting a stall
 * also removes its goods through DBGoodsStore.
 */
package com.seldevan.mer.shop.stall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.mer.goods.db.DBGoodsStore;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

public final class DBStall extends DBBase{
	private static DBStall _dbStall;

	private DBStall(Context context) {
		super(context);
	}
	
	/**
	 * The singleton is created on the first call with that call's context; later calls ignore
	 * their argument.
	 */
	public static DBStall getIns(Context context){
		if(_dbStall == null){
			_dbStall = new DBStall(context);
		}
		
		return _dbStall;
	}
	
	/**
	 * The ShopBean instance is fetched once, when the singleton is built; its getIdloc() is read
	 * again on each query.
	 */
	private ShopBean mShop = ShopBean.getIns();
	
	void batchInsert(List<BeanStall> listStall) {
		// Replaces the whole list for this shop: all of its rows are deleted before the given
		// stalls are inserted.
		dbm.delete("stall", "sid  = ?", new String[]{Long.toString(mShop.getIdloc())});
		
		for (BeanStall stall : listStall) {
			insert(stall);
		}
	}
	
	void insert(BeanStall stall){
		ContentValues cv = getValues(stall);
		cv.put("sid", mShop.getIdloc());
		cv.put("id", stall.getId());
		// A new row is always marked in shop, whatever the bean's own flag says.
		cv.put("inshop", true);
		
		dbm.insert("stall", null, cv);
	}
	
	void update(BeanStall stall){
		ContentValues cv = getValues(stall);
		
		dbm.update("stall", cv, "id=? and sid=?", 
				new String[]{Long.toString(stall.getId()), Long.toString(mShop.getIdloc())});
	}
	
	/**
	 * Holds the shared columns for insert and update. id, sid and inshop are left out, so update
	 * never moves a row or changes its in-shop flag.
	 */
	private ContentValues getValues(BeanStall stall){
		ContentValues cv = new ContentValues();
		
		cv.put("name", stall.getName());
		cv.put("addr", stall.getAddr());
		cv.put("tel", stall.getTel());
		cv.put("status", stall.getStatus());
		cv.put("status_coop", stall.getStatusCoop());
		cv.put("tag", stall.getTag());
		
		cv.put("sn", stall.getSn());
		
		return cv;
	}
	
	List<BeanStall> getList() {
		// Rows come back in sn order, and the column order must match the indexes used by the
		// BeanStall cursor constructor.
		String sql = "select id,sn,name,addr,tel,status,inshop,status_coop,tag from stall where sid = ? order by sn";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(mShop.getIdloc())});

		int i = -1;
		List<BeanStall> listStall = new ArrayList<BeanStall>(mCursor.getCount());
		while (mCursor.moveToNext()) {
			// Pre-increment starts at 0, so each bean's sn becomes its index in the returned list.
			listStall.add(new BeanStall(mCursor, ++i));
		}
		
		mCursor.close();
		return listStall;
	}
	
	public void setInshop(BeanStall stall){
		ContentValues cv = new ContentValues();
		
		cv.put("inshop", stall.isInshop());
		dbm.update("stall", cv, "sid = ? and id = ?", 
				new String[]{Long.toString(mShop.getIdloc()), Long.toString(stall.getId())});
	}
	
	int getSnMax() {
		String sql = "select max(sn) from stall where sid = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[]{Long.toString(mShop.getIdloc())});
		
		int max = 0;
		// If the row is not reached, max stays at 0.
		if(mCursor.moveToNext()){
			max = mCursor.getInt(0);
		}
		mCursor.close();
		
		return max;
	}
	
	/**
	 * Renumbers the closed range [min, max] so list index and sn agree. For example, from 5 to
	 * 2 rewrites positions 2, 3, 4 and 5.
	 */
	void batchUpdateSn(List<BeanStall> listStall, int from, int to){
		ContentValues cv = new ContentValues();
		// The second argument is a placeholder. It is overwritten with each stall's id before
		// every update, and the same ContentValues and array are reused row by row.
		String[] args = new String[]{Long.toString(mShop.getIdloc()), ""};
		
		if(from > to){
			int t = from;
			from = to;
			to = t;
		}
		
		BeanStall stall;
		for(int i = from; i <= to; i++){
			stall = listStall.get(i);
			// The bean's sn is updated too, so memory and the table stay in step. from and to must
			// both be valid indexes of listStall.
			stall.setSn(i);
			
			cv.put("sn", i);
			args[1] = Long.toString(stall.getId());
			
			dbm.update("stall", cv, "sid = ? and id = ?", args);
		}
	}
	
	void updateStatus(BeanStall stall){
		ContentValues cv = new ContentValues();
		
		cv.put("status_coop", stall.getStatusCoop());
		
		dbm.update("stall", cv, "sid = ? and id = ?", 
				new String[]{Long.toString(mShop.getIdloc()), Long.toString(stall.getId())});
	}
	
	/**
	 * Removes the stall row for this shop, then every goods row that DBGoodsStore holds under the
	 * same stall id.
	 */
	void del(BeanStall stall, DBGoodsStore dbGoods){
		dbm.delete("stall", "sid = ? and id = ?", 
				new String[]{Long.toString(mShop.getIdloc()), Long.toString(stall.getId())});
		
		dbGoods.delByStallId(stall.getId());
	}
	
}
