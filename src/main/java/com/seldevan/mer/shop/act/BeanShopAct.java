/*
 * Holds one shop activity: its server id, a type from ActType, a premise from Premise, a begin and
 * end time, and two amounts, point and num. It is built either with defaults for the add dialog or
 * from one element of the server's "data" array. It also formats its own description and scene
 * label for the list rows and the message dialog.
 */
package com.seldevan.mer.shop.act;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class BeanShopAct implements ActType
{
	/**
	 * Stays null until the server assigns an id or one is copied from an existing entry, because
	 * the no-arg constructor leaves it unset.
	 */
	private Long id;
	private int type; //优惠类型
	private int premise;	//!优惠前提
	private long timeBegin;
	private long timeEnd;
	private int point = 0;
	private int num;
	
	/** 获取一个新的实例*/
	BeanShopAct()
	{
		// Defaults to a permanent activity starting today; the dialog overwrites both times
		// through setTime before saving.
		timeBegin = MyUtils.getTodayBegin();
		timeEnd = 253402271999999L;
	}
	
	/** 
	 * 使用json 来初始化 
	 * @param jo 
	 * 	{
			id: long
			type: int
			premise: int
			timeBegin: long
			timeEnd: long
			tip: { num: int, point: int}
		}
	 */
	BeanShopAct(JSONObject jo)
	{
		id = BbgJSONUtil.getLong(jo, "id");
		
		// point and num come from the nested "tip" object, the same layout packRqActData sends.
		// Missing values become 0.
		JSONObject joTip = BbgJSONUtil.getJSONObject(jo, "tip");
		point = BbgJSONUtil.getInt(joTip, "point", 0);
		type = BbgJSONUtil.getInt(jo, "type", 0);
		premise = BbgJSONUtil.getInt(jo, "premise", 0);
		num = BbgJSONUtil.getInt(joTip, "num", 0);
		
		timeBegin = BbgJSONUtil.getLong(jo, "timeBegin", 0L);
		// A missing end is read as permanent.
		timeEnd = BbgJSONUtil.getLong(jo, "timeEnd", 253402271999999L);
	}
	
	Long getId()					{	return id;	}
	void setId(Long id)				{	this.id = id;	}

	int getPoint()				{	return point;	}
	int getPremise()			{	return premise;		}
	void setPremise(int premise){	this.premise = premise;	}
	int getType()				{	return type;	}
	int getNum()				{	return num;	}
	
	/**
	 * The argument order is type, num, point, so callers pass num before point.
	 */
	void set(int type, int num, int point)
	{
		this.type = type;
		this.num = num;
		this.point = point;
	}
	
	void setTime(long timeBegin, long timeEnd)
	{
		this.timeBegin = timeBegin;
		this.timeEnd = timeEnd;
	}
	
	long getTimeBegin()		{	return timeBegin;	}
	long getTimeEnd()		{	return timeEnd;		}
	
	String getContent(Resources resources)
	{	return getContent(resources, type, point, num);	}
	
	/**
	 * Joins localized fragments around the amounts. point is always the threshold after the "full"
	 * text, and num is the discount number for ACT_TYPE_DISCOUNT or the subtracted amount for the
	 * two subtract types.
	 */
	public static String getContent(Resources resources, int type, Integer point, Integer num)
	{
		StringBuilder result = new StringBuilder();
		switch (type) 
		{
		case ACT_TYPE_DISCOUNT:
			result.append(resources.getString(R.string.full))
			.append(MyUtils.getMoneyWithLabel(point))
			.append(resources.getString(R.string.make))
			.append(MyUtils.getMoneyNum(num))
			.append(resources.getString(R.string.discount));
			break;
		case ACT_TYPE_SUB:
			result.append(resources.getString(R.string.full))
			.append(MyUtils.getMoneyWithLabel(point))
			.append(resources.getString(R.string.substrict))
			.append(MyUtils.getMoneyWithLabel(num));
			break;
		case ACT_TYPE_SUB_PER://满减每次
			result.append(resources.getString(R.string.full_per))
			.append(MyUtils.getMoneyWithLabel(point))
			.append(resources.getString(R.string.substrict))
			.append(MyUtils.getMoneyWithLabel(num));
			break;
		// An unknown type gives an empty description rather than partial text.
		default:
			return "";
		}
		
		return result.toString();
	}
	
	int getTypedResId()
	{
		int resId;
		switch (premise) 
		{
		case Premise.DIS_PREMISE_NEW:
			resId = R.string.sa_scene_new;
			break;
		default:
			resId = com.seldevan.common.R.string.empty;
			break;
		}
		
		return resId;
	}
	
	/**
	 * The end must be strictly after the begin, so equal times are illegal.
	 */
	boolean isLegal()
	{
		return timeEnd > timeBegin;
	}
}
