/*
 * List adapter for the goods in one desk order, with each row binding a WdCartNum counter to that
 * goods id's cart entry. Counter steps change the order total by the goods price and notify the
 * owner through OnTotalChangedListener. Clearing a row removes it from the order and refreshes the
 * list. The goods list is read from the order once, in the constructor.
 */
package com.seldevan.mer.buy.desk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldevan.mer.buy.WdCartNum;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.List;

/*****************************
 * 订单-饭桌-购物车 */
final class AdaCart extends BaseAdapter {

	private LayoutInflater _inflater;
	private OnTotalChangedListener _listener;

	// 数据
	private List<BeanGoods> _listGoods;
	private BeanOrderDesk _order;

	AdaCart(Context mContext, BeanOrderDesk order, OnTotalChangedListener listener) {
		_inflater = LayoutInflater.from(mContext);
		_listener = listener;

		_listGoods = order.getListGoods();
		_order = order;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// A fresh row is inflated on every call instead of reusing v, so each row gets new
		// listeners bound to its own position and goods.
		v = _inflater.inflate(R.layout.buy_goods_item_cart, null);
		final BeanGoods goods = _listGoods.get(position);
		// 控件
		TextView tvName = (TextView) v.findViewById(R.id.igbc_tv_name);
		CheckBox cb = (CheckBox) v.findViewById(R.id.idbc_cb);
		WdCartNum wa = (WdCartNum) v.findViewById(R.id.igbc_wa);
		TextView tvRemark = (TextView) v.findViewById(R.id.igbc_tv_remark);
		// 显示
		tvName.setText(goods.getName());
		wa.bindData(_order.getCartGoods(goods.getId()));
		wa.setOnClearListener(new WdCartNum.OnClearListener() {
			@Override
			public void onClear() {
				// Removes by the row position captured when this row was built.
				_order.removeGoods(position);
				notifyDataSetChanged();
			}
		});
		wa.setOnNumChangedListener(new WdCartNum.OnNumChangedListener() {
			@Override
			public void sub() {
				// Each step moves the total by one unit price, then the owner recomputes its
				// display.
				_order.subGoodsPrice(goods.getPrice());
				_listener.onTotalChanged();
			}

			@Override
			public void add() {
				_order.addGoodsPrice(goods.getPrice());
				_listener.onTotalChanged();
			}
		});
		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return _listGoods.get(position);
	}

	@Override
	public int getCount() {
		return _listGoods.size();
	}

	/**
	 * Implemented by the owner to redraw the total after any counter step.
	 */
	interface OnTotalChangedListener {
		void onTotalChanged();
	}
}
