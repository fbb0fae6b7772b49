/*
 * Lists an order's goods inside an AdapterOrder row, showing each item's name, quantity and unit.
 * The goods array is read from the order once at construction. The owning list is kept as an
 * IAdapterOrderHasGoods, the callback AdapterOrder implements to open an order's detail.
 */
package com.seldevan.wholesale.order;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;

final class AdapterOrderItemGoods extends BaseAdapter {
  private LayoutInflater _inflater;
  private WsOrderGoodsDO[] _listGoods;
  private IAdapterOrderHasGoods _adapterOrder;
  private WsOrderDO _order;

  /**
   *
   * @param adapterOrder
   *          适配当前「AdapterOrderItemGoods」的订单
   * @param inflater
   *          布局填充器
   * @param order
   *          商品所属的订单
   */
  AdapterOrderItemGoods(IAdapterOrderHasGoods adapterOrder, LayoutInflater inflater, WsOrderDO order) {
    // The array is taken when the adapter is built. AdapterOrder builds a new instance on each row
    // bind, so each bind picks up the order's goods as they are at that moment.
    _listGoods = order.getOgs();
    _order = order;
    _inflater = inflater;
    _adapterOrder = adapterOrder;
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
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;
    // 1 复用convertView
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = _inflater.inflate(R.layout.order_item_goods, null);

      holder.tvAmount = (TextView) convertView.findViewById(R.id.oig_tv_amount);
      holder.tvUnit = (TextView) convertView.findViewById(R.id.oig_tv_unit);
      holder.tvName = (TextView) convertView.findViewById(R.id.oig_tv_name);
      holder.lvComp = (ListView) convertView.findViewById(R.id.oig_lv_comp);

      convertView.setTag(holder);
    } else holder = (ViewHolder) convertView.getTag();
    // 2 获取数据
    WsOrderGoodsDO goods = _listGoods[position];
    // 3 设置数据
    setVisibilityAmount(holder, View.VISIBLE, View.GONE);
    holder.tvName.setText(goods.getName());
    // Integer.toString avoids the setText(int) overload, which reads its argument as a resource
    // id.
    holder.tvAmount.setText(Integer.toString(goods.getNum()));
    holder.tvUnit.setText(goods.getUnit());

    return convertView;
  }

  /**
   * 设置「数量、单位」与「商品组合」的可见性
   *
   * @param holder
   *          组件容器
   * @param visibilityAmount
   *          「数量、单位」的可见性
   * @param visibilityComp
   *          「商品组合」的可见性
   */
  private void setVisibilityAmount(ViewHolder holder, int visibilityAmount, int visibilityComp) {
    // Quantity and unit always share one visibility value.
    holder.tvAmount.setVisibility(visibilityAmount);
    holder.tvUnit.setVisibility(visibilityAmount);
    holder.lvComp.setVisibility(visibilityComp);
  }

  /**
   * 适配当前「AdapterOrderItemGoods」的订单
   */
  interface IAdapterOrderHasGoods {
    /**
     * 跳转到订单详情
     *
     * @param order
     *          需要跳转的订单
     */
    void gotoDetail(WsOrderDO order);
  }

  private class ViewHolder {
    TextView tvAmount, tvUnit, tvName;
    ListView lvComp;
  }
}
