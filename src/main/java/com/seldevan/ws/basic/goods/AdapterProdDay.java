/*
 * Shows each production-day entry of a goods item as one line of text in the platform's simple
 * list row. The entry builds its own text from the production-day and keep labels and the unit.
 */
package com.seldevan.ws.basic.goods;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.supply.basic.GoodsProdDayDO;
import com.vellerix.mer.R;

import java.util.List;

/** 生产日期+保质期的适配信息 */
public final class AdapterProdDay extends BaseAdapter {
	private String _tProdDay, _tKeep, _unit;
	private boolean _showNum;
	private List<GoodsProdDayDO> _prodDays;
	private LayoutInflater _inf;

	public AdapterProdDay(LayoutInflater inf, List<GoodsProdDayDO> prodDays, String  unit) {
		_inf = inf;
		_prodDays = prodDays;
		_unit = unit;
		Resources res = inf.getContext().getResources();
		_tProdDay = res.getString(R.string.prod_day);
		_tKeep = res.getString(R.string.prod_keep);
		// Set once from the initial size: numbering is passed only when there are two or more
		// entries, so a single entry gives false. A later change to the list does not update it.
		_showNum = prodDays.size() > 1;
	}
	@Override public int getCount() {
		return _prodDays.size();
	}
	@Override public Object getItem(int position) {
		return _prodDays.get(position);
	}
	@Override public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = _inf.inflate(android.R.layout.simple_list_item_1, null);
		}
		// The cast relies on simple_list_item_1 having a TextView as its root view.
		TextView tv = (TextView) v;
		GoodsProdDayDO p = _prodDays.get(position);
		tv.setText(p.getText(_tProdDay, _tKeep, _unit, _showNum));
		return v;
	}
}
