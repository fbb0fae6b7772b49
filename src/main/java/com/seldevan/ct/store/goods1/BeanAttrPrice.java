/*
 * Holds the price data for one combination of attribute values of a goods item (owner), with
 * parallel arrays of attribute ids and value ids and a comma-joined display name. An instance is
 * built from a database cursor row or from a server JSON object, or it starts empty with the
 * owner's prices and is filled one position at a time through addAttrValue and addAttrValueLast.
 * getRqJo turns the prices back into a request map. equalsOfAvids, shortOfAvids and equals compare
 * combinations, and clone copies an entry for another owner.
 */
package com.seldevan.ct.store.goods1;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanPack;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.mer.goods.WgPrice;
import com.vellerix.mer.app.BaseBeanMer;
import com.vellerix.mer.app.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class BeanAttrPrice implements GoodsStatus, WgPrice.IPrice, Cloneable {
	
	private BeanGoods owner;
	/**
	 * Parallel arrays: aids[i] is the attribute id for value id avids[i].
	 */
	private long[] aids, avids;
	private StringBuilder name;
	private long id;
	/**
	 * priceStall keeps the price read from JSON so resetForStore can put it back after price
	 * changes.
	 */
	private Integer tax, price, priceOrig, priceStall;
	private BeanPack packPrice; // 临时给属性价格赋的组合价
	private int status;
	private boolean isChecked;
	
	/**
	 * Reads the columns in a fixed order: id, status, price, original price, default flag, then
	 * comma-separated value ids. A null price column leaves its field null.
	 */
	public BeanAttrPrice(Cursor cur, BeanGoods owner){
		int a;
		List<BeanGa> as;
		String[] sAvids;
		this.owner = owner; as = owner.getA0s();
		id = cur.getLong(a=0);
		status = cur.getInt(++a);
		if(!cur.isNull(++a)) price = cur.getInt(a);
		if(!cur.isNull(++a)) priceOrig = cur.getInt(a);
		isChecked = cur.getInt(++a) > 0;
		sAvids = cur.getString(++a).split(",");
		int len = sAvids.length;
		aids = new long[len];
		avids = new long[len];
		name = new StringBuilder();
		// Each value id is looked up in the owner's attributes to fill aids and name.
		for(int count = 0; count < len; count++){
			avids[count] = Long.parseLong(sAvids[count]);
			getAidAndName(as, avids[count], count, isChecked);
		}
	}
	
	/**
	 * Tries the attribute at the same index first, then scans all attributes; if none matches
	 * avid, aids[index] stays 0 and the name gets nothing. The trailing comma is dropped after the
	 * last index, so values red and XL give red,XL.
	 */
	private void getAidAndName(List<BeanGa> as, long avid, int index, boolean isDef){
		String avName = as.get(index).addAvAndFindAvNameForAp(avid, isDef);
		if(avName == null){
			int len = as.size();
			for(int count = 0; count < len; count++){
				if((avName = as.get(count).addAvAndFindAvNameForAp(avid, isDef)) != null){
					aids[index] = as.get(count).getId();
					name.append(avName).append(",");
					break;
				}
			}
		}else{
			aids[index] = as.get(index).getId();
			name.append(avName).append(",");
		}
		if(index == aids.length - 1 && name.length() > 0) name.deleteCharAt(name.length() - 1);
	}
	
	/**
	 * Starts with the owner's price, original price and pack. The caller fills each index and uses
	 * addAttrValueLast for the final one, so name ends without a comma.
	 */
	public BeanAttrPrice(BeanGoods owner, int length){
		this.owner = owner;
		aids = new long[length];
		avids = new long[length];
		name = new StringBuilder();
		price = owner.getPrice();
		priceOrig = owner.getPriceOrig();
		packPrice = owner.getBeanPack();
		status = 0;
	}
	
	void addAttrValue(int index, long aid, long avid, String value){
		aids[index] = aid;
		avids[index] = avid;
		name.append(value).append(",");
	}
	
	void addAttrValueLast(int index, long aid, long avid, String value){
		aids[index] = aid;
		avids[index] = avid;
		name.append(value);
	}
	
	BeanAttrPrice(BeanGoods owner, JSONObject jo, long[] aids, long[] avids, StringBuilder name, BaseBeanMer shop){
		this.owner = owner;
		this.name = name;
		this.aids = aids;
		this.avids = avids;
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		isChecked = BbgJSONUtil.getBoolean(jo, "def", false);
		// The byte cast wraps status values outside -128..127.
		status = (byte)BbgJSONUtil.getInt(jo, "status", 0);
		price = BbgJSONUtil.getInt(jo, "price");
		priceStall = price;
		priceOrig = BbgJSONUtil.getInt(jo, "priceOrig"); 
		long gpid = BbgJSONUtil.getLong(jo, "gpid", 0L);
		// The pack is kept only when gpid matches the owner's current pack id; otherwise packPrice
		// stays null.
		if(gpid != 0L && owner.getBeanPack() != null && gpid == owner.getBeanPack().getId()) this.packPrice = owner.getBeanPack();
	}
	
	/**
	 * Builds the request entry. avids is sent as one number when there is a single value,
	 * otherwise as a comma-joined StringBuilder, so [3, 7] gives 3,7. gpid is added only when a
	 * pack is set.
	 */
	public Map<String, Object> getRqJo(){
		Map<String, Object> joPrice = new HashMap<String, Object>();
		joPrice.put("price", price);
		joPrice.put("priceOrig", priceOrig);
		joPrice.put("status", status);
		joPrice.put("def", isChecked);
		if(avids.length != 1){
			StringBuilder sbAvids = new StringBuilder();
			for(long avid : avids){
				sbAvids.append(avid).append(",");
			}
			sbAvids.deleteCharAt(sbAvids.length() - 1);
			joPrice.put("avids", sbAvids);
		}else{
			joPrice.put("avids", avids[0]);
		}
		if(packPrice != null){
			joPrice.put("gpid", packPrice.getId());
		}
		return joPrice;
	}
	
	/**
	 * Order does not matter: true when the lengths match and every avid of target occurs in this.
	 */
	boolean equalsOfAvids(BeanAttrPrice target){
		boolean result = false;
		if(avids.length == target.avids.length){
			for(long avid : target.avids){
				if(!isIn(avids, avid)) return result;
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * True only when this has fewer value ids and still contains every value id of target.
	 */
	boolean shortOfAvids(BeanAttrPrice target){
		boolean result = false;
		if(avids.length < target.avids.length){
			for(long avid : target.avids){
				if(!isIn(avids, avid)) return result;
			}
			result = true;
		}
		return result;
	}
	
	private boolean isIn(long[] avids, long avid){
		boolean result = false;
		for(long tmp : avids){
			if(tmp == avid){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Copies id, prices, pack, status and default flag, but keeps this object's owner, ids and
	 * name.
	 */
	void setInfo(BeanAttrPrice apSource){
		id = apSource.id;
		price = apSource.price;
		priceOrig = apSource.priceOrig;
		packPrice = apSource.packPrice;
		status = apSource.status;
		isChecked = apSource.isChecked;
	}
	
	@Override
	public long getId(){
		return id;
	}
	
	@Override
	public boolean isSet(){
		// A new entry keeps id 0, so an id above zero marks an entry that came with an id.
		return id > 0;
	}
	
	public StringBuilder getName() {
		return name;
	}

	void setName(StringBuilder name) {
		this.name = name;
	}
	
	long[] getAids() {
		return aids;
	}
	
	public long[] getAvids() {
		return avids;
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status){
		this.status = status;
	}
	
	@Override
	public void setPrice(Integer price) {
		this.price = price;
	}
	
	@Override
	public Integer getPriceOrig() {
		return priceOrig;
	}
	
	@Override
	public void setPriceOrig(Integer priceOrig) {
		this.priceOrig = priceOrig;
	}
	
	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	@Override
	public String getUnit(){
		return owner.getUnit();
	}
	
	@Override
	public void setUnit(String unit){
		owner.setUnit(unit);
	}

	@Override
	public Integer getPrice() {
		return price;
	}
	
	void resetForStore(){
		price = priceStall;
	}
	
	void setPricePack(BeanPack pack){
		packPrice = pack;
	}
	
	@Override
	public int hashCode(){
		// Hashing only the length stays consistent with equals, because equal objects must have
		// avids of the same length.
		return avids.length;
	}
	
	@Override
	public boolean equals(Object o){
		boolean same = false;
		if(o instanceof BeanAttrPrice){
			BeanAttrPrice target = (BeanAttrPrice)o;
			long[] avidsTar = target.avids;
			if(avids.length == avidsTar.length){
				for(int count = 0; count < avids.length; count++) if(avids[count] != avidsTar[count]) return same;
				if(
					MyUtils.equal(price, target.price) 
					&& MyUtils.equal(priceOrig, target.priceOrig)
					&& status == target.status
					&& isChecked == target.isChecked
					&& packPrice == target.packPrice
				) same = true;
			}
		}
		return same;
	}
	
	/**
	 * Copies the arrays and the name so edits on the clone leave this entry alone; the pack object
	 * is shared. Returns null only if cloning throws.
	 */
	public BeanAttrPrice clone(BeanGoods owner){
		BeanAttrPrice price;
		try {
			price = (BeanAttrPrice) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		price.owner = owner;
		price.aids = aids.clone();
		price.avids = avids.clone();
		price.name = new StringBuilder(name);
		return price;
	}

	public BeanPack getPackPrice() {
		return packPrice;
	}
}
