/*
 * Parses a parent entry with its id, name, tel and a "shops" array, turning each shop object into
 * a CustomerDO kept in array order, and acts as a category for AdapterCata. The child CustomerDOs
 * are built without an sn, so each one's sn stays 0.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.adapter.AdapterCata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomerFatherDO implements AdapterCata.Cata
{
	private long id;
	private String name, tel;
	private List<CustomerDO> customers;

	CustomerFatherDO(JSONObject jo)
	{
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "shops");
		int len = ja.length();
		// Sized to the shop count; getCustomers returns this same list rather than a copy.
		customers = new ArrayList<CustomerDO>(len);
		for (int i = 0; i < len; i++)
			customers.add(new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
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

	String getTel()
	{
		return tel;
	}

	final List<CustomerDO> getCustomers()
	{
		return customers;
	}
}
