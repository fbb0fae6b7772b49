/*
 * Describes a packing unit of a goods item: its name, how many base units it holds, server and
 * local ids, and an optional price. Units come from JSON, from a database row, or are made by
 * name. getCont and getContSmallBase render how one unit converts to a smaller one. Two units
 * count as equal when name and count match, whatever their ids.
 */
package com.seldevan.wholesale.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class BeanUnit implements Cloneable
{
	private long idloc;
	private long id;
	private String name;
	private int num;
	private Integer price;

	public BeanUnit(JSONObject jo)
	{
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		num = BbgJSONUtil.getInt(jo, "num", 0);
		// price stays null unless the key is present with a non-null value.
		if (jo.has("price") && !jo.isNull("price"))
			price = BbgJSONUtil.getInt(jo, "price", 0);
	}

	public BeanUnit(Cursor cur)
	{
		// Columns 0 to 3 are read; price is not in the row and stays null.
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		name = cur.getString(2);
		num = cur.getInt(3);
	}

	public BeanUnit(String name)
	{
		this.name = name;
	}

	public BeanUnit(String name, int num)
	{
		this.name = name;
		this.num = num;
	}

	public final long getIdloc()
	{
		return idloc;
	}

	public final void setIdloc(long idloc)
	{
		this.idloc = idloc;
	}

	public long getId()
	{
		return id;
	}

	public final void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public int getNum()
	{
		return num;
	}

	public final Integer getPrice()
	{
		return price;
	}

	public void setPrice(Integer price)
	{
		this.price = price;
	}

	public void setNum(int num)
	{
		this.num = num;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** 返回如：1袋=30包。 */
	public StringBuilder getContSmallBase(CharSequence unitSmall)
	{
		// The count goes through MyUtils.getTextDot1, while getCont appends the raw int and takes
		// the small unit's name from a BeanUnit.
		return new StringBuilder("1").append(this.name).append("=").append(MyUtils.getTextDot1(this.num)).append(unitSmall);
	}

	/** 返回如：1盒=12包。 */
	public StringBuilder getCont(BeanUnit unitSmall)
	{
		return new StringBuilder("1").append(this.name).append("=").append(this.num).append(unitSmall.name);
	}

	@Override
	public int hashCode()
	{
		// Hashes on num alone, which equal units always share because equals requires the same
		// num.
		return num;
	}

	// 同名同量即视为同一单位。
	@Override
	public boolean equals(Object o)
	{
		return o instanceof BeanUnit ? name.equals(((BeanUnit) o).name) && num == ((BeanUnit) o).num : false;
	}

	@Override
	public BeanUnit clone()
	{
		BeanUnit unit;

		try
		{
			unit = (BeanUnit) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			unit = new BeanUnit(name, num);
			unit.id = this.id;
			unit.price = this.price;
		}

		return unit;
	}
}
