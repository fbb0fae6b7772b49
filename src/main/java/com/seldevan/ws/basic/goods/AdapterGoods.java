/*
 * Backs a goods list: each row shows the picture, name and price of one SupplyGoodsDO from a list
 * the caller passes in and keeps. The package-private constructor switches on search mode, which
 * adds category, status and a colour-coded certificate day to each row. getView inflates
 * goods_item only for a new view and caches its widgets in a ViewHolder tag, so recycled rows only
 * rebind text and image.
 */
package com.seldevan.ws.basic.goods;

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
import com.vellerix.mer.app.MyUtils;

import java.util.List;

/** 适配信息 */
public final class AdapterGoods extends BaseAdapter implements Filterable {
	private AsynImageLoader imageLoader = AsynImageLoader.getIns();
	private List<SupplyGoodsDO> items;
	private LayoutInflater mInflater;
	private Resources res;

	private boolean _isSearch;
	private int _todayLastYear;
	private int _cRed, _cGreen;

	public AdapterGoods(Context mContext, List<SupplyGoodsDO> goodsData) {
		items = goodsData;
		mInflater = LayoutInflater.from(mContext);
		res = mContext.getResources();
	}
	/**
	 * Search mode is fixed for the adapter's whole life, so every holder it builds has the three
	 * extra views. The two colours are read once here rather than on every row.
	 */
	AdapterGoods(Context mContext, List<SupplyGoodsDO> goodsData, int todayLastYear) {
		this(mContext, goodsData);
		_isSearch = true;
		_todayLastYear = todayLastYear;
		_cRed = res.getColor(R.color.red_pure);
		_cGreen = res.getColor(R.color.text_green);
	}

	@SuppressLint("InflateParams")
	@Override public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		final SupplyGoodsDO goodsBean = items.get(position);
		if (null == v) {
			// 通过LayoutInflater实例化布局
			v = mInflater.inflate(R.layout.goods_item, null);
			holder = new ViewHolder();
			holder.ivGoodsImage = (ImageView) v.findViewById(R.id.gi_iv_image);
			holder.tvGoodsName = (TextView) v.findViewById(R.id.gi_tv_name);
			holder.tvPrice = (TextView) v.findViewById(R.id.gi_tv_price);
			// Only search rows look up these views; outside search mode they stay null and the
			// code below never touches them.
			if(_isSearch){
				holder.tvStatus = (TextView) v.findViewById(R.id.gi_tv_status);
				holder.tvCata = (TextView) v.findViewById(R.id.gi_tv_cata);
				holder.tvCer = (TextView) v.findViewById(R.id.gi_tv_tax);
			}
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		holder.tvPrice.setText(goodsBean.getPriceText());
		if(_isSearch){
			holder.tvCata.setText(goodsBean.getCataName());
			holder.tvStatus.setText(goodsBean.getStatusTextForSearch(res));
			int cerDay = goodsBean.getCerDay();
			// A day of zero or less means there is none, and the text is cleared so a recycled row
			// does not keep another item's date. Example: with _todayLastYear 400, a cerDay of 500
			// shows green, while 400 or 300 shows red.
			if(cerDay > 0){
				holder.tvCer.setText(MyUtils.getDayFull(cerDay));
				holder.tvCer.setTextColor(cerDay > _todayLastYear ? _cGreen : _cRed);
			} else {
				holder.tvCer.setText("");
			}
		}
		// The image is set on every bind, recycled rows included, so a picture left by an earlier
		// item is replaced.
		imageLoader.showImgSmallGoods(holder.ivGoodsImage, goodsBean.getPic());
		holder.tvGoodsName.setText(goodsBean.getName());
		return v;
	}

	@Override public int getCount() {
		return items.size();
	}
	@Override public Object getItem(int position) {
		return items.get(position);
	}
	@Override public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list changes.
		return position;
	}
	private class ViewHolder {
		ImageView ivGoodsImage;//图片
		TextView tvGoodsName;//产品名
		TextView tvPrice;//产品价格
		TextView tvStatus;
		TextView tvCata, tvCer;
	}
	/**
	 * The constraint is ignored. Any filter call empties the list, which the caller also holds,
	 * in publishResults on the UI thread, and then redraws with no rows.
	 */
	@Override public Filter getFilter() {
		return new Filter() {
			@Override protected void publishResults(CharSequence constraint, FilterResults results) {
				items.clear();
				notifyDataSetChanged();
			}
			@Override protected FilterResults performFiltering(CharSequence constraint) {
				return null;
			}
		};
	}
}
