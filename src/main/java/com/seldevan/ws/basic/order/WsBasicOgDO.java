/*
 * Holds one ordered goods line: its count, price, ids, tag and the supplier's and signer's
 * quantity adjustments. It is built either from a supply goods bean or from a server JSON object,
 * and the JSON form reads norms and prodDays only when extra keys are present. getNumText combines
 * the count with whichever adjustment applies to produce display text. clone gives a shallow copy
 * that shares the prodDays list.
 */
package com.seldevan.ws.basic.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.supply.basic.GoodsProdDayDO;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WsBasicOgDO implements Cloneable
{
	/** 不需要买家审批的商品，仅需要供方手动操作才能加商品数量 */
	public static final byte	TAG_IMM_MAKE	= 2;
	/** 商品有上传过 */
	public final static byte	TAG_KEEP_UPLOADED	= 1;
	
	/** 需要买家继续确认再保存 */
	public final static byte	TAG_NEED_KEEP	= 0x40;
	
	/** 从供方接到的总数 */
	private short			num;
	/** 订购价 */
	private int							price;
	/** 商品id */
	private long						gid;
	/** 商品名 */
	private String						name;
	/** 单位 */
	private String						unit;
	/** 规格 */
	private String						norms;
	/** 在服务器数据库中的id */
	private long						id;
	/** 标记 */
	private byte						tag;
	/** 供方手工调整的数量+n|-n */
	private short						numChangedHandout;
	/** 签收时的数量，null为没有签收调整数量 */
	private Short						numChangedSign;
	/** 加工当日的商品配置 */
	private List<GoodsProdDayDO>					prodDays;
	
	/**
	 * Copies the basic goods fields and narrows the count to a short. The id, tag and handout
	 * adjustment stay at zero, and numChangedSign, norms and prodDays stay null.
	 */
	public WsBasicOgDO(BeanSupplyGoodsWsBasic goods)
	{
		num=(short) goods.getNum();
		price=goods.getPrice();
		gid=goods.getId();
		name=goods.getName();
		unit=goods.getUnit();
		norms=goods.getNorms();
	}

	/**
	 * Missing keys fall back to 0 for the numeric fields. numChangedSign is read without a
	 * default, so it stays null when absent, meaning no adjustment at signing.
	 */
	WsBasicOgDO(JSONObject jo)
	{
		num=(short) BbgJSONUtil.getInt(jo,"num",0);
		name=BbgJSONUtil.getString(jo,"name");
		unit=BbgJSONUtil.getString(jo,"unit");
		price=BbgJSONUtil.getInt(jo,"price",0);
		gid=BbgJSONUtil.getLong(jo,"gid",0L);
		id=BbgJSONUtil.getLong(jo,"id",0L);
		tag=(byte) BbgJSONUtil.getInt(jo,"tag",0);
		numChangedHandout=BbgJSONUtil.getShort(jo,"numChangedHandout",(short) 0);
		numChangedSign=BbgJSONUtil.getShort(jo,"numChangedSign");
		// norms and prodDays are read only when the object has more than seven keys. Otherwise
		// both stay null.
		if (jo.length()>7)
		{// 扩展字段
			norms=BbgJSONUtil.getString(jo, "norms");
			JSONArray jaProdDay=BbgJSONUtil.getJSONArray(jo, "prodDays");
			if (jaProdDay!=null)
			{
				int lenDay=jaProdDay.length();
				prodDays=new ArrayList<GoodsProdDayDO>(lenDay);
				for (int i=0;i<lenDay;i++)
				{
					prodDays.add(new GoodsProdDayDO(BbgJSONUtil.getJSONObjectAt(jaProdDay, i)));
				}
			}
		}
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id=id;
	}

	public int getPrice()
	{
		return price;
	}

	public void setPrice(int price)
	{
		this.price=price;
	}

	public short getNum()
	{
		return num;
	}
	
	void addNum(short num)
	{
		this.num+=num;
	}

	CharSequence getNumText()
	{
		// A non-null numChangedSign takes precedence over numChangedHandout. For example, num=3
		// with a null sign and a zero handout gives "3". A handout of -50 with a null sign gives
		// getMoneyNum(250), which is 3*100-50. A sign of 0 gives "3" again.
		return numChangedSign==null?(numChangedHandout==0?Short.toString(num):MyUtils
				.getMoneyNum(num*100+numChangedHandout)):numChangedSign==0?Short.toString(num):MyUtils
				.getMoneyNum(num*100+numChangedSign);
	}

	final short getNumChangedHandout()
	{
		return numChangedHandout;
	}

	final void setNumChangedHandout(Short numChangedHandout)
	{
		// Adds to the stored adjustment instead of replacing it, so calls with +5 and then -2
		// leave +3.
		this.numChangedHandout+=numChangedHandout;
	}

	final Short getNumChangedSign()
	{
		return numChangedSign;
	}

	public long getGid()
	{
		return gid;
	}

	public void setGid(Long gid)
	{
		this.gid=gid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name=name;
	}

	public String getUnit()
	{
		return unit;
	}
	
	public CharSequence getUnitWithNorms()
	{
		// A unit of "kg" with norms "5" gives "kg(5)". Null or empty norms return the unit alone.
		return norms==null || norms.length()==0?unit:new StringBuilder(unit).append("(").append(norms).append(")");
	}
	
	final byte getTag()
	{
		return tag;
	}

	final void setTag(byte tag)
	{
		this.tag=tag;
	}

	final List<GoodsProdDayDO> getProdDays()
	{
		return prodDays;
	}

	final void setProdDays(List<GoodsProdDayDO> prodDays)
	{
		this.prodDays=prodDays;
	}

	@Override
	protected WsBasicOgDO clone()
	{
		WsBasicOgDO wbodo;
		try
		{
			// Object.clone copies field by field, so the copy shares the same prodDays list. If
			// cloning throws, this same instance is returned.
			wbodo=(WsBasicOgDO) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			wbodo=this;
		}
		return wbodo;
	}
}
