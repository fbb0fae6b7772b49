/*
 * Lists an order's goods for the detail screen, one row per goods item. An item without components
 * shows its own name, amount, unit and price, and an item with one component shows both names
 * joined and that component's figures. An item with several components hides the amount block and
 * fills a nested list whose adapter reuses the same layout, ViewHolder and price logic for each
 * component. Rows whose stall id is above 0 also show a stall label that opens that stall's detail
 * screen.
 */
package com.seldevan.mer.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.stall.ActStallDetail;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

final class AdapterOrderDetailGoods extends BaseAdapter {

	private BeanOrderGoods[] _listGoods;
	private Context _context;
	private LayoutInflater _layoutInflater;

	AdapterOrderDetailGoods(Context mContext, BeanOrderGoods[] listGoods) {
		_listGoods = listGoods;
		_context = mContext;
		_layoutInflater = LayoutInflater.from(mContext);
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
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _layoutInflater.inflate(R.layout.order_item_goods_detail, null);
			holder = initViewHolder(v);
		} else
			holder = (ViewHolder) v.getTag();

		final BeanOrderGoods goods = _listGoods[position];

		final BeanOrderGoods.ItemComp[] listComp = goods.getListComp();
		// A null or empty component array falls back to the goods' own figures. A single
		// component, for example goods Tea with component Large, becomes one row named Tea Large
		// with the component's amount and prices.
		if (listComp == null || listComp.length < 1) {
			setVisibilityAmount(holder, View.VISIBLE, View.GONE);
			showAmountAndPrice(holder, goods.getName(), goods.getAmount(), goods.getPrice(),
					goods.getUnit(), goods.getPrices());
		} else if (listComp.length == 1) {
			setVisibilityAmount(holder, View.VISIBLE, View.GONE);
			BeanOrderGoods.ItemComp comp = goods.getListComp()[0];
			showAmountAndPrice(holder,
					new StringBuilder(goods.getName()).append(" ").append(comp.getName()),
					comp.getAmount(), comp.getPrice(), goods.getUnit(), comp.getPrices());
		} else {
			setVisibilityAmount(holder, View.GONE, View.VISIBLE);

			holder.tvName.setText(goods.getName());
			holder.lvComp.setAdapter(getAdapterComp(goods.getListComp(), goods.getUnit()));
		}

		if (goods.getStallId() > 0) {
			holder.tvStall.setVisibility(View.VISIBLE);
			// The label is the localized stall word, a colon, and the name LogicStall returns for
			// this stall id.
			holder.tvStall.setText(new StringBuilder(_context.getResources().getString(
					R.string.stall)).append(": ").append(
					LogicStall.getIns().getStall(goods.getStallId()).getName()));
			holder.tvStall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(_context, ActStallDetail.class);
					intent.putExtra(ActStallDetail.INTENT_EXTRA_ID, goods.getStallId());
					_context.startActivity(intent);
				}
			});
		} else {
			// Rows without a stall also drop the listener, since a recycled view could still carry
			// one from a row that had a stall.
			holder.tvStall.setVisibility(View.GONE);
			holder.tvStall.setOnClickListener(null);
		}

		return v;
	}

	private void setVisibilityAmount(ViewHolder holder, int visibilityAmount, int visibilityComp) {
		holder.vAmount.setVisibility(visibilityAmount);
		holder.lvComp.setVisibility(visibilityComp);
	}

	private void showAmountAndPrice(ViewHolder holder, CharSequence name, int amount,
			Integer price, String unit, BeanItemOgPrice[] prices) {
		holder.tvName.setText(name);
		holder.tvAmount.setText(Integer.toString(amount));
		holder.tvUnit.setText(unit);
		// A null prices array means a single price. Otherwise two tiers are read, index 0 as the
		// normal price and index 1 as the discounted one, each with its count, so the array needs
		// at least two entries.
		if (prices == null) {
			holder.tvPrice.setText(MyUtils.getMoneyWithLabel(price));
			holder.vPrice.setVisibility(View.VISIBLE);
			holder.vPrices.setVisibility(View.GONE);
		} else {
			holder.vPrice.setVisibility(View.GONE);
			holder.vPrices.setVisibility(View.VISIBLE);
			holder.tvPriceNormal.setText(MyUtils.getMoneyWithLabel(prices[0].getPrice()));
			holder.tvPriceDis.setText(MyUtils.getMoneyWithLabel(prices[1].getPrice()));
			holder.tvNumPrice.setText(Integer.toString(prices[0].getNum()));
			holder.tvNumPriceDis.setText(Integer.toString(prices[1].getNum()));
		}
	}

	private class ViewHolder {
		TextView tvAmount;
		TextView tvPrice;
		TextView tvUnit;
		TextView tvName;
		TextView tvStall;
		TextView tvNumPrice;
		TextView tvNumPriceDis;
		ListView lvComp;
		View vAmount;
		View vPrice;
		View vPrices;
		TextView tvPriceNormal;
		TextView tvPriceDis;
	}

	/**
	 * Looks up every child once and stores the holder as the view's tag; both the outer adapter
	 * and the nested component adapter use it.
	 */
	private ViewHolder initViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.vAmount = v.findViewById(R.id.oigd_v_amount);
		holder.vPrice = v.findViewById(R.id.oigd_v_price);
		holder.vPrices = v.findViewById(R.id.oigd_v_prices);
		holder.tvAmount = (TextView) v.findViewById(R.id.oigd_tv_amount);
		holder.tvPrice = (TextView) v.findViewById(R.id.oigd_tv_price);
		holder.tvUnit = (TextView) v.findViewById(R.id.oigd_tv_unit);
		holder.tvName = (TextView) v.findViewById(R.id.oigd_tv_name);
		holder.tvStall = (TextView) v.findViewById(R.id.oigd_tv_stall);
		holder.tvNumPrice = (TextView) v.findViewById(R.id.oigd_tv_num_price);
		holder.tvNumPriceDis = (TextView) v.findViewById(R.id.oigd_tv_num_price_dis);
		holder.lvComp = (ListView) v.findViewById(R.id.oigd_lv_comp);
		holder.tvPriceNormal = (TextView) v.findViewById(R.id.oigd_mm_price);
		holder.tvPriceDis = (TextView) v.findViewById(R.id.oigd_mm_price_dis);
		v.setTag(holder);
		return holder;
	}

	/**
	 * Builds the nested adapter for goods with several components. Each component row reuses this
	 * layout and hides its own nested list, so a component row never lists components of its own.
	 */
	private BaseAdapter getAdapterComp(final BeanOrderGoods.ItemComp[] listComp, final String unit) {
		return new BaseAdapter() {

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				ViewHolder holder;
				if (v == null) {
					v = _layoutInflater.inflate(R.layout.order_item_goods_detail, null);
					holder = initViewHolder(v);
					holder.lvComp.setVisibility(View.GONE);
					holder.tvUnit.setText(unit);
				} else
					holder = (ViewHolder) v.getTag();

				BeanOrderGoods.ItemComp comp = listComp[position];
				showAmountAndPrice(holder, comp.getName(), comp.getAmount(), comp.getPrice(), unit,
						comp.getPrices());

				return v;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return listComp[position];
			}

			@Override
			public int getCount() {
				return listComp.length;
			}
		};
	}
}
