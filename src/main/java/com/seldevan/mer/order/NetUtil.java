/*
 * Sends order status changes to the server and reports each outcome through OnSetStatusCallback. A
 * single instance keeps one request map that always carries the editor uid, refreshed on login.
 * rqSetStatus fills that map with the order's id, type, current and target status and message id,
 * then exeSetStatus posts it and turns the reply into success or a failure message. Because the
 * map is reused, each call overwrites the fields that an earlier pending request's request() also
 * returns.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单内部业务，网络请求
 * 
 */
final class NetUtil {
  private static NetUtil ins;
  private Context _context;
  private ShopBean _shop;

  /**
   * Reused for every request instead of building a new map.
   */
  private Map<String, Object> _mapSetStatus = new HashMap<String, Object>();
  {
    _shop = ShopBean.getIns();
  }

  private NetUtil(Context mContext) {
    this._context = mContext;
    _mapSetStatus.put("editor", _shop.getUid());
    ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
      @Override
      public void login() {
        _mapSetStatus.put("editor", _shop.getUid());
      }
    });
  }

  /**
   * The context from the first call is kept, and later contexts are ignored.
   */
  static NetUtil getIns(Context mContext) {
    if (ins == null) {
      ins = new NetUtil(mContext);
    }
    return ins;
  }

  void rqSetStatus(final BeanOrder orderBean, final int statusEnd, OnSetStatusCallback callback) {
    Map<String, Object> map = _mapSetStatus;
    map.put("id", orderBean.getId());
    map.put("rqT", orderBean.getType());
    map.put("statusPre", orderBean.getStatus());
    map.put("status", statusEnd);
    // msgId is sent only when positive, and removed otherwise so a value from an earlier order
    // does not linger in the shared map.
    if (orderBean.getMsgId() > 0) {
      map.put("msgId", orderBean.getMsgId());
    } else {
      map.remove("msgId");
    }
    exeSetStatus(orderBean, statusEnd, callback, map, 0);
  }

  private void exeSetStatus(final BeanOrder orderBean, final int statusEnd, final OnSetStatusCallback callback,
      final Map<String, Object> map, int rqNo) {

    NetBbg.PostBbg bbg = new NetBbg.PostBbg() {

      @Override
      public void response(JSONObject jo) {
        if (NetBbg.isSuc(jo)) {
          // The server returns the final status in data, which can differ from statusEnd.
          int statusFinal = BbgJSONUtil.getInt(jo, "data");
          orderBean.setStatus(statusFinal);
          orderBean.delMsgId();
          callback.onSuc();
          return;
        } else {
          int code = BbgJSONUtil.getInt(jo, "code", 0);
          switch (code) {
          // Code 927 counts as success, and the order takes the status that was requested.
          case 927:
            orderBean.setStatus(statusEnd);
            orderBean.delMsgId();
            callback.onSuc();
            break;
          case 911: {
            // For code 911, data holds the server's current status, which the order adopts; the
            // message reads as the sn, the status now in effect, and where known the tab that now
            // holds the order.
            int statusRs = BbgJSONUtil.getInt(jo, "data");
            int listRes = 0;
            switch (statusRs) {
            case OrderStatusNew.ORDER_STATUS_GOT_GOODS:
              listRes = R.string.tab_order_success;
              break;
            case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS:
              listRes = R.string.tab_order_canceled;
              break;
            default:
              // This uses the status the server returned, which the order takes after this
              // switch: past new (4, 6) and below 88, the order is in the accepted list.
              if (statusRs > 6 && statusRs < 88) {
                listRes = R.string.tab_order_onship;
              }
            }
            orderBean.setStatus(statusRs);
            Resources resources = _context.getResources();

            StringBuilder msg = getOrderSn(resources);
            msg.append(resources.getString(R.string.order_set_status_unsame))
                .append(resources.getString(orderBean.getStatusResId()));
            if (listRes != 0) {
              msg.append(resources.getString(R.string.order_set_status_unsame2)).append(resources.getString(listRes));
            }
            callback.onFail(orderBean, code, msg);
            break;
          }
          default:
            // Any other code fails with the sn prefix followed by the server's msg text.
            callback
                .onFail(orderBean, code, getOrderSn(_context.getResources()).append(BbgJSONUtil.getString(jo, "msg")));
          }
        }
      }

      // Builds the prefix "order sn", colon, the sn and a comma from string resources.
      private StringBuilder getOrderSn(Resources resources) {
        StringBuilder msg = new StringBuilder();
        msg.append(resources.getString(R.string.order_sn)).append(resources.getString(R.string.colon))
            .append(orderBean.getSn()).append(resources.getString(com.seldevan.common.R.string.comma));
        return msg;
      }

      @Override
      public String urlPath() {
        return "ct/setOrderStatus";
      }

      @Override
      public Map<String, Object> request() {
        return map;
      }
    };
    NetBbg.postBbgUi(bbg);

  }

  /**
   * onFail receives the order after its status may already have been changed to the server's
   * value.
   */
  interface OnSetStatusCallback {
    void onSuc();

    void onNoNet(String url, Map<String, Object> rqMap);

    void onFail(BeanOrder orderBean, int code, CharSequence msg);
  }

}
