/*
 * Renders one row per wholesale order for a single tab, where the tab status decides the action
 * button's label and the status it requests. The constructor maps the tab status to a button text
 * and a target status. getView binds each row and, for tabs that show goods, nests an
 * AdapterOrderItemGoods list. Taps open the detail screen, long presses dial the customer, and the
 * button sends a status request through NetUtil behind a progress dialog. The list passed in is
 * kept and read on every call, so its owner can edit it in place and call notifyDataSetChanged.
 */
package com.seldevan.wholesale.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.ListViewBBG;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;
import java.util.Map;

final class AdapterOrder extends BaseAdapter implements AdapterOrderItemGoods.IAdapterOrderHasGoods, OrderStatusNew {
  private List<WsOrderDO> mData;
  private Context _context;
  private LayoutInflater _inflater;
  private final int _residOpt;
  /**
   * _statusEnd is the status sent when the action button is pressed. _tabStatus is the tab this
   * adapter was built for, and it is passed on to the detail screen and to the status request.
   */
  private final byte _statusEnd, _tabStatus;
  private boolean _showGoods;
  private DialogProgressBbg _dialogSetStatus;

  AdapterOrder(Context context, List<WsOrderDO> data, byte tabStatus) {
    mData = data;
    _context = context;
    _inflater = LayoutInflater.from(context);
    // Each tab gets one action. Tab 6, used by the new-orders list, accepts. The accept tab hands
    // out, the hand-out tab marks arrival, and the cancelled tab puts goods back in stock. Any
    // other tab gets 0 for both the text and the status.
    switch (tabStatus) {
      case 6:
        _residOpt = R.string.order_opt_accept;
        _statusEnd = ORDER_STATUS_SHOP_ACCEPT;
        break;
      case ORDER_STATUS_SHOP_ACCEPT:
        _residOpt = R.string.wso_opt_handout;
        _statusEnd = ORDER_STATUS_SHOP_HAND_OUT;
        break;
      case ORDER_STATUS_SHOP_HAND_OUT:
        _residOpt = R.string.mteam_opt_arrived;
        _statusEnd = ORDER_STATUS_COUR_ARRIVE;
        break;
      case ORDER_STATUS_CANCEL_SECCESS:
        _residOpt = R.string.goods_put_in;
        _statusEnd = ORDER_STATUS_REBACK_STOCK;
        break;
      default:
        _residOpt = 0;
        _statusEnd = 0;
        break;
    }
    // The check relies on the numeric order of the status constants. For tabs at or above
    // hand-out, lvGoods and tvRemark stay null in the holder, and getView never touches them.
    if (tabStatus < ORDER_STATUS_SHOP_HAND_OUT) _showGoods = true;
    _tabStatus = tabStatus;
    // One dialog is reused for every status request made from this adapter's rows.
    _dialogSetStatus = new DialogProgressBbg(context, R.string.requesting, false);
  }

  @Override
  public int getCount() {
    return mData.size();
  }

  @Override
  public Object getItem(int position) {
    // This returns the position, not the order. Row data is always read from mData.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(final int position, View v, ViewGroup parent) {
    final WsOrderDO bean = mData.get(position);
    final ViewHolder holder;
    // The goods section's visibility and the button text depend only on this adapter's tab, so
    // they are set once at inflation and survive recycling.
    if (v == null) {
      holder = new ViewHolder();
      v = _inflater.inflate(R.layout.order_item, null);

      holder.tvSn = (TextView) v.findViewById(R.id.iol_tv_sn);
      holder.tvName = (TextView) v.findViewById(R.id.id_order_item_tv_client_name);
      holder.tvTel7 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_7);
      holder.tvTel4 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_4);
      holder.tvAddr = (TextView) v.findViewById(R.id.id_order_item_tv_order_addr);
      holder.tvTime = (TextView) v.findViewById(R.id.id_order_item_tv_date);
      if (_showGoods) {
        v.findViewById(R.id.oi_v_goods).setVisibility(View.VISIBLE);
        holder.lvGoods = (ListViewBBG) v.findViewById(R.id.oi_lv_goods);
        holder.tvRemark = (TextView) v.findViewById(R.id.iol_tv_remark);
      }

