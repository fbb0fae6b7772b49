/*
 * Tracks one goods item on a shelf, pairing its stored stock, detail and shelf with pending edits,
 * an opt code, a remark and a change text. saveOrigData seeds the pending copy, and restore throws
 * edits away and marks the item right. rqSuc commits the pending values only when a change text is
 * set. Shelves are resolved through the LogicShelves singleton, so its warehouse list must be
 * loaded first.
 */
package com.seldevan.mer.goods.shelves;

import android.database.Cursor;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.self.ModuleShelves.IShelves;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class ShelvesGoodsDO implements Cloneable {
	private long id;
	private long idloc;
	private int stock;
	private String detail;
	private String detailNew;
	private IShelves goods;
	private ShelvesDO shelves;
	private ShelvesDO shelvesNew;

	private int stockNew;
	private String remark;
	private String cont;
	private int opt;
	private boolean isRight;
	static final int OPT_ADD=2;
	static final int OPT_DEL=4;
	static final int OPT_SET= 8;
	static final int OPT_MOVE= 16;
	static final int NO_CHANGED= 1;
	static final int HAS_CHANGED= 2;


	public ShelvesGoodsDO(IShelves goods) {
		this.goods=goods;
	}


	public ShelvesGoodsDO(IShelves goods, JSONObject jo) {
		this.goods=goods;
		id=BbgJSONUtil.getLong(jo, "id", 0);
		stock=BbgJSONUtil.getInt(jo, "stock", 0);
		detail=BbgJSONUtil.getString(jo, "detail");
	}


	/**
	 * Column order is local id, id, shelf local id, stock, detail.
	 */
	public ShelvesGoodsDO(Cursor cur) {
		idloc=cur.getLong(0);
		id=cur.getLong(1);
		shelves=LogicShelves.getIns().getShelvesLoc(cur.getLong(2));
		stock=cur.getInt(3);
		detail=cur.getString(4);
	}

	void saveOrigData(ShelvesDO shelvesDO) {
		// Has no effect once a shelf is set, so later calls never overwrite the first saved
		// values.
		if(shelves==null) {//未挂到货架的，或这个单子里面，已挂到了货架上的 第一次保存的  货位信息
			shelvesNew = shelvesDO;
			shelves = shelvesDO;
			stockNew = stock;
			detailNew=detail;
		}
	}

	public void setShevles(long shid){
		// Matches by server shelf id; shelves becomes null when no loaded shelf has that id.
		shelves=LogicShelves.getIns().getShelves(shid);
	}

	public void setShevles(ShelvesDO shelvesDO){
		shelves = shelvesDO;
	}

	//==================================self==================================
	boolean isBefore(ShelvesGoodsDO target) {
		// A non-null detail sorts before a null one; otherwise String.compareTo decides. A null
		// detail is never before anything.
		boolean isBefore=false;

		if(detail!=null){
			if(target.detail==null)
				isBefore=true;
			else if(detail.compareTo(target.detail)<0)
				isBefore=true;
		}

		return isBefore;
	}

	String getName() {
		return goods!=null?goods.getName():"";
	}

	CharSequence getStockText() {
		final StringBuilder sb=new StringBuilder();
		sb.append(stock).append(getUnit());
		return sb;
	}

	String getUnit() {
		return goods.getUnitMin();
	}

	//=======================================public get===========================================
	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc=idloc;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id=id;
	}

	public final int getStock() {
		return stock;
	}

	public final String getDetail() {
		return detail;
	}

	public final void setDetail(String detail) {
		this.detail=detail;
	}


	//=======================================request===========================================
	final int getOpt() {
		return opt;
	}

	final boolean isRight() {
		return isRight;
	}

	final void setRight(boolean isRight) {
		this.isRight=isRight;
	}

	final void setOpt(int opt) {
		this.opt=opt;
	}

	public final String getRemark() {
		return remark;
	}

	final void setRemark(String remark) {
		this.remark=remark;
	}

	public final String getCont() {
		return cont;
	}

	final void setCont(StringBuilder cont) {
		// remark must already be set, since it is read without a null check.
		if(remark.length()>0)
			cont.append(MyUtils.getString(R.string.comma)).append(remark);
		this.cont=cont.toString();
		// Setting a change text makes isChecked true even though isRight is cleared.
		this.isRight=false;
	}

	public final ShelvesDO getShelves() {
		return shelves;
	}

	final void setShelvesNew(ShelvesDO shelves) {
		this.shelvesNew=shelves;
	}

	final void setStockNew(int stock) {
		this.stockNew=stock;
	}

	final void setDetailNew(String detail) {
		this.detailNew=detail;
	}


	final long getGid(){
		return goods.getId();
	}

	final int getStockNew() {
		return stockNew;
	}

	final String getDetailNew() {
		return detailNew;
	}

	final ShelvesDO getShelvesNew() {
		return shelvesNew;
	}

	final boolean isChecked() {
		return isRight || cont!=null;
	}
	final boolean unChecked() {
		return !isRight && cont==null;
	}


	/**
	 * Resets the pending values to the stored ones and clears opt and the change text.
	 */
	final void restore() {
		this.cont=null;
		this.detailNew=detail;
		this.stockNew=stock;
		this.shelvesNew=shelves;
		this.isRight=true;
		this.opt=0;
	}

	final void rqSuc() {
		// Without a change text nothing is pending, so the call does nothing.
		if(cont!=null) {
			this.detail=detailNew;
			this.stock=stockNew;
			this.shelves=shelvesNew;
			this.cont=null;
			this.isRight=false;
		}
	}

	@Override
	public ShelvesGoodsDO clone() {
		ShelvesGoodsDO sgdo=null;
		try {
			// Object.clone copies shallowly, so goods and both shelf references are shared with
			// the original.
			sgdo=(ShelvesGoodsDO)super.clone();
		} catch(CloneNotSupportedException e) {
		}
		return sgdo;
	}
}
