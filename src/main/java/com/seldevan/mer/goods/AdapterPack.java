/*
 * Shows at most one row: the pack of a goods item, with its name and price label.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

/**
 * 商品包装的适配器
 */
public final class AdapterPack extends BaseAdapter {

	private LayoutInflater _inflater;
	private BeanGoods _goods;

	public AdapterPack(Context mContext, BeanGoods goods) {
		_inflater = LayoutInflater.from(mContext);
		_goods = goods;
	}

	@Override
	public int getCount() {

		// The count comes from the goods held by ActGoods.getGoodsSet(): 1 when it has a pack, 0
		// otherwise. getItem returns that same pack.
		return ActGoods.getGoodsSet().getBeanPack()==null?0:1;
	}

	@Override
	public Object getItem(int position) {
		return ActGoods.getGoodsSet().getBeanPack();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = _inflater.inflate(R.layout.goods_item_pack, null);
		// getView reads the pack from the goods given to the constructor; without one the row
		// keeps the layout's default texts.
		BeanPack pack = _goods.getBeanPack();
		if (pack != null) {
			((TextView) view.findViewById(R.id.gip_tv_pack)).setText(pack.getName());
			((TextView) view.findViewById(R.id.gip_wm)).setText(MyUtils.getMoneyWithLabel(pack.getPrice()));
		}
		return view;
	}

}
