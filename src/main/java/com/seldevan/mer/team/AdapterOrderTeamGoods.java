/*
 * Shows an order's goods as rows of amount, change and name. The number of components decides the
 * layout: with none only the name shows; with one, its component is appended to the name; with two
 * or more, a nested list bound to AdapterOrderTeamComp shows them. Colors are read once in the
 * constructor.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.R;

import java.util.List;

final class AdapterOrderTeamGoods extends BaseAdapter {

	private List<BeanItemGoods> _goodsList;
	private LayoutInflater _inflater;
	/**
	 * _colorAmount is applied once, when a row is inflated, since a recycled row keeps its text
	 * color.
	 */
	private int _colorPos, _colorNeg, _colorAmount;
	private Context _context;

	AdapterOrderTeamGoods(Context mContext, List<BeanItemGoods> goodsList) {
		_inflater = LayoutInflater.from(mContext);

		_context = mContext;
		_goodsList = goodsList;

		_colorPos = mContext.getResources().getColor(R.color.blue_light);
		_colorNeg = mContext.getResources().getColor(R.color.black);
		_colorAmount = mContext.getResources().getColor(com.vellerix.mer.R.color.app_style);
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
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = _inflater.inflate(com.vellerix.mer.R.layout.team_item_goods, null);
			viewHolder.lv = (ListView) convertView.findViewById(com.vellerix.mer.R.id.iotg_lv);
			viewHolder.tvName = (TextView) convertView
					.findViewById(com.vellerix.mer.R.id.iotg_tv_name);
			viewHolder.tvAmount = (TextView) convertView
					.findViewById(com.vellerix.mer.R.id.iotg_tv_amount);
			viewHolder.tvChange = (TextView) convertView
					.findViewById(com.vellerix.mer.R.id.iotg_tv_change);

			viewHolder.tvAmount.setTextColor(_colorAmount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BeanItemGoods goods = _goodsList.get(position);
		// Integer.toString avoids setText(int), which would treat the amount as a resource id.
		viewHolder.tvAmount.setText(Integer.toString(goods.getAmount()));
		Util.showAndOrSub(viewHolder.tvChange, goods.getAmountNew(), _colorPos,
				_colorNeg);

		// For a goods named "Tea" with one component "large" the name reads "Tea large" and the
		// nested list is hidden.
		switch (goods.getListComp().size()) {
		case 0:
			viewHolder.tvName.setText(goods.getName());
			// The nested list is hidden in cases 0 and 1 because a recycled row may still show it
			// from an earlier multi-component item.
			viewHolder.lv.setVisibility(View.GONE);

			break;

		case 1:
			viewHolder.tvName.setText(goods.getName() + " "
					+ goods.getListComp().get(0).getComp());
			viewHolder.lv.setVisibility(View.GONE);

			break;

		default:
			viewHolder.tvName.setText(goods.getName());
			// A new components adapter is built on each bind so the nested list matches this
			// position's goods.
			viewHolder.lv.setAdapter(new AdapterOrderTeamComp(_context, goods
					.getListComp()));

			viewHolder.lv.setVisibility(View.VISIBLE);

			break;
		}

		return convertView;
	}

	private class ViewHolder {
		TextView tvName, tvAmount, tvChange;

		ListView lv;
	}
}
