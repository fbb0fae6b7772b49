/*
 * Binds the filling goods list to grid cells, each showing the goods name and a price line made of
 * the money label, the price formatted by tranInt5ToString, a slash and the unit.
 */
package com.seldevan.mer.filling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterGoods extends BaseAdapter {
	private List<FillingGoodsDO> _goodses;
	private LayoutInflater _inf;
	private String _money;

	AdapterGoods(Context mContext, List<FillingGoodsDO> goodses) {
		// Rows come from LogicFilling.getIns().init(mContext); the goodses argument is not stored.
		_goodses = LogicFilling.getIns().init(mContext);
		_inf = LayoutInflater.from(mContext);
		_money = mContext.getResources().getString(R.string.money);
	}

	@Override
	public int getCount() {
		return _goodses.size();
	}

	@Override
	public FillingGoodsDO getItem(int position) {
		return _goodses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Recycled cells reuse the ViewHolder kept in their tag, so findViewById runs only for
		// newly inflated cells.
		if (v == null) {
			v = _inf.inflate(R.layout.filling_item_goods, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.fig_tv_name);
			holder.tvPrice = (TextView) v.findViewById(R.id.fig_tv_price);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		FillingGoodsDO goodsDO = _goodses.get(position);
		holder.tvName.setText(goodsDO.getName());
		holder.tvPrice.setText(new StringBuilder(_money).append(MyUtils.tranInt5ToString(goodsDO.getPrice())).append("/").append(goodsDO.getUnit()));

		return v;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvPrice;
	}
}
