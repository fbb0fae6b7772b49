package com.seldevan.wholesale.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「新订单」列表的逻辑
 */
final class LogicWsOrderNew {
  /**
   * A single instance holds the new-orders tab.
   */
  private static LogicWsOrderNew ins;
  private ShopBean _shop;
  private AdapterOrder _adaOrder;
  private List<WsOrderDO> _orders;
  private String _url;
  private int _snMax;

  private LogicWsOrderNew() {
    /* 初始 */
    _shop = ShopBean.getIns();
    // Built once here and again on each login.
    _url = getUrl();
    /* 登陆监听 */
    _shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
      @Override
      public void login() {
        _url = getUrl();
        _orders = null;
        _snMax = 0;
      }
    });
  }

  /**
   * The URL ends with "&sn=" so each request appends _snMax. For example, sid 12, uid 34 and
   * _snMax 57 give "...sid=12&uid=34&sn=57". _snMax is 0 before any orders arrive.
   */
  private String getUrl() {
    return new StringBuilder("wholesale/getOrdersNew?sid=").append(_shop.getId()).append("&uid=").append(_shop.getUid()).append("&sn=").toString();
  }

  static LogicWsOrderNew getIns() {
    if (ins == null) ins = new LogicWsOrderNew();
    return ins;
  }

  void bindView(FgOrderWs mContext, final PullToRefreshListView prlv) {
    prlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      @Override
      public void onRefresh(int pullDirection) {
        rqGetOrders(prlv);
      }
    });
    if (_orders == null) rqGetOrders(prlv);
    else showOrders(prlv);
  }

  private void showOrders(final PullToRefreshListView prlv) {
    // This tab always uses status 6, which makes the action move orders to 9.
    _adaOrder = new AdapterOrder(prlv.getContext(), _orders, (byte) 6);
    prlv.getRefreshableView().setAdapter(_adaOrder);
  }

  /**
   * @param prlv
   *          首次请求成功后用于显示订单的列表
   */
  private void rqGetOrders(final PullToRefreshListView prlv) {
    NetBbg.getBbgUi(new NetBbg.GetBbg() {
      @Override
      public void response(JSONObject jo) {
        if (NetBbg.isSuc(jo)) {
          JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
          int len = ja.length();
          List<WsOrderDO> orders = new ArrayList<>(len);
          if (len > 0) {
            for (int i = 0; i < len; i++) {
              MyUtils.addToListSnDesc(orders, new WsOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), 6));
            }
            // The sn of the list's first element becomes the next request's sn. An empty response
            // leaves _snMax unchanged.
            _snMax = orders.get(0).getSn();
          }
          if (_orders == null) {
            _orders = orders;
            showOrders(prlv);
          } else {
            // Unlike LogicWsOrder, later responses are added to the front of the existing list rather than
            // replacing it.
            _orders.addAll(0, orders);
            _adaOrder.notifyDataSetChanged();
          }
        }
        prlv.onRefreshComplete();
      }

      @Override
      public StringBuilder urlPathAndData() {
        return new StringBuilder(_url).append(_snMax);
      }
    });
  }

  /**
   * Removes the first order with a matching id. It needs a list that has already been shown,
   * because it uses _orders and _adaOrder.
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
}
