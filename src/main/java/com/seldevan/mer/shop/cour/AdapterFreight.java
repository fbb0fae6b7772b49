/*
 * Binds freight templates to list rows. Each row shows an optional name line, a default badge and
 * the fee description built by BeanFreight.getCont. It uses holder-in-tag row recycling over the
 * caller's list, and it hides names entirely when there is only one template.
 */
package com.seldevan.mer.shop.cour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterFreight extends BaseAdapter {

	private List<BeanFreight> _listFreight;
	private LayoutInflater _inflater;

	AdapterFreight(Context mContext, List<BeanFreight> listFreight) {
		_listFreight = listFreight;

		_inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listFreight.size();
	}

	@Override
	public BeanFreight getItem(int position) {
		return _listFreight.get(position);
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
			// Inflated without a parent, which is why the null-root lint warning is suppressed.
			convertView = _inflater.inflate(R.layout.item_freight, null);
			holder.vName = convertView.findViewById(R.id.if_v_name);
			holder.tvName = (TextView) convertView.findViewById(R.id.if_tv_name);
			holder.tvDef = (TextView) convertView.findViewById(R.id.if_tv_def);
			holder.tvFreight = (TextView) convertView
					.findViewById(R.id.if_tv_freight);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BeanFreight freight = _listFreight.get(position);
		// With a single template the name line is hidden; with two or more, each row shows its
		// name.
		if (getCount() > 1) {
			holder.vName.setVisibility(View.VISIBLE);
			holder.tvName.setText(freight.getName());
		} else {
			holder.vName.setVisibility(View.GONE);
		}
		// Visibility is set in both cases so that recycled rows never keep a stale badge.
		holder.tvDef.setVisibility(freight.isDef() ? View.VISIBLE : View.GONE);
		// Shows the generated fee description rather than the name, even when a name is set.
		holder.tvFreight.setText(freight.getCont());
		return convertView;
	}

	private class ViewHolder {
		View vName;
		TextView tvName, tvDef, tvFreight;
	}

}
