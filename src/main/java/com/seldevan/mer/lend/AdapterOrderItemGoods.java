/*
 * Shows the goods of one BeanOrder as rows of name and quantity, reading the array taken from the
 * order when the adapter is built. AdapterOrder creates one for each order row's nested list.
 * Views are recycled with a ViewHolder stored in the tag.
 */
package com.seldevan.mer.lend;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

final class AdapterOrderItemGoods extends BaseAdapter {

	private BeanOrder.BeanOrderGoods[] _listGoods;
	private LayoutInflater _inflater;

	/******************** init ********************/
	AdapterOrderItemGoods(LayoutInflater inflater, BeanOrder order) {
		// The array is taken once, and getCount and getItem both index into it.
		_listGoods = order.getGoodses();
		_inflater = inflater;
	}

	@Override
	public int getCount() {
		return _listGoods.length;
	}

	@Override
	public Object getItem(int position) {
		return _listGoods[position];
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
			convertView = _inflater.inflate(R.layout.order_item_goods, null);

			/** 属性 **/
			// 数量
			holder.tvAmount = (TextView) convertView.findViewById(R.id.oig_tv_amount);
			// 名称
			holder.tvName = (TextView) convertView.findViewById(R.id.oig_tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanOrder.BeanOrderGoods goods = _listGoods[position];
		holder.tvName.setText(goods.getName());
		// The count is turned into a String because setText with a bare int would be read as a
		// resource id.
		holder.tvAmount.setText(Integer.toString(goods.getNum()));

		return convertView;
	}

	/**************************************************
	 * 
	 * 子控件集合类
	 * 
	 **************************************************/
	private class ViewHolder {
		TextView tvName;
		TextView tvAmount;
	}

}
