/*
 * Fills goods rows with image, name, price and status, and in search mode also with the category
 * name, an extra label and search-specific status text. Its Filter runs LogicGoods.searchGoods
 * against the current goods set on the filter's worker thread. publishResults then replaces the
 * adapter's list contents in place and refreshes the view.
 */
package com.seldevan.wholesale.goods;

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
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

public final class AdapterGoods extends BaseAdapter implements Filterable {
	private List<BeanGoods> items;
	private LayoutInflater mInflater;
	private Resources res;
	private AsynImageLoader imageLoader = AsynImageLoader.getIns();
	private boolean _isSearch;
	
	public AdapterGoods(Context mContext, List<BeanGoods> goodsData) {
		// The caller's list is kept by reference, so the filter's clear and addAll change that
		// same list.
		items = goodsData;
		mInflater = LayoutInflater.from(mContext);
		res = mContext.getResources();
	}
	
	AdapterGoods(Context mContext, List<BeanGoods> goodsData, boolean isSearch) {
		this(mContext, goodsData);
		_isSearch = isSearch;
	}
	
	@SuppressLint("InflateParams")
	public View getView(int position, View v, ViewGroup parent) {
		BeanGoods goodsBean = items.get(position);
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.goods_item, null);
			holder = new ViewHolder();
			holder.ivGoodsImage = (ImageView) v.findViewById(R.id.gi_iv_image);
			holder.tvGoodsName = (TextView) v.findViewById(R.id.gi_tv_name);
			holder.tvPrice = (TextView) v.findViewById(R.id.gi_tv_price);
			holder.tvStatus = (TextView) v.findViewById(R.id.gi_tv_status);
			// The category view is looked up only in search mode. _isSearch never changes after
			// construction, so tvCata is only read when it was set.
			if (_isSearch) {
				holder.tvCata = (TextView) v.findViewById(R.id.gi_tv_cata);
				v.findViewById(R.id.gi_tv_use).setVisibility(View.VISIBLE);
			}
			v.setTag(holder);
		} else holder = (ViewHolder) v.getTag();
		
		holder.tvPrice.setText(goodsBean.getPriceText());
		if (_isSearch) {
			holder.tvCata.setText(goodsBean.getCataName());
			holder.tvStatus.setText(goodsBean.getStatusTextForSearch(res));
		} else
			holder.tvStatus.setText(goodsBean.getStatusText(res));
		
		// The image is handed to the shared AsynImageLoader, which fills the ImageView for this
		// row's picture.
		imageLoader.showImgSmallGoods(holder.ivGoodsImage,
				goodsBean.getPic());
		
		holder.tvGoodsName.setText(goodsBean.getName());
		return v;
	}

	private class ViewHolder {
		ImageView ivGoodsImage;
		TextView tvGoodsName, tvPrice, tvStatus, tvCata;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public Filter getFilter() {
		// Each call returns a new Filter bound to this adapter's list.
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the UI thread, so the shared list is changed and redrawn
				// there.
				items.clear();
				items.addAll((List<BeanGoods>) results.values);
				AdapterGoods.this.notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				// Results are collected into a new list on the filter's worker thread; publishResults
				// then copies them into the shared list and refreshes the view.
				List<BeanGoods> found = new ArrayList<BeanGoods>();
				LogicGoods.getIns().searchGoods(found, constraint,
						ActGoods.getGoodsSet().getId());
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}
		};
	}
}
