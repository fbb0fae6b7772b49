/*
 * Binds BeanGe entries to rows showing a name, a price widget with its unit, a struck-through
 * original price and a status text. Rows are reused through a ViewHolder kept as the tag, and
 * setup that does not depend on the entry, namely showing the price widget and striking through
 * the original price, runs only when a row is first inflated. getItem returns BeanGe rather than
 * Object, which lets getView use the entry without a cast.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.buy.goods.WdPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

public final class AdapterGe extends BaseAdapter {
  /**
   * Holds one row's child views so a reused row skips the findViewById lookups.
   */
  private class ViewHolder {
    TextView tvName;
    TextView tvPriceOrig;
    TextView tvStatus;
    WdPrice wp;
  }

  private LayoutInflater _inflater;
  private List<BeanGe> _listGe;

  public AdapterGe(Context context, List<BeanGe> listGe) {
    _inflater = LayoutInflater.from(context);
    _listGe = listGe;
  }

  @Override
  public int getCount() {
    return _listGe.size();
  }

  @Override
  public BeanGe getItem(int paramInt) {
    return _listGe.get(paramInt);
  }

  @Override
  public long getItemId(int paramInt) {
    return paramInt;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View convertView, ViewGroup paramViewGroup) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();

      convertView = _inflater.inflate(R.layout.goods_item_ge, null);
      holder.tvName = (TextView) convertView.findViewById(R.id.we_tv_name);
      holder.wp = (WdPrice) convertView.findViewById(R.id.gie_wp);
      holder.wp.setVisibility(View.VISIBLE);
      holder.tvPriceOrig = (TextView) convertView.findViewById(R.id.we_tv_price_orig);
      holder.tvStatus = (TextView) convertView.findViewById(R.id.we_tv_status);

      // Done once per inflated row; a reused row keeps its paint and so keeps the strike-through.
      holder.tvPriceOrig.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();

    // Every bind rewrites all four values, so nothing from a previous entry stays on a reused row.
    BeanGe geDO = getItem(position);
    holder.tvName.setText(geDO.getName()); // 名称
    holder.wp.setPrice(geDO.getPrice()); // 价格
    holder.wp.setUnit(geDO.getUnit()); // 小单位
    holder.tvPriceOrig.setText(MyUtils.getMoneyWithLabel(geDO.getPriceOrig())); // 原价
    holder.tvStatus.setText(geDO.getStatusResid()); // 状态

    return convertView;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }
}
