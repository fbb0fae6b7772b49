/*
 * Shows a goods item's components as rows of name, amount and change. The change is drawn by
 * Util.showAndOrSub with the blue_light and black colors read once in the constructor.
 * AdapterOrderTeamGoods uses this adapter when a goods item has more than one component.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.R;

import java.util.List;

final class AdapterOrderTeamComp extends BaseAdapter {

	private List<? extends BeanItemGoods.ItemComp> _listComp;
	private LayoutInflater _inflater;
	/**
	 * Passed as the two colors to Util.showAndOrSub for the change value.
	 */
	private int _colorPos, _colorNeg;

	AdapterOrderTeamComp(Context mContext,
			List<? extends BeanItemGoods.ItemComp> listComp) {
		_listComp = listComp;
		_inflater = LayoutInflater.from(mContext);
		_colorPos = mContext.getResources().getColor(R.color.blue_light);
		_colorNeg = mContext.getResources().getColor(R.color.black);
	}

	@Override
	public int getCount() {
		return _listComp.size();
	}

	@Override
	public Object getItem(int position) {
		return _listComp.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			// Reuses the team_item_goods layout but only looks up its name, amount and change
			// views.
			convertView = _inflater.inflate(com.vellerix.mer.R.layout.team_item_goods, null);
			holder.tvName = (TextView) convertView
					.findViewById(com.vellerix.mer.R.id.iotg_tv_name);
			holder.tvAmount = (TextView) convertView
					.findViewById(com.vellerix.mer.R.id.iotg_tv_amount);

			holder.tvChange = (TextView) convertView
					.findViewById(com.vellerix.mer.R.id.iotg_tv_change);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanItemGoods.ItemComp itemComp = _listComp.get(position);
		holder.tvName.setText(itemComp.getComp());
		// Integer.toString is needed because setText(int) would read the amount as a string
		// resource id.
		holder.tvAmount.setText(Integer.toString(itemComp.getAmount()));
		Util.showAndOrSub(holder.tvChange, itemComp.getAmountNew(), _colorPos,
				_colorNeg);

		return convertView;
	}

	private class ViewHolder {
		TextView tvName, tvAmount, tvChange;
	}
}
