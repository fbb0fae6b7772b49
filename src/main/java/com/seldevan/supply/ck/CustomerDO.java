/*
 * Holds one customer parsed from either a JSON object or a positional JSON array, and serves it to
 * list adapters and the supply statistics screen. sn is an ordering number set by the caller.
 * getStatCustomer reshapes the data into the basic-package CustomerDO, and
 * initStatSupplyCustomerRs keeps, per customer, a cache of statistics results keyed by time range.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterStatSupply;
import com.vellerix.mer.bean.BaseName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerDO implements AdapterStatSupply.IOrg, BaseName, ActStatSupplyCustomer.IStatSupplyCustomer
{
	private long id;
	private String name, tel, addr;
	private int sn;

	CustomerDO(JSONObject jo)
	{
		// A missing id falls back to 0; sn stays 0 unless the two-argument constructor or setSn
		// sets it.
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		addr = BbgJSONUtil.getString(jo, "addr");
	}

	CustomerDO(JSONObject jo, int i)
	{
		this(jo);
		sn = i;
	}

	/**
	 * Positional form: index 0 is the name, 1 the tel and 2 the id, and addr is not read. If an
	 * element is missing or has the wrong type, parsing stops there: earlier fields keep their
	 * values and later ones stay null or 0.
	 */
	CustomerDO(JSONArray ja)
	{
		try
		{
			name = ja.getString(0);
			tel = ja.getString(1);
			id = ja.getLong(2);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final long getId()
	{
		return id;
	}

	@Override
	public final String getName()
	{
		return name;
	}

	String getTel()
	{
		return tel;
	}

	String getAddr()
	{
		return addr;
	}

	int getSn()
	{
		return sn;
	}

	/** This customer as the statistics screen takes it (ActStatSupplyCustomer.setCustomer). */
	com.seldevan.supply.basic.CustomerDO getStatCustomer()
	{
		JSONObject jo = new JSONObject();
		try
		{
			// Uses the same keys the JSONObject constructor reads, so the basic CustomerDO gets
			// all four fields plus this sn.
			jo.put("id", id).put("name", name).put("tel", tel).put("addr", addr);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return new com.seldevan.supply.basic.CustomerDO(jo, sn);
	}

	void setSn(int sn)
	{
		this.sn = sn;
	}

	//IStatSupplyCustomer implements

	private Map<WdQueryDay.BeanTimeRangeQuery, Object> rsStat;

	@Override
	public Map<WdQueryDay.BeanTimeRangeQuery, Object> initStatSupplyCustomerRs()
	{
		// Created lazily once; every later call returns the same map, so cached results last as
		// long as this object.
		if (rsStat == null)
			rsStat = new HashMap<WdQueryDay.BeanTimeRangeQuery, Object>();
		return rsStat;
	}
}
