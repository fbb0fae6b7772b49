/*
 * List adapter that shows the name of each ingredient in a category's goods list, reusing rows
 * through a holder kept in the view tag.
 */
package com.seldevan.ct.store.supplier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterGoods extends BaseAdapter {
	/** 商品 */
	private List<CtIngredientDO> _goodses;

	private LayoutInflater _inf;

	AdapterGoods(Context mContext, List<CtIngredientDO> goodses) {
		_inf = LayoutInflater.from(mContext);
		_goodses = goodses;
	}

	@Override
	public int getCount() {
		return _goodses.size();
	}

	@Override
	public Object getItem(int position) {
		return _goodses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is given; the holder is stored in the tag
		// so reused rows skip findViewById.
		if (v == null) {
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.purchase_goods_item, null);
			v.setTag(holder);

			holder.tvName = (TextView) v.findViewById(R.id.pgi_tv_name);
		} else
			holder = (ViewHolder) v.getTag();

		CtIngredientDO goodsDO = _goodses.get(position);
		holder.tvName.setText(goodsDO.getName());

		return v;
	}

	private class ViewHolder {
		TextView tvName;
	}
}
