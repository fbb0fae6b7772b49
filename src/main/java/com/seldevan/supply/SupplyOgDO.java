/*
 * Models one goods line of a supply order: name, quantity, unit with an optional specification,
 * price, and two optional quantity adjustments, one from handout and one from sign-off. It is
 * built directly, from a compact positional JSON array used in order lists, or from a full JSON
 * object that also carries production days and a change log. The object form takes the sign-off
 * adjustment from the logged-in user's newest check entry in that log.
 */
package com.seldevan.supply;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.supply.basic.GoodsProdDayDO;
import com.vellerix.mer.adapter.AdapterOgNoComp;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SupplyOgDO implements AdapterOgNoComp.Og
{
	private long id, gid;
	private String name, unit, norms;

	private int num, price;
	private List<SupplyOgNumLogDO> numLogs;
	private List<GoodsProdDayDO> prodDays;
	private short numChangedHandout;
	/**
	 * Null means no sign-off adjustment was received, and readers then fall back to
	 * numChangedHandout.
	 */
	private Short numChangedSign;

	public SupplyOgDO(String name, int num, String unit, int price)
	{
		this.name = name;
		this.num = num;
		this.unit = unit;
		this.price = price;
	}

	/**
	 * Reads the array by position as [name, num, unit, handout, sign], so price stays 0 and sign
	 * stays null when index 4 is absent. org.json's isNull treats an out-of-range index as null,
	 * so a three-element array also parses. A malformed array is logged and leaves the object
	 * partly filled.
	 */
	public SupplyOgDO(JSONArray ja)
	{
		try
		{
			this.name = ja.getString(0);
			this.num = ja.getInt(1);
			this.unit = ja.getString(2);
			if (!ja.isNull(3))
				this.numChangedHandout = (short) ja.getInt(3);
			if (ja.length() > 4 && !ja.isNull(4))
				this.numChangedSign = (short) ja.getInt(4);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	SupplyOgDO(JSONObject jo)
	{
		this.id = BbgJSONUtil.getLong(jo, "id", 0);
		this.gid = BbgJSONUtil.getLong(jo, "gid", 0);
		this.name = BbgJSONUtil.getString(jo, "name");
		this.unit = BbgJSONUtil.getString(jo, "unit");
		this.norms = BbgJSONUtil.getString(jo, "norms");
		this.num = BbgJSONUtil.getInt(jo, "num", 0);
		this.price = BbgJSONUtil.getInt(jo, "price", 0);
		this.numChangedHandout = (short) BbgJSONUtil.getInt(jo, "numChangedHandout", 0);
		if (jo.has("numChangedSign") && !jo.isNull("numChangedSign"))
			this.numChangedSign = (short) BbgJSONUtil.getInt(jo, "numChangedSign", 0);

		JSONArray jaProdDay = BbgJSONUtil.getJSONArray(jo, "prodDays");
		if (jaProdDay != null)
		{
			int lenDay = jaProdDay.length();
			this.prodDays = new ArrayList<GoodsProdDayDO>(lenDay);
			for (int i = 0; i < lenDay; i++)
				this.prodDays.add(new GoodsProdDayDO(BbgJSONUtil.getJSONObjectAt(jaProdDay, i)));
		}

		JSONArray jaNumLogs = BbgJSONUtil.getJSONArray(jo, "numLogs");
		if (jaNumLogs != null)
		{
			int len = jaNumLogs.length();
			this.numLogs = new ArrayList<SupplyOgNumLogDO>(len);
			// Keeps the OP_CHECK entry with the highest id among those written by the logged-in
			// user (ShopBean uid), and its numChanged replaces the numChangedSign read above. For
			// example, matching entries with ids 7 and 9 give entry 9's value. If no entry
			// matches, the JSON field stands.
			SupplyOgNumLogDO latest = null;
			long uid = ShopBean.getIns().getUid();

			for (int i = 0; i < len; i++)
			{
				SupplyOgNumLogDO numLog = new SupplyOgNumLogDO(BbgJSONUtil.getJSONObjectAt(jaNumLogs, i));
				this.numLogs.add(numLog);

				if (numLog.getOp() == SupplyOgNumLogDO.OP_CHECK)
					if (numLog.getUid() == uid)
						if (latest == null || numLog.getId() > latest.getId())
							latest = numLog;
			}
			if(latest != null)
				this.numChangedSign = latest.getNumChanged();
		}
	}

	public long getId()
	{
		return this.id;
	}

	public long getGid()
	{
		return this.gid;
	}

	public String getName()
	{
		return this.name;
	}

	public int getNum()
	{
		return this.num;
	}

	/**
	 * The specification is added in parentheses when present: unit "kg" with norms "5" gives
	 * "kg(5)".
	 */
	public CharSequence getUnit()
	{
		if (this.norms == null || this.norms.length() == 0)
			return this.unit;
		else
			return new StringBuilder(this.unit).append("(").append(this.norms).append(")");
	}

	public String getUnitRaw()
	{
		return this.unit;
	}

	/**
	 * SupplyOrderDO calls this when it merges a line with the same name, so only the quantity is
	 * combined.
	 */
	void addNum(int numChanged)
	{
		this.num += numChanged;
	}

	public final int getPrice()
	{
		return this.price;
	}

	public final short getNumChangedHandout()
	{
		return this.numChangedHandout;
	}

	/**
	 * A non-null sign-off adjustment wins over the handout one, and a zero adjustment prints the
	 * bare integer. Otherwise num is scaled by 100 and the adjustment is added, so num 3 with
	 * adjustment 50 passes 350 to MyUtils.getMoneyNum.
	 */
	public CharSequence getNumText()
	{
		return (this.numChangedSign == null) ? 
				this.numChangedHandout == 0 ? Integer.toString(this.num)
				: MyUtils.getMoneyNum((this.num * 100 + this.numChangedHandout)) 
				: this.numChangedSign == 0 ? Integer.toString(this.num)
				: MyUtils.getMoneyNum(this.num * 100 + this.numChangedSign);
	}

	final List<GoodsProdDayDO> getProdDays()
	{
		return this.prodDays;
	}

	public final Short getNumChangedSign()
	{
		return this.numChangedSign;
	}

	public final void setNumChangedSign(Short numChangedSign)
	{
		this.numChangedSign = numChangedSign;
	}
}
