/*
 * Holds one goods item: id, name, integer price, unit, description and a status byte. It is built
 * from a JSON object, from explicit values after a save, or as a placeholder. GoodsActCk changes
 * it in place through set once the server accepts an edit.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

final class GoodsDO implements BaseName
{
	private long id;
	private String name, unit, abs;
	private int price;
	private byte status;

	/**
	 * Placeholder: name and unit both show the "unknown" string, while id and price stay 0.
	 */
	GoodsDO()
	{
		name = unit = MyUtils.getString(R.string.unknown);
	}

	GoodsDO(long id, String name, int price, String unit, String abs)
	{
		this.id = id;
		set(name, price, unit, abs);
	}

	GoodsDO(JSONObject jo)
	{
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		price = BbgJSONUtil.getInt(jo, "price", 0);
		unit = BbgJSONUtil.getString(jo, "unit");
		abs = BbgJSONUtil.getString(jo, "abs");
		// Status is read as an int and narrowed to a byte; a missing value gives 0.
		status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
	}

	/**
	 * Id is not part of set, so an edit keeps the item's identity.
	 */
	void set(String name, int price, String unit, String abs)
	{
		this.name = name;
		this.price = price;
		this.unit = unit;
		this.abs = abs;
	}

	final long getId()
	{
		return id;
	}

	@Override
	public final String getName()
	{
		return name;
	}

	final int getPrice()
	{
		return price;
	}

	final String getUnit()
	{
		return unit;
	}

	final String getAbs()
	{
		return abs;
	}

	final byte getStatus()
	{
		return status;
	}

	final void setStatus(byte status)
	{
		this.status = status;
	}
}
