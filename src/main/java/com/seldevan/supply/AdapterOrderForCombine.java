/*
 * Renders supply orders as compact rows for a combined-order list, each showing meal text, day,
 * total and a goods summary. Rows are recycled through a ViewHolder kept on the view tag, and the
 * option and status views of the shared row layout are hidden.
 */
package com.seldevan.supply;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

public final class AdapterOrderForCombine extends BaseAdapter
{
	private LayoutInflater _inf;
	private List<? extends SupplyOrderDO> _orders;

	public AdapterOrderForCombine(final Activity mContext, final List<? extends SupplyOrderDO> orders)
	{
		_inf = LayoutInflater.from(mContext);
		_orders = orders;
	}

	@Override
	public int getCount()
	{
		return _orders.size();
	}

	@Override
	public Object getItem(final int position)
	{
		return _orders.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent)
	{
		ViewHolder holder;
		// The order is fetched before the recycle check because both branches fill the row from
		// it.
		SupplyOrderDO order = _orders.get(position);

		if (v == null)
		{
			v = _inf.inflate(R.layout.supply_item_order, null);
			holder = new ViewHolder();

			v.setTag(holder);

			// Left padding and hidden option and status views are applied only when a row is
			// inflated; recycled rows keep them from that first setup.
			v.setPadding(10, 0, 0, 0);

			holder.tvMeal = (TextView) v.findViewById(R.id.sio_tv_meal);
			holder.tvDay = (TextView) v.findViewById(R.id.sio_tv_day);
			holder.tvTotal = (TextView) v.findViewById(R.id.sio_tv_total);
			holder.tvOgs = (TextView) v.findViewById(R.id.sio_tv_ogs);
			holder.tvOgsChanged = (TextView) v.findViewById(R.id.sio_tv_ogs_changed);
			v.findViewById(R.id.sio_tv_opt).setVisibility(View.GONE);
			v.findViewById(R.id.sio_tv_status).setVisibility(View.GONE);
		}
		else
			holder = (ViewHolder) v.getTag();

		holder.tvMeal.setText(order.getMealText());
		holder.tvDay.setText(MyUtils.getDay(order.getDay()));
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		// The order writes its goods summary and changed-goods text into the two views itself.
		order.showOgText(holder.tvOgs, holder.tvOgsChanged);

		return v;
	}

	private class ViewHolder
	{
		TextView tvMeal;
		TextView tvTotal;
		TextView tvOgs;
		TextView tvOgsChanged;
		TextView tvDay;
	}
}
