/*
 * Adapts a list of teams for a list view, showing each team's name next to its wages text. Row
 * order follows the list, and the wages come from the map keyed by the same team object.
 */
package com.seldevan.mer.hr;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.team.BeanTeam;
import com.vellerix.mer.R;

import java.util.List;
import java.util.Map;

/**
 * 团队填充器
 */
final class AdapterTeam extends BaseAdapter {

	private LayoutInflater _inflater;
	private List<BeanTeam> _listTeam;
	/**
	 * Every team in _listTeam needs an entry here, because getView calls getCont on the lookup
	 * result without checking it.
	 */
	private Map<BeanTeam, BeanWages> _mapWages;
	private Resources _res;
	
	
	AdapterTeam(Context mContext, List<BeanTeam> listTeam, Map<BeanTeam, BeanWages> mapWages) {
		_inflater = LayoutInflater.from(mContext);
		_listTeam = listTeam;
		_mapWages = mapWages;
		_res = mContext.getResources();
	}
	
	@Override
	public int getCount() {
		return _listTeam.size();
	}

	@Override
	public Object getItem(int position) {
		return _listTeam.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the two text views only for a new row; recycled rows reuse them
		// through the tag.
		if(v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.hr_item_team_wages, null);
			holder.tvTeam = (TextView) v.findViewById(R.id.hitw_tv_team);
			holder.tvWages = (TextView) v.findViewById(R.id.hitw_tv_wages);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		BeanTeam team = _listTeam.get(position);
		holder.tvTeam.setText(team.getName());
		// The wages text is built by BeanWages from the stored Resources.
		holder.tvWages.setText(_mapWages.get(team).getCont(_res));
		return v;
	}

	private class ViewHolder {
		TextView tvTeam, tvWages;
	}
}
