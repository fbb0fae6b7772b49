/*
 * Holds one purchase contract parsed from a JSON object, where each missing number defaults to 0.
 * Amounts are in cents and dates in milliseconds. The remaining amount is derived from total and
 * used rather than stored. isAlert drives the red colouring in AdapterContract.
 */
package com.seldevan.contract;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanContractBuy{
	public static final byte STATUS_NORMAL=0;//正常
	public static final byte STATUS_ALERT=3;//注意
	public static final byte STATUS_FINISH=9;//已结束
	
	private long id,a,b;
	private String bname;
	/**毫秒*/
	private long begin,end;
	/**分*/
	private int total,used;
	private String mark;
	private byte status;
	
	public BeanContractBuy(final JSONObject jo){
		id=BbgJSONUtil.getLong(jo, "id", 0);
		a=BbgJSONUtil.getLong(jo, "a", 0);
		b=BbgJSONUtil.getLong(jo, "b", 0);
		bname=BbgJSONUtil.getString(jo, "bname");
		begin=BbgJSONUtil.getLong(jo, "begin", 0);
		end=BbgJSONUtil.getLong(jo, "end", 0);
		total=BbgJSONUtil.getInt(jo, "total", 0);
		used=BbgJSONUtil.getInt(jo, "used", 0);
		mark=BbgJSONUtil.getString(jo, "mark");
		// Read as an int and narrowed to byte to match the status constants.
		status=(byte)BbgJSONUtil.getInt(jo, "status", 0);
	}
	
	public final long getId(){
		return id;
	}
	
	public final long getA(){
		return a;
	}
	
	public final long getB(){
		return b;
	}
	
	public final String getBname(){
		return bname;
	}
	
	/**毫秒*/
	public final long getBegin(){
		return begin;
	}
	
	/**毫秒*/
	public final long getEnd(){
		return end;
	}
	
	public final int getTotal(){
		return total;
	}
	
	public final int getUsed(){
		return used;
	}
	
	public final void setUsed(int used){
		this.used=used;
	}
	
	/**
	 * Clamped at zero when usage exceeds the total; total 1000 and used 1200 gives 0, not -200.
	 */
	public final int getRemain(){
		int remain=total-used;
		if(remain<=0)remain=0;
		return remain;
	}
	
	public final String getMark(){
		return mark;
	}
	
	public final byte getStatus(){
		return status;
	}
	
	public final void setStatus(byte status){
		this.status=status;
	}
	
	public final boolean isAlert(){
		return status==STATUS_ALERT;
	}
}
