/*
 * Fills list rows with VIP norms from a list held by reference. It inflates the vip_item_norm
 * layout and keeps the layout's three text views in a ViewHolder stored as the row's tag. getView
 * reuses a passed-in row by reading that tag back, then uses the norm's type to pick the label,
 * the unit and the number format.
 */
package com.seldevan.mer.shop.vip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterNorm extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BeanVipNorm> _listNorm;

	AdapterNorm(Context mContext, List<BeanVipNorm> listNorm) {
		_inf = LayoutInflater.from(mContext);
		_listNorm = listNorm;
	}

	@Override
	public int getCount() {
		return _listNorm.size();
	}

	@Override
	public Object getItem(int position) {
		return _listNorm.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not the norm's own id.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.vip_item_norm, null);
			holder = new ViewHolder();
			v.setTag(holder);

			holder.tvNorm = (TextView) v.findViewById(R.id.vipin_tv_norm);
			holder.tvType = (TextView) v.findViewById(R.id.vipin_tv_type);
			holder.tvUnit = (TextView) v.findViewById(R.id.vipin_tv_unit);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		BeanVipNorm norm = _listNorm.get(position);

		// Only the amount and total types set text; a norm of any other type makes no setText call
		// here.
		switch (norm.getType()) {
		case BeanVipNorm.NORM_TYPE_AMOUNT:
			holder.tvNorm.setText(Integer.toString(norm.getNorm()));
			holder.tvType.setText(R.string.vip_norm_num);
			holder.tvUnit.setText(R.string.unit_ci);

			break;
		case BeanVipNorm.NORM_TYPE_TOTAL:
			// Total norms go through the money formatter, while amount norms print the raw
			// integer.
			holder.tvNorm.setText(MyUtils.getMoneyWithLabel(norm.getNorm()));
			holder.tvType.setText(R.string.vip_norm_total);
			holder.tvUnit.setText(R.string.unit_yuan);

			break;
		}

		return v;
	}

	private class ViewHolder {
		TextView tvNorm;
		TextView tvType;
		TextView tvUnit;
	}

}
