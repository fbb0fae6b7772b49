/*
 * Turns the queued goods list into rows of abbreviation and amount, drawing the row at
 * _positionSelected in inverted colors. Rows are reused through a ViewHolder kept as the view tag.
 */
package com.seldevan.mer.kitchen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterDispatchGoods extends BaseAdapter {
	private List<BeanDispatchGoods> _goodsList;

	private LayoutInflater _inflater;

	/**
	 * Defaults to the first row; an index outside the list highlights no row.
	 */
	private int _positionSelected = 0;

	private Resources _resources;

	public AdapterDispatchGoods(Context context,
			List<BeanDispatchGoods> goodsList) {
		_goodsList = (goodsList);
		_inflater = LayoutInflater.from(context);
		_resources = context.getResources();

	}

	@Override
	public int getCount() {
		return _goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		return _goodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its three views looked up once; recycled rows get them back
		// from the tag.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_dispatch_goods, null);
			holder = new ViewHolder();
			holder.v = convertView.findViewById(R.id.idg_v);
			holder.tvGoods = (TextView) convertView
					.findViewById(R.id.idg_tv_goods);
			holder.tvAmount = (TextView) convertView
					.findViewById(R.id.idg_tv_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvGoods.setText(_goodsList.get(position).getAbbr());
		holder.tvAmount.setText(Integer.toString(_goodsList.get(position).getAmount()));
		// Every call sets all three colors: white background with blue and black text normally,
		// blue background with white text when selected. This matters because a recycled row may
		// still carry the other scheme.
		if (position != _positionSelected) {
			holder.v.setBackgroundColor(_resources.getColor(com.seldevan.common.R.color.white));
			holder.tvGoods.setTextColor(_resources.getColor(R.color.blue_background));
			holder.tvAmount.setTextColor(_resources.getColor(com.seldevan.common.R.color.black));
		} else {

			holder.v.setBackgroundColor(_resources.getColor(R.color.blue_background));
			holder.tvGoods.setTextColor(_resources.getColor(com.seldevan.common.R.color.white));
			holder.tvAmount.setTextColor(_resources.getColor(com.seldevan.common.R.color.white));
		}
		return convertView;
	}

	/**
	 * Only stores the index; rows show the new colors the next time getView runs.
	 */
	public void setPositionSelected(int positionSelected) {
		_positionSelected = positionSelected;
	}

	private class ViewHolder {
		View v;
		TextView tvGoods;
		TextView tvAmount;

	}
}
