/*
 * Shows goods of any BeanGoodsBase subtype as rows with a picture, name, price and status; in
 * search mode a row also shows the category name and makes one extra view visible. Rows are reused
 * through a ViewHolder kept as the tag, and every bind rewrites the shown values from the entry at
 * that position. Filtering asks LogicGoods to search within the current goods set and then
 * replaces the adapter's list with the matches and redraws.
 */
package com.seldevan.mer.goods;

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

/** 商品界面适配器 */
public final class AdapterGoods<T extends BeanGoodsBase> extends BaseAdapter
    implements Filterable {

  private class ViewHolder {
    ImageView ivGoodsImage;
    TextView tvCata; // 分类
    TextView tvGoodsName;
    TextView tvPrice;
    TextView tvStatus;
  }

  private AsynImageLoader imageLoader = AsynImageLoader.getIns();
  /**
   * Fixed in the constructor; it decides both which views a new row looks up and how every row is
   * bound, so tvCata is filled in only when this is true.
   */
  private boolean _isSearch; // 是否商品分类搜索页面
  private List<T> items;
  private LayoutInflater mInflater;
  private Resources res;
  
  /** 商品界面适配器 */
  public AdapterGoods(Context mContext, List<T> goodsData) {
    items = goodsData;
    mInflater = LayoutInflater.from(mContext);
    res = mContext.getResources();
  }

  /** 有搜索分类功能的适配器 */
  AdapterGoods(Context mContext, List<T> goodsData,
      boolean isSearch) {
    this(mContext, goodsData);
    _isSearch = isSearch;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View v, ViewGroup parent) {
    // Positions index into items, whose contents filtering can replace, so the entry is read anew
    // on each call.
    T goodsBean = items.get(position);
    ViewHolder holder; // 布局
    if (v == null) {
      v = mInflater.inflate(R.layout.goods_item, null);
      holder = new ViewHolder();
      holder.ivGoodsImage = (ImageView) v.findViewById(R.id.gi_iv_image);
      holder.tvGoodsName = (TextView) v.findViewById(R.id.gi_tv_name);
      holder.tvPrice = (TextView) v.findViewById(R.id.gi_tv_price);
      holder.tvStatus = (TextView) v.findViewById(R.id.gi_tv_status);

      if (_isSearch) {
        // tvCata is looked up only here, so it stays null on rows built without search; binding
        // reads it only under the same flag.
        holder.tvCata = (TextView) v.findViewById(R.id.gi_tv_cata);
        // Made visible once per inflated row; reused rows keep it.
        v.findViewById(R.id.gi_tv_use).setVisibility(View.VISIBLE);
      }

      v.setTag(holder);
    } else
      holder = (ViewHolder) v.getTag();

    // 价格
    holder.tvPrice.setText(goodsBean.getPriceText());
    if (_isSearch) {
      holder.tvCata.setText(goodsBean.getCataName());
      // Search mode takes the status from getStatusTextForSearch, otherwise from getStatusText;
      // both use the Resources held since construction.
      holder.tvStatus.setText(goodsBean.getStatusTextForSearch(res));
    } else {
      // 状态
      holder.tvStatus.setText(goodsBean.getStatusText(res));
    }

    // 图片
    imageLoader.showImgSmallGoods(holder.ivGoodsImage,
      goodsBean.getPic());
    // 名字
    holder.tvGoodsName.setText(goodsBean.getName());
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
    // A new Filter is made on each call; performFiltering runs on the filter's worker thread.
    return new Filter() {
      @Override
      protected void publishResults(CharSequence constraint,
          FilterResults results) {
        // items is refilled here on the UI thread from the matches built in performFiltering.
        // The adapter's own list is emptied and refilled in place, so the list passed to the
        // constructor changes too.
        if (results != null && results.values != null) {
          @SuppressWarnings("unchecked")
          List<T> found = (List<T>) results.values;
          AdapterGoods.this.items.clear();
          AdapterGoods.this.items.addAll(found);
        }
        // Runs even when results carry no values, in which case the rows redraw from the unchanged
        // list.
        AdapterGoods.this.notifyDataSetChanged();
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // Matches are gathered into a separate list. The search is scoped to the current goods
        // set's id.
        List<T> found = new ArrayList<T>();
        // The goods set id is read each time a search runs, so a change of goods set applies from
        // the next search.
        LogicGoods.getIns().searchGoods(found, constraint,
          ActGoods.getGoodsSet().getId());
        // The matches are handed to publishResults, which copies them into items.
        FilterResults results = new FilterResults();
        results.values = found;
        // The count mirrors the list size; publishResults reads only values.
        results.count = found.size();
        return results;
      }
    };
  }
}
