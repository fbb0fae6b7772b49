/*
 * Shows goods without pictures as rows with a name, a stock widget and an offline label, recycling
 * rows through a ViewHolder kept in the view's tag.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

public final class AdapterNoPic extends BaseAdapter {

	private LayoutInflater _inflater;
	private List<BeanGc> _listGoods;

	public AdapterNoPic(Context mContext, List<BeanGc> listGc) {
		_inflater = LayoutInflater.from(mContext);
		_listGoods = listGc;
	}

	@Override
	public int getCount() {

		return _listGoods.size();
	}

	@Override
	public Object getItem(int position) {
		return _listGoods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.goods_item_no_pic, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.ginp_tv_name);
			holder.tvOffline = (TextView) convertView.findViewById(R.id.ginp_tv_offline);
			holder.wss = (WgStockShow) convertView.findViewById(R.id.ginp_wss);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BeanGc goods = _listGoods.get(position);

		holder.tvName.setText(goods.getName());
		holder.wss.setStock(goods.getStock());
		// Status 0 hides the offline label and any other status shows it; both cases are set
		// because rows are recycled.
		holder.tvOffline.setVisibility(goods.getStatus() == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}

	private class ViewHolder {
		TextView tvName, tvOffline;
		WgStockShow wss;
	}
}
