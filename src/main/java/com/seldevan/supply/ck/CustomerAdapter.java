/*
 * Backs a customer ListView whose rows show name and address, in one of two modes fixed at
 * construction. With the three-argument constructor, each row shows a checkbox whose state lives
 * in a boolean array owned by the caller and indexed by position. With the two-argument form,
 * tapping a row opens ActStatSupplyCustomer for that customer's id. replaceCustomers swaps the
 * list in place and refreshes the view, so in checkbox mode the array must stay at least as long
 * as the list.
 */
package com.seldevan.supply.ck;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldevan.supply.ActStatSupplyCustomer;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

final class CustomerAdapter extends BaseAdapter
{
	/**
	 * Fixed at construction: a row only gets a checkbox reference when it is inflated while this
	 * is true, so it must not change once rows exist.
	 */
	private boolean _showCheckBox;
	/**
	 * Shared with the caller, not copied: each toggle writes straight into it, so the caller reads
	 * the selection from the same array, with index i matching list position i.
	 */
	private boolean[] _arrChecked;
	private LayoutInflater _inf;
	/**
	 * Filled by addAll, so later edits to a caller's list don't show until replaceCustomers is
	 * called again.
	 */
	private List<CustomerDO> _customers = new ArrayList<CustomerDO>();

	CustomerAdapter(Context mContext, List<CustomerDO> customers)
	{
		_inf = LayoutInflater.from(mContext);
		if (customers != null)
			_customers.addAll(customers);
	}

	CustomerAdapter(Context mContext, List<CustomerDO> customers, boolean[] arrChecked)
	{
		this(mContext, customers);
		_showCheckBox = true;
		_arrChecked = arrChecked;
	}

	@Override
	public int getCount()
	{
		return _customers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return _customers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Position doubles as the id, so ids shift whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		final ViewHolder holder;
		// Views are inflated and looked up only for new rows; a recycled row reuses the holder
		// kept in its tag.
		if (v == null)
		{
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.ck_customer_item, null);
			v.setTag(holder);
			holder.tvName = (TextView) v.findViewById(R.id.cci_tv_name);
			holder.tvAddr = (TextView) v.findViewById(R.id.cci_tv_addr);
			if (_showCheckBox)
			{
				holder.cb = (CheckBox) v.findViewById(R.id.cci_cb);
				holder.cb.setVisibility(View.VISIBLE);
			}
		} else
			holder = (ViewHolder) v.getTag();

		final CustomerDO customer = _customers.get(position);

		holder.tvName.setText(customer.getName());
		holder.tvAddr.setText(customer.getAddr());
		if (_showCheckBox)
		{
			holder.cb.setChecked(_arrChecked[position]);
			// The listener is rebound on every bind so it captures this row's current position and
			// holder; a tap flips the array entry and mirrors it in the box.
			v.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					_arrChecked[position] = !_arrChecked[position];
					holder.cb.setChecked(_arrChecked[position]);
				}

			});
		} else
		{
			//点击整行
			v.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)

				{
					// The context is the one given to the constructor, taken back from the
					// inflater.
					Intent intent = new Intent(_inf.getContext(), ActStatSupplyCustomer.class);
					intent.putExtra(ActStatSupplyCustomer.INTENT_ID, customer.getId());
					_inf.getContext().startActivity(intent);
				}

			});
		}
		return v;
	}

	void replaceCustomers(List<CustomerDO> customers)
	{
		_customers.clear();
		if (customers != null)
			_customers.addAll(customers);
		notifyDataSetChanged();
	}

	/**
	 * The array is set before the list so the notify inside replaceCustomers already binds against
	 * the new array.
	 */
	void replaceCustomers(List<CustomerDO> customers, boolean[] arrChecked)
	{
		_arrChecked = arrChecked;
		replaceCustomers(customers);
	}

	private class ViewHolder
	{
		TextView tvName, tvAddr;
		CheckBox cb;
	}
}