      holder.tvOpt = (TextView) v.findViewById(R.id.oi_tv_opt);
      holder.tvOpt.setVisibility(View.VISIBLE);
      holder.tvOpt.setText(_residOpt);

      v.setTag(holder);
    } else {
      holder = (ViewHolder) v.getTag();
    }
    // 设置数据
    holder.tvSn.setText(Integer.toString(bean.getSn()));
    holder.tvTime.setText(MyUtils.getFormatDateNoYear(bean.getOrderTime()));
    // A recycled row may carry a view hidden for an earlier order, so both branches set visibility
    // explicitly.
    if (bean.getName() != null) {
      holder.tvName.setText(bean.getName());
      holder.tvName.setVisibility(View.VISIBLE);
    }
    else holder.tvName.setVisibility(View.GONE);
    // The number is split to show its last four characters separately, e.g. "13812345678" gives
    // "1381234" and "5678". A number of four or fewer characters goes wholly into tvTel4. A null
    // number leaves both views empty.
    String phoneNum = bean.getTel();
    // Both views are cleared first so a recycled row never shows the previous order's number.
    holder.tvTel7.setText("");
    holder.tvTel4.setText("");
    if (phoneNum != null) {
      if (phoneNum.length() > 4) {
        holder.tvTel7.setText(phoneNum.substring(0, phoneNum.length() - 4));
        holder.tvTel4.setText(phoneNum.substring(phoneNum.length() - 4));
      }
      else holder.tvTel4.setText(phoneNum);
    }

    if (bean.getAddr() != null) {
      holder.tvAddr.setText(bean.getAddr());
      holder.tvAddr.setVisibility(View.VISIBLE);
    }
    else holder.tvAddr.setVisibility(View.GONE);

    if (_showGoods) {
      if (MyUtils.isEmpty(bean.getRemark())) holder.tvRemark.setVisibility(View.GONE);
      else {
        holder.tvRemark.setText(bean.getRemark());
        holder.tvRemark.setVisibility(View.VISIBLE);
      }
      // 商品部分
      holder.lvGoods.setAdapter(new AdapterOrderItemGoods(this, _inflater, bean));
      holder.lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int posiGoods, long id) {
          gotoDetail(bean);
        }
      });
      // Long press inside the goods list dials too, matching the row. Returning true consumes the
      // event, so no click follows.
      holder.lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int posiGoods, long id) {
          call(position);
          return true;
        }
      });
    }

    // 项，点击进入详情，长按拨打电话
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        gotoDetail(bean);
      }
    });

    v.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        call(position);
        return true;
      }
    });

    // 动作按钮
    holder.tvOpt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rqSetStatus(bean, position);
      }
    });

    return v;
  }

  @Override
  public void gotoDetail(WsOrderDO order) {
    // The order reaches ActOrderDetail through a static setter rather than the Intent, so it must
    // be set before the activity starts.
    ActOrderDetail.setOrderCur(order, _tabStatus);
    _context.startActivity(new Intent(_context, ActOrderDetail.class));
  }

  void call(int position) {
    // The number is looked up by position at the moment of the long press, so that position must
    // still be valid in mData.
    MyUtils.call(_context, mData.get(position).getTel());
  }

  private void rqSetStatus(final WsOrderDO orderBean, int posi) {
    _dialogSetStatus.show();
    // All three callbacks only dismiss the dialog. This adapter itself makes no change to mData on
    // the result.
    NetUtil.getIns().rqSetStatus(orderBean, _statusEnd, _tabStatus, new NetUtil.OnSetStatusCallback() {
      @Override
      public void onSuc() {
        _dialogSetStatus.dismiss();
      }

      @Override
      public void onNoNet(String url, Map<String, Object> rqMap) {
        _dialogSetStatus.dismiss();
      }

      @Override
      public void onFail(WsOrderDO orderBean, int code, CharSequence rsMsg) {
        _dialogSetStatus.dismiss();
      }
    });
  }

  private class ViewHolder {
    TextView tvSn, tvTime, tvName, tvTel7, tvTel4, tvAddr, tvRemark, tvOpt;
    ListViewBBG lvGoods;
  }
}
