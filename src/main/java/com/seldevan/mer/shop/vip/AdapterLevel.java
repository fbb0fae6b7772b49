/*
 * List adapter that shows each BeanVipLevel's name in a vip_item row and reuses recycled rows
 * through a tagged ViewHolder. It reads the caller's list directly, so additions to that list
 * appear after notifyDataSetChanged.
 */
package com.seldevan.mer.shop.vip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterLevel extends BaseAdapter {

	private List<BeanVipLevel> _levels;
	// #ui
	private LayoutInflater _inf;

	AdapterLevel(Context mContext, List<BeanVipLevel> levels) {
		this._levels = levels;
		this._inf = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _levels.size();
	}

	@Override
	public BeanVipLevel getItem(int position) {
		return _levels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the row position, not the level's server id.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row must be inflated and a holder attached; otherwise the
		// cached holder is reused.
		if (v == null) {
			holder = new ViewHolder();
			// #ui
			v = this._inf.inflate(R.layout.vip_item, null);
			holder.tvName = (TextView) v.findViewById(R.id.vipi_tv_name);
			// #ui end
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		BeanVipLevel level = _levels.get(position);
		// #ui
		holder.tvName.setText(level.getName());
		// #ui end
		return v;
	}

	private class ViewHolder {
		TextView tvName;
	}
}
