/*
 * Holds a stall record that stands alone, without a base class. It keeps its own identity fields
 * plus uid, scores, a tax array and detail fields. It is built from a table row, from JSON or from
 * plain values. setInfo(JSONObject) parses the account, address, score and tax data,
 * setInfo(BeanStall2) merges another instance, and getScore derives an average rating.
 */
package com.seldevan.mer.shop.stall;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.CoopStatus;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.bean.BaseName;
import com.vellerix.mer.bean.TaxDO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanStall2 implements BaseName {
	private long id, uid;
	private String name, tel, addr;
	private int tag;
	private byte status;
	private String account, cap;
	/**
	 * Set only from the listTax JSON array or by sharing the array of another instance.
	 */
	private TaxDO[] taxes;
	private long time;
	private int scoreAll, scoreNum;
	private boolean checked, inshop;
	private int sn, statusCoop;
	private List<BeanGoods> goodsList;
	
	
	public BeanStall2(){
		name = "";
	}
	public BeanStall2(long id){
		this.id = id;
		name = "";
	}
	
	/*====
	 * 从数据库构建
	 * */
    BeanStall2(Cursor mCursor, int sn){ 
    	this.id = mCursor.getLong(0);
    	this.sn = mCursor.getInt(1);
    	this.name = mCursor.getString(2);
    	this.addr = mCursor.getString(3);
    	this.tel = mCursor.getString(4);
    	this.status = (byte)mCursor.getInt(5);
    	// Same rule as the other cursor reads: a NULL inshop means in shop.
    	if(mCursor.isNull(6)) 
    		inshop = true;
    	else
    		inshop = (mCursor.getInt(6)>0);
    	this.statusCoop = mCursor.getInt(7);
    	
    	this.tag = mCursor.getInt(8);
    	// The sn from the row is overwritten with the caller's position.
    	this.sn = sn;
    }
    

	/*====
	 * 从JSON构建
	 * */
    BeanStall2(JSONObject jo) {
		// Only the keys setInfo reads, plus id, are taken. name, tel, tag and status keep their
		// field defaults here, so name is null rather than "".
		setInfo(jo);

		inshop = true;
		id = BbgJSONUtil.getLong(jo, "id", 0);
	}
	 
	BeanStall2(long id, String name, String tel, String addr){
		this.id = id;
		this.name = name;
		this.tel = tel;
		this.addr = addr;
		
		inshop = true;
	}
	
	public void setInfo(JSONObject jo){
		this.account = BbgJSONUtil.getString(jo, "account");
		this.uid = BbgJSONUtil.getLong(jo, "uid", 0);
		this.cap = BbgJSONUtil.getString(jo, "cap");
		this.addr = BbgJSONUtil.getString(jo, "addr");
		
		this.time = BbgJSONUtil.getLong(jo, "time", 0);
		this.scoreAll = BbgJSONUtil.getInt(jo, "scoreAll", 0);
		this.scoreNum = BbgJSONUtil.getInt(jo, "scoreNum", 0);
		this.statusCoop = BbgJSONUtil.getInt(jo, "statusCoop", 1);
		
		// Each element of listTax becomes one TaxDO in order. An empty array gives a zero-length
		// taxes array.
		JSONArray jaTax = BbgJSONUtil.getJSONArray(jo, "listTax");
		int len = jaTax.length();
		taxes = new TaxDO[len];
		for(int i=0; i<len; i++)	
			taxes[i] = new TaxDO(BbgJSONUtil.getJSONObjectAt(jaTax, i));
	}
	
	void setInfo(BeanStall2 stallNew){
		this.name = stallNew.getName();
		this.addr = stallNew.getAddr();
		this.tel = stallNew.getTel();
		this.tag = stallNew.tag;
		
		this.status = stallNew.getStatus();
		this.statusCoop = stallNew.statusCoop;
		// The array reference is shared, not copied, so both instances see the same TaxDO objects.
		this.taxes = stallNew.taxes;
	}
	
	/**
	 * Rewrites time, cap and account, which setInfo(JSONObject) also sets; whichever call runs
	 * last decides their values.
	 */
	void setDetail(JSONObject jo){
		this.time = BbgJSONUtil.getLong(jo, "time", 0);
		this.cap = BbgJSONUtil.getString(jo, "cap");
		this.account = BbgJSONUtil.getString(jo, "account");
	}

	public int getStatusCoop() {
		return statusCoop;
	}

	void setStatusCoop(int statusCoop) {
		this.statusCoop = statusCoop;
	}

	public List<BeanGoods> getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(List<BeanGoods> goodsList) {
		this.goodsList = goodsList;
	}

	public final long getId() {
		return id;
	}

	public final String getAddr() {
		return addr;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final String getTel() {
		return tel;
	}

	final byte getStatus() {
		return status;
	}

	final int getTag() {
		return tag;
	}

	public boolean isNormal() {
		return statusCoop==CoopStatus.NORMAL;
	}
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	final int getScoreAll() {
		return scoreAll;
	}

	final int getScoreNum() {
		return scoreNum;
	}

	final int getScore() {
		// Integer average, truncated: scoreAll 17 over scoreNum 4 gives 4. With scoreNum 0 it
		// returns 0 instead of dividing.
		return scoreNum > 0 ? scoreAll/scoreNum : 0;
	}

	public boolean isInshop() {
		return inshop;
	}

	public void setInshop(boolean inshop) {
		this.inshop = inshop;
	}
	
	
	
	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	String getAccount() {
		return account;
	}
	String getCap() {
		return cap;
	}
	long getTime() {
		return time;
	}
	
	/**
	 * True once setInfo or setDetail has stored a non-null cap.
	 */
	boolean isInited() {
    	return cap!=null;
    }
	
}
