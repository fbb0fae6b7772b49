/*
 * Holds one unit's price for a goods item: server and local ids, the current price, and an
 * optional original price, either of which may be null. It is filled from a JSON price entry, from
 * a database row through the Cursor constructor or through setPrice(Cursor), or edited with
 * setters. The Cursor constructor and setPrice(Cursor) read different column offsets.
 * BeanGoodsLevelPrice groups these per level.
 */
package com.seldevan.wholesale.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class BeanGoodsUnitPrice implements Cloneable
{
	private long idloc;
	private long id;
	private Integer price;

	private Integer priceOrig;

	private BeanUnit unit;

	private BeanGoodsUnitPrice(BeanUnit unit)
	{
		this.unit = unit;
	}

	BeanGoodsUnitPrice(BeanUnit unit, JSONObject jo)
	{
		this.unit = unit;

		// With a null jo, id stays 0 and both prices stay null, meaning this unit has no price.
		if (jo != null)
		{
			id = BbgJSONUtil.getLong(jo, "id", 0);
			price = BbgJSONUtil.getInt(jo, "price");

			priceOrig = BbgJSONUtil.getInt(jo, "priceOrig");
		}
	}

	public BeanGoodsUnitPrice(Cursor cur)
	{
		// Columns 1 to 4 are read and unit is left unset; priceOrig stays null when column 4 is
		// NULL.
		idloc = cur.getLong(1);
		id = cur.getLong(2);
		price = cur.getInt(3);
		if (!cur.isNull(4))
			priceOrig = cur.getInt(4);
	}

	void addSuc(JSONObject jo)
	{
		// The response maps each unit's server id, as a string, to the new price id; a missing key
		// sets id to 0.
		id = BbgJSONUtil.getLong(jo, Long.toString(unit.getId()), 0);
	}

	public final BeanUnit getUnit()
	{
		return unit;
	}

	void setUnit(BeanUnit unit)
	{
		this.unit = unit;
	}

	public final long getId()
	{
		return id;
	}

	public final void setIdloc(long idloc)
	{
		this.idloc = idloc;
	}

	public final void setId(long id)
	{
		this.id = id;
	}

	public final Integer getPrice()
	{
		return price;
	}

	public final Integer getPriceOrig()
	{
		return priceOrig;
	}

	public final void setPrice(int price)
	{
		this.price = price;
	}

	public final void clearPrice()
	{
		price = null;
	}

	public final void setPriceOrig(Integer priceOrig)
	{
		this.priceOrig = priceOrig;
	}

	void setPrice(Cursor cur)
	{
		// Same fields as the Cursor constructor but shifted one column right, to columns 2 to 5.
		// This matches the row BeanGoodsLevelPrice.setPrice reads, whose column 0 is the unit's
		// local id.
		idloc = cur.getLong(2);
		id = cur.getLong(3);
		price = cur.getInt(4);
		if (!cur.isNull(5))
			priceOrig = cur.getInt(5);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof BeanGoodsUnitPrice)
		{
			BeanGoodsUnitPrice target = (BeanGoodsUnitPrice) obj;
			// idloc and unit are ignored; nullable prices are compared through MyUtils.equal.
			if (this.id == target.id)
			{
				if (MyUtils.equal(this.price, target.price) && MyUtils.equal(this.priceOrig, target.priceOrig))
					return true;
			}
		}

		return false;
	}

	@Override
	protected BeanGoodsUnitPrice clone()
	{
		BeanGoodsUnitPrice ins;
		try
		{
			ins = (BeanGoodsUnitPrice) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			ins = new BeanGoodsUnitPrice(this.unit);
			ins.id = id;
			ins.idloc = idloc;
			ins.price = price;
			ins.priceOrig = priceOrig;
		}

		return ins;
	}
}
