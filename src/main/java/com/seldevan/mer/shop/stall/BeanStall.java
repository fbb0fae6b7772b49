/*
 * Holds one stall of the current shop in memory. It can be built from a local table row, from a
 * JSON object or from plain values, and it is passed between Android components as a Parcelable.
 * Id, name, address, tel, status and tag are reached through the BaseBeanMer setters and getters.
 * This class adds cooperation status, a list position (sn), a selection flag, an in-shop flag,
 * detail fields and tax values. setInfo merges fresh data into an existing instance, and setDetail
 * fills cap, which isInited checks.
 */
package com.seldevan.mer.shop.stall;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.CoopStatus;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.app.BaseBeanMer;
import com.vellerix.mer.bean.BaseName;

import java.util.List;

import org.json.JSONObject;

public final class BeanStall extends BaseBeanMer implements BaseName, Parcelable {
	private String account, cap;
	private long time;
	private boolean checked, inshop;
	private int sn, statusCoop;
	private List<BeanGoods> goodsList;
	/**
	 * The tax fields are written only when setInfo(BeanStall) copies them from another instance,
	 * so any other instance keeps them null.
	 */
	private Integer taxType, tax;
	
	public BeanStall(){
		setName("");
	}
	
	public BeanStall(long id){
		setId(id);
		setName("");
	}
	
	/*====
	 * 从数据库构建
	 * */
    BeanStall(Cursor mCursor, int sn){ 
    	// Column indexes must follow the select in DBStall.getList: id, sn, name, addr, tel,
    	// status, inshop, status_coop, tag.
    	setId(mCursor.getLong(0));
    	
    	this.sn = mCursor.getInt(1);
    	setName(mCursor.getString(2));
    	setAddr(mCursor.getString(3));
    	setTel(mCursor.getString(4));
    	setStatus((byte)mCursor.getInt(5));
    	// A NULL inshop column counts as in shop, and any positive value counts as true.
    	if(mCursor.isNull(6)) 
    		inshop = true;
    	else
    		inshop = (mCursor.getInt(6)>0);
    	statusCoop = mCursor.getInt(7);
    	
    	this.tag = mCursor.getInt(8);
    	// The sn read from column 1 is replaced by the caller's position, so sn ends up equal to
    	// the bean's index in the list it is added to.
    	this.sn = sn;
    }
    

	/*====
	 * 从JSON构建
	 * */
    BeanStall(JSONObject jo) {
    	
    	setName(BbgJSONUtil.getString(jo, "name"));
    	setTel(BbgJSONUtil.getString(jo, "tel"));
    	setStatus(BbgJSONUtil.getByte(jo, "status", (byte) 0));
		setTag(BbgJSONUtil.getInt(jo, "tag", 0));
		setAlertRest(BbgJSONUtil.getString(jo, "alertRest"));

		// setInfo runs after the reads above and sets name, tel, status and tag again, so its
		// values and defaults win (status defaults to 1 there, against 0 above).
		setInfo(jo);

		inshop = true;
		// The id is taken last from the same object; a missing id falls back to the default 0.
		setId(BbgJSONUtil.getLong(jo, "id", 0));
	}
	 
	BeanStall(long id, String name, String tel, String addr){
		setId(id);
		setName(name);
		setTel(tel);
		setAddr(addr);
		
		// Stalls built from JSON or from plain values always start as in shop.
		inshop = true;
	}
	
	public void setInfo(JSONObject jo){
		setName(BbgJSONUtil.getString(jo, "name"));
		setStatus(BbgJSONUtil.getInt(jo, "status", 1));
		statusCoop = BbgJSONUtil.getInt(jo, "statusCoop", 1);
		setTag(BbgJSONUtil.getInt(jo, "tag", 0));
		setTel(BbgJSONUtil.getString(jo, "tel"));
		setAddr(BbgJSONUtil.getString(jo, "addr"));
	}
	
	/**
	 * Copies only the descriptive and status fields; id, sn, checked, inshop, the goods list and
	 * the detail fields of this instance are left unchanged.
	 */
	void setInfo(BeanStall stallNew){
		setName(stallNew.getName());
		setAddr(stallNew.getAddr());
		setTel(stallNew.getTel());
		this.tag = stallNew.tag;
		
		setStatus(stallNew.getStatus());
		setAlertRest(stallNew.getAlertRest());
		statusCoop = stallNew.statusCoop;
		taxType = stallNew.taxType;
		tax = stallNew.tax;
	}
	
	/**
	 * Fills the detail fields. cap is what isInited looks at, so the instance counts as inited
	 * once cap is non-null.
	 */
	void setDetail(JSONObject jo){
		time = BbgJSONUtil.getLong(jo, "time", 0);
		cap = BbgJSONUtil.getString(jo, "cap");
		account = BbgJSONUtil.getString(jo, "account");
		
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

	@Override
	public boolean isStore() {
		return false;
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
	
	Integer getTaxType() {
		return taxType;
	}
	
	Integer getTax() {
		return tax;
	}
	
	static Creator<BeanStall> getCreator() {
		return CREATOR;
	}
	
	boolean isInited() {
    	return cap!=null;
    }

	@Override
	public void init(Cursor curUser, Cursor curDpm) {
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads must follow the order in writeToParcel. Only id, name, addr, tag, checked and inshop
	 * travel, so tel, status, statusCoop, sn, detail and tax fields come back at their defaults.
	 */
	protected BeanStall(Parcel in) {
		setId(in.readLong());
		setName(in.readString());
		setAddr(in.readString());
		tag = in.readInt();
		// Both flags are stored inverted: 0x00 means true. writeToParcel writes checked=true and
		// inshop=true as 0x00.
		checked = in.readByte() == 0x00;
		inshop = in.readByte() == 0x00;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(getName());
		dest.writeString(getAddr());
		dest.writeInt(tag);
		dest.writeByte((byte) (checked ? 0x00 : 0x01));
		dest.writeByte((byte) (!inshop ? 0x01 : 0x00));
	}

	public static final Creator<BeanStall> CREATOR = new Creator<BeanStall>() {
		@Override
		public BeanStall createFromParcel(Parcel in) {
			return new BeanStall(in);
		}

		@Override
		public BeanStall[] newArray(int size) {
			return new BeanStall[size];
		}
	};
}
