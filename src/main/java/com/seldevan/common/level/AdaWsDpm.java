/*
 * Adapts a list of buyer storefronts for a list widget, showing each store's name and, when there
 * is one, its address. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.seldevan.common.level;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/**
 * 批发商的买家（店面）！
 */
public final class AdaWsDpm extends BaseAdapter {

	private LayoutInflater _inf;
	private List<LevelDpmDO> _list;
	
	/**
	 * The list is kept by reference, so changes the caller makes to it show up after
	 * notifyDataSetChanged.
	 */
	public AdaWsDpm(Context mContext, List<LevelDpmDO> list) {
		this._inf = LayoutInflater.from(mContext);
		this._list = list;
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.ws_level_buyer_item, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.wlbi_tv_name);
			holder.tvAddr = (TextView) v.findViewById(R.id.wlbi_tv_addr);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// 数据填充
		LevelDpmDO dpmDO = _list.get(position);
		holder.tvName.setText(dpmDO.getName());
		String addr = dpmDO.getAddr();
		// A null or empty address hides the address view. The VISIBLE call in the other branch is
		// needed because a recycled row may have been hidden by an earlier item.
		if (addr != null && addr.length() > 0) {
			holder.tvAddr.setText(addr);
			holder.tvAddr.setVisibility(View.VISIBLE);
		} else {
			holder.tvAddr.setVisibility(View.GONE);
		}
		return v;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvAddr;
	}

}
