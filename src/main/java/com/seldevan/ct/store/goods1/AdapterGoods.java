/*
 * Shows goods rows in a ListView, reusing recycled row views through a holder kept in the view
 * tag, and filters them through LogicGoods. In search mode a row also shows its category name and
 * a search-specific status text, and makes an extra label visible. Filtering builds a new list off
 * the UI thread and then replaces the contents of the list the adapter was given, so the caller's
 * list changes too.
 */
package com.seldevan.ct.store.goods1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

public final class AdapterGoods<T extends BeanGoodsBase> extends BaseAdapter implements Filterable {

	/**
	 * The caller's list, held without copying; filtering clears and refills it in place.
	 */
	private List<T> items;
	private boolean _isSearch;
	private LayoutInflater mInflater;
	private Resources res;
	private AsynImageLoader imageLoader;

	public AdapterGoods(Context mContext, List<T> goodsData) {
		this.imageLoader = AsynImageLoader.getIns();
		this.items = goodsData;
		mInflater = LayoutInflater.from(mContext);
		res = mContext.getResources();
	}

	/**
	 * Search mode can only be set here, because it decides which views are looked up when a row is
	 * inflated.
	 */
	AdapterGoods(Context mContext, List<T> goodsData, boolean isSearch) {
		this(mContext, goodsData);
		_isSearch = isSearch;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		T goodsBean = items.get(position);
		ViewHolder viewHolder;

		if (v == null) {
			v = mInflater.inflate(R.layout.goods_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ivGoodsImage = (ImageView) v.findViewById(R.id.gi_iv_image);
			viewHolder.tvGoodsName = (TextView) v.findViewById(R.id.gi_tv_name);
			viewHolder.tvPrice = (TextView) v.findViewById(R.id.gi_tv_price);
			viewHolder.tvStatus = (TextView) v.findViewById(R.id.gi_tv_status);
			// tvCata is found only in search mode, and only search mode reads it in the binding
			// code below, so the two checks must stay in step.
			if (_isSearch) {
				viewHolder.tvCata = (TextView) v.findViewById(R.id.gi_tv_cata);
				v.findViewById(R.id.gi_tv_use).setVisibility(View.VISIBLE);
			}
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		viewHolder.tvPrice.setText(goodsBean.getPriceText());
		if (_isSearch) {
			viewHolder.tvCata.setText(goodsBean.getCataName());
			viewHolder.tvStatus.setText(goodsBean.getStatusTextForSearch(res));
		} else {
			viewHolder.tvStatus.setText(goodsBean.getStatusText(res));
		}
		// The image loader fills the recycled ImageView with the picture of the goods item now
		// bound to it.
		imageLoader.showImgSmallGoods(viewHolder.ivGoodsImage, goodsBean.getPic());
		viewHolder.tvGoodsName.setText(goodsBean.getName());
		return v;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The contents are swapped in place rather than the reference, so the list shared
				// with the caller stays the one this adapter shows.
				items.clear();
				items.addAll((List<T>) results.values);
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// LogicGoods fills a new list here. publishResults copies it into the shared items
				// list on the UI thread and redraws.
				List<T> found = new ArrayList<T>();
				// The search covers only the goods set whose id ActGoods currently holds.
				LogicGoods.getIns().searchGoods(found, constraint, ActGoods.getGoodsSet().getId());
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}
		};
	}

	private class ViewHolder {
		// 商品图片和名字
		ImageView ivGoodsImage;
		TextView tvGoodsName;
		TextView tvPrice;
		TextView tvCata;
		TextView tvStatus;
	}
}
