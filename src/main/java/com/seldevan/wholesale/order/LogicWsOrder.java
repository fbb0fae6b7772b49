package com.seldevan.wholesale.order;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One cached instance per tab status, 9, 14 and 91. Each keeps its loaded list until the next
 * login.
 */
final class LogicWsOrder implements OrderStatusNew {
  private static LogicWsOrder insAccept, insHandout, insCancel;
  private ShopBean _shop;
  private AdapterOrder _adaOrder;
  private List<WsOrderDO> _orders;
  private String _url;
  private byte _tabStatus;

  /**
   * The first bind fetches. Later binds show the cached list with a new adapter. A pull to refresh
   * fetches the whole list again, also when the first fetch failed.
   */
  void bindView(Context mContext, final PullToRefreshListView prlv) {
    prlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      @Override
      public void onRefresh(int pullDirection) {
        rqGetOrders(prlv);
      }
    });
    if (_orders == null) rqGetOrders(prlv);
    else showOrders(prlv);
  }

  /**
   * The new adapter wraps the same _orders object, so the in-place clear and addAll in rqGetOrders
   * reach it.
   */
  private void showOrders(final PullToRefreshListView prlv) {
    _adaOrder = new AdapterOrder(prlv.getContext(), _orders, _tabStatus);
    prlv.getRefreshableView().setAdapter(_adaOrder);
  }

  /**
   * @param prlv
   *          首次请求成功后用于显示订单的列表
   */
  private void rqGetOrders(final PullToRefreshListView prlv) {
    // A failed response is ignored and the current list stays as it is. Each order is built with
    // this tab's status.
    NetBbg.getBbgUi(new NetBbg.GetBbg() {
      @Override
      public void response(JSONObject jo) {
        if (NetBbg.isSuc(jo)) {
          JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
          int len = ja.length();
          List<WsOrderDO> orders = new ArrayList<>(len);
          if (len > 0) {
            int status = _tabStatus;
            for (int i = 0; i < len; i++) {
              MyUtils.addToListSnDesc(orders, new WsOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), status));
            }
          }
          // The first success creates the list and the adapter. Later successes replace the
          // contents in place, so the adapter's list reference stays valid.
          if (_orders == null) {
            _orders = orders;
            showOrders(prlv);
          } else {
            _orders.clear();
            _orders.addAll(orders);
            _adaOrder.notifyDataSetChanged();
          }
        }
        prlv.onRefreshComplete();
      }

      @Override
      public StringBuilder urlPathAndData() {
        return new StringBuilder(_url);
      }
    });
  }

  /**
   * Removes the first order with a matching id. If none matches, it only notifies. It needs a list
   * that has already been shown, because it uses _orders and _adaOrder.
   */
  void delOrder(long id) {
    List<WsOrderDO> orders = _orders;
    int len = orders.size();
    for (int i = 0; i < len; i++) {
      if (orders.get(i).getId() == id) {
        orders.remove(i);
        break;
      }
    }
    _adaOrder.notifyDataSetChanged();
  }

  void addOrder(WsOrderDO order) {
    MyUtils.addToListSnDesc(_orders, order);
    _adaOrder.notifyDataSetChanged();
  }

  /**
   * After a login, the URL is rebuilt with the new shop ids and the cache is dropped, so the next
   * bindView fetches again.
   */
  private LogicWsOrder(final byte status) {
    _shop = ShopBean.getIns();
    _url = getUrl(status);
    _tabStatus = status;

    _shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
      @Override
      public void login() {
        _url = getUrl(status);
        _orders = null;
      }
    });
  }

  private String getUrl(byte status) {
    // For example, sid 12, uid 34 and status 9 give
    // "wholesale/getOrdersShop?sid=12&uid=34&status=9".
    return new StringBuilder("wholesale/getOrdersShop?sid=").append(_shop.getId()).append("&uid=").append(_shop.getUid()).append("&status=").append(status).toString();
  }

  /**
   * Created on the first call and reused after that. The same holds for the two getters below.
   */
  static LogicWsOrder getInsAccept() {
    if (insAccept == null) insAccept = new LogicWsOrder(ORDER_STATUS_SHOP_ACCEPT);
    return insAccept;
  }

  static LogicWsOrder getInsHandout() {
    if (insHandout == null) insHandout = new LogicWsOrder(ORDER_STATUS_SHOP_HAND_OUT);
    return insHandout;
  }

  static LogicWsOrder getInsCancel() {
    if (insCancel == null) insCancel = new LogicWsOrder(ORDER_STATUS_CANCEL_SECCESS);
    return insCancel;
  }
}
