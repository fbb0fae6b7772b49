/*
 * Shows one order's goods on the detail screen, with each array element becoming a row that lists
 * its name, quantity, unit and unit price. On first use, getView inflates a row and initViewHolder
 * looks up its views and stores them in the row's tag. On every bind it shows the quantity block
 * and single price and hides the combination list and the price-range block.
 */
package com.seldevan.wholesale.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

final class AdapterOrderDetailGoods extends BaseAdapter {
  private WsOrderGoodsDO[] _listGoods;
  private LayoutInflater _layoutInflater;

  AdapterOrderDetailGoods(Context mContext, WsOrderGoodsDO[] listGoods) {
    _listGoods = listGoods;
    _layoutInflater = LayoutInflater.from(mContext);
  }

  @Override
  public int getCount() {
    return _listGoods.length;
  }

  @Override
  public Object getItem(int position) {
    // Unlike AdapterOrder, getItem returns the goods object itself rather than the position.
    return _listGoods[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View v, ViewGroup parent) {
    ViewHolder holder;
    // 1 复用convertView
    if (v == null) {
      // initViewHolder also tags the view, so a recycled row only needs getTag.
      v = _layoutInflater.inflate(R.layout.order_item_goods_detail, null);
      holder = initViewHolder(v);
    } else holder = (ViewHolder) v.getTag();

    // 2 获取数据
    WsOrderGoodsDO goods = _listGoods[position];
    // 3 设置数据
    setVisibilityAmount(holder, View.VISIBLE, View.GONE);

    // The price is passed as an Integer and left to MyUtils.getMoneyWithLabel to format.
    showAmountAndPrice(holder, goods.getName(), goods.getNum(), goods.getPrice(), goods.getUnit());

    return v;
  }

  /**
   * 设置「数量」与「商品组合」的可见性
   *
   * @param holder           组件容器
   * @param visibilityAmount 「数量」的可见性
   * @param visibilityComp   「商品组合」的可见性
   */
  private void setVisibilityAmount(ViewHolder holder, int visibilityAmount, int visibilityComp) {
    holder.vAmount.setVisibility(visibilityAmount);
    holder.lvComp.setVisibility(visibilityComp);
  }

  /**
   * 显示「单价、数量、单位、名称」
   *
   * @param holder 组件容器
   * @param name   商品名称
   * @param amount 商品购买数量
   * @param price  商品单价
   * @param unit   商品单位
   */
  private void showAmountAndPrice(ViewHolder holder, CharSequence name, int amount, Integer price, String unit) {
    holder.tvName.setText(name);
    // The amount is converted to a String because setText(int) would treat the number as a string
    // resource id.
    holder.tvAmount.setText(Integer.toString(amount));
    holder.tvUnit.setText(unit);
    holder.tvPrice.setText(MyUtils.getMoneyWithLabel(price));
    // The single-price block is shown and the multi-price block hidden on each call, so the last
    // bind always wins on a recycled row.
    holder.vPrice.setVisibility(View.VISIBLE);
    holder.vPrices.setVisibility(View.GONE);
  }

  /**
   * 获取组件
   *
   * @param v 初始化时，getView每一产生的view
   * @return 装载组件的容器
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

    // The holder is stored in the tag here, which is what getView reads back when the row is
    // reused.
    v.setTag(holder);
    return holder;
  }

  private class ViewHolder {
    View vAmount, vPrice, vPrices;
    TextView tvAmount, tvPrice, tvUnit, tvName;
    TextView tvNumPrice, tvNumPriceDis;
    TextView tvPriceNormal, tvPriceDis;
    TextView tvStall;
    ListView lvComp;
  }
}
