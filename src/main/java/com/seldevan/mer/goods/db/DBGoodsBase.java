/*
 * Abstract base for goods tables. It caches the current shop's sid as both a long and a string and
 * refreshes both on every login through a watcher on ShopBean. Subclasses supply the table name
 * and how goods are added, deleted, updated and loaded. addNew writes the summary part before the
 * detail part, and each batch method calls the single-item version once per goods.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;

import com.seldevan.common.util.DBBase;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.app.ShopBean;

import java.util.Iterator;
import java.util.List;

/**
 * 用于对商品进行更改操作
 * 
 */
abstract class DBGoodsBase extends DBBase {

	/**
	 * Fields initialise in declaration order, so _shop is set before the two sid caches read it.
	 */
	private ShopBean _shop = ShopBean.getIns();
	private long _lSid = _shop.getIdloc();
	private String _sSid = Long.toString(_shop.getIdloc());

	protected DBGoodsBase(Context context) {
		super(context);
		// Without this watcher, the cached sid would stay at the shop that was present when this
		// object was built.
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {

			@Override
			public void login() {
				_lSid = _shop.getIdloc();
				_sSid = Long.toString(_shop.getIdloc());
			}
		});
	}

	protected final String getSidString() {
		return _sSid;
	}

	protected final long getSidLong() {
		return _lSid;
	}

	public final void addNew(BeanGoods goods) {
		addSim(goods);
		addDetail(goods);
	}

	protected abstract void addSim(BeanGoods goods);

	protected abstract void addDetail(BeanGoods goods);

	/**
	 * 修改goods_store中商品的状态
	 * 
	 * @param goods
	 * @param statusNew
	 * @return
	 */
	int setStatus(BeanGoods goods, int statusNew) {
		long id = goods.getId();
		dbm.execSQL("update goods_store set status = " + statusNew
				+ " where id = " + id);
		return 0;
	}

	final void batchAdd(List<BeanGoods> listGoods) {
		Iterator<BeanGoods> itr = listGoods.iterator();
		while (itr.hasNext()) {
			addNew(itr.next());
		}
	}

	abstract void del(BeanGoods goods);

	final void batchDel(List<BeanGoods> listGoods) {
		Iterator<BeanGoods> itr = listGoods.iterator();
		while (itr.hasNext()) {
			del(itr.next());
		}
	}

	abstract void delAll();

	/**
	 * 初始化当前商品分类下的的所有商品到两条链表中
	 * 
	 * @param cata
	 */
	protected abstract void getAll(BeanCata cata);

	protected abstract void set(BeanGoods goods);

	/**
	 * Moves every goods row in the subclass's table from one category id to another in a single
	 * update.
	 */
	void updateCid(Long cidCur, Long cidNew) {
		ContentValues values = new ContentValues();
		values.put("cid", cidNew);
		dbm.update(getDbGoodsName(), values, "cid=?", new String[] { cidCur.toString() });
	}

	protected abstract String getDbGoodsName();

}
