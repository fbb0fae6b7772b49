/*
 * Records one purchase line of a goods item: buy price, quantity, unit name, and the stock that
 * quantity makes in base units, linked to its purchase record. It is built from a server JSON
 * object, from a local database row completed later by setDetail, or fresh for a given purchase.
 * The first two search LogicPutin's purchase list for the matching record, by server id for JSON
 * and by local id for cursor rows. addSuc takes the server id from a response's "gpid" key.
 */
package com.seldevan.wholesale.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.putin.BeanPutin;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

import org.json.JSONObject;

/** 商品的进货记录。 */
public final class BeanGoodsPutin implements Cloneable
{
	private ModulePutin.IPutin goods;
	private long idloc;
	private long id;
	private int priceBuy;
	private int num;
	
	/** 折算为基本单位后的数量。 */
	private int stock;
	
	private String unit;
	private BeanPutin putIn;

	/** 由网络数据构建。*/
	public BeanGoodsPutin(JSONObject jo, ModulePutin.IPutin goods)
	{
		this.goods = goods;
		this.id = BbgJSONUtil.getLong(jo, "id", 0);
		priceBuy = BbgJSONUtil.getInt(jo, "priceBuy", 0);
		num = BbgJSONUtil.getInt(jo, "num", 0);
		stock = BbgJSONUtil.getInt(jo, "stock", 0);
		this.unit = BbgJSONUtil.getString(jo, "unit");
		// putIn stays null when no purchase in the list has this id.
		long putinId = BbgJSONUtil.getLong(jo, "fk", 0);
		List<BeanPutin> listPutin = LogicPutin.getIns().getPutinList();
		int len = listPutin.size();
		for (int i = 0; i < len; i++)
		{
			if (listPutin.get(i).getId() == putinId)
			{
				putIn = listPutin.get(i);
				break;
			}
		}
	}

	/** 从本地数据库中读取。*/
	public BeanGoodsPutin(Cursor cur, ModulePutin.IPutin goods)
	{
		this.goods = goods;
		// This row supplies only ids, stock and the purchase's local id; price, quantity and unit
		// stay zero or null until setDetail is called.
		this.idloc = cur.getLong(0);
		this.id = cur.getLong(1);
		stock = cur.getInt(2);
		long putinId = cur.getLong(3);
		List<BeanPutin> listPutin = LogicPutin.getIns().getPutinList();
		int len = listPutin.size();
		for (int i = 0; i < len; i++)
		{
			if (listPutin.get(i).getIdloc() == putinId)
			{
				putIn = listPutin.get(i);
				break;
			}
		}
	}

	public BeanGoodsPutin(ModulePutin.IPutin goods, BeanPutin putIn)
	{
		this.goods = goods;
		this.putIn = putIn;
	}

	public void setDetail(Cursor cur)
	{
		// Columns 0 to 2 are read as buy price, quantity and unit name.
		priceBuy = cur.getInt(0);
		num = cur.getInt(1);
		unit = cur.getString(2);
	}

	void addSuc(JSONObject joRs)
	{
		id = BbgJSONUtil.getLong(joRs, "gpid", 0);
	}

	public void setPriceBuy(int price)
	{
		priceBuy = price;
	}

	public void setNum(int num, BeanUnit unitMax)
	{
		this.num = num;
		// stock is the quantity times how many base units unitMax holds, so 3 of a unit holding 12
		// gives 36. With no unitMax, or a count of 0 or less, stock equals num.
		if (unitMax != null && unitMax.getNum() > 0)
			stock = num * unitMax.getNum();

		else
			stock = num;
	}

	public final long getIdloc()
	{
		return idloc;
	}

	public final void setIdloc(long idloc)
	{
		this.idloc = idloc;
	}

	public final long getId()
	{
		return id;
	}

	public int getPriceBuy()
	{
		return priceBuy;
	}

	public int getNum()
	{
		return num;
	}

	public int getStock()
	{
		return stock;
	}

	public final String getUnit()
	{
		return unit;
	}

	public ModulePutin.IPutin getGoods()
	{
		return goods;
	}

	public BeanPutin getPutIn()
	{
		return putIn;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof BeanGoodsPutin)
		{
			BeanGoodsPutin target = (BeanGoodsPutin) obj;
			// Only the purchase figures and unit name are compared; ids, goods and purchase record
			// are ignored.
			if (priceBuy == target.priceBuy && num == target.num && target.stock == stock && MyUtils.equal(unit, target.unit))
				return true;
		}

		return false;
	}

	@Override
	public BeanGoodsPutin clone()
	{
		try
		{
			// Shallow copy: goods and putIn are shared with the original.
			return (BeanGoodsPutin) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}

		return null;
	}
}
