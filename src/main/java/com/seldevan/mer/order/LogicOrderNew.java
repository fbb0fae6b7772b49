/*
 * Keeps one shared list of new orders for the shop and feeds the pull-to-refresh list that shows
 * it. A full reload replaces the list on first bind or on pull-down. Incremental fetches run on a
 * background looper thread, are triggered by handleNoticeNew, and are handed back through
 * `handler` for parsing. A footer button compares the list with the shop's order query and appends
 * any orders it lacks. Parsed messages are kept in descending message-id order, cancellations drop
 * the matching order, and when printing is on each order is printed and, on success, moved to the
 * accepted list.
 */
package com.seldevan.mer.order;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.db.DBNetRequest;
import com.vellerix.mer.service.ServiceBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull-to-refresh calls onRefresh, and ServiceBase.IGetNew requires rqGetNew, which the background
 * handler also calls.
 */
public final class LogicOrderNew implements PullToRefreshBase.OnRefreshListener, ServiceBase.IGetNew {
  private ShopBean _shop;
  private String _urlGetNew, _urlGetAll;
  /**
   * One instance serves the whole process, and its context is swapped by getIns and onResume.
   */
  private static LogicOrderNew ins;
  private Context _context;
  private AdapterOrder _adapter;
  private DBNetRequest _dbNetRequest;
  {
    _shop = ShopBean.getIns();
  }
  private DialogProgressBbg _dPrinting;

  private PullToRefreshListView _prlvNew;
  /**
   * Stays true until a full-reload response arrives, whether it succeeded or not, and logout sets
   * it again so the next bindView reloads.
   */
  private boolean _needGetAllOrder = true;
  private View _vOrderCheck;

  /**
   * Sent as idBegin so only newer messages come back; parse sets it from the list head because the
   * list is sorted by message id, largest first.
   */
  private long _idMsgMax = 0;

  /**
   * Starts at construction time, so a pull-down within 10 s of creation is refused; rqGetAll also
   * updates it.
   */
  private long _timeRefresh = System.currentTimeMillis();
  /**
   * Null until the background thread has built it, and handleNoticeNew silently skips while it is
   * null.
   */
  private Handler _handlerAutoRefresh;

  /**
   * Sorted by message id, largest first, and shared with the adapter, so every change needs
   * notifyDataSetChanged to show.
   */
  private List<BeanOrder> _listOrder = new ArrayList<BeanOrder>();

  private LogicOrderNew(Context mContext) {
    _context = mContext;
    _dbNetRequest = DBFactory.getDBNetRequest(mContext);
    if (mContext instanceof ActMain) {
      // The printing dialog exists only for the main activity and for any shop id but this one;
      // otherwise null is passed on to printOrder.
      if (_shop.getId() != 49547122l) {
        _dPrinting = new DialogProgressBbg(mContext, R.string.d_printer_processing);
      }
    }
    // The URL ends in idBegin= so that rqGetNew can append _idMsgMax directly.
    _urlGetNew = "msg/getNew?type=1&fk=" + _shop.getId() + "&uid=" + AppContext.uid + "&idBegin=";
    _urlGetAll = "msg/get_all?type=1&fk=" + _shop.getId() + "&uid=" + AppContext.uid;

    ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
      @Override
      public void login() {
        // Rebuilt on login because the shop id and uid are fixed into the strings.
        _urlGetNew = "msg/getNew?type=1&fk=" + _shop.getId() + "&uid=" + AppContext.uid + "&idBegin=";
        _urlGetAll = "msg/get_all?type=1&fk=" + _shop.getId() + "&uid=" + AppContext.uid;

      }
    });
    ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
      @Override
      public void loginOut() {
        // The adapter is not notified here; the empty list shows at its next refresh, and the next
        // bindView does a full reload.
        _listOrder.clear();
        _needGetAllOrder = true;
      }
    });

    initViewOrderCheck(mContext);
    initThreadGetNew();
  }

  /**
   * The first call creates the instance with that context; later calls replace it only with an
   * ActMain, so other contexts keep the older one.
   */
  public static LogicOrderNew getIns(Context mContext) {
    if (ins == null) {
      ins = new LogicOrderNew(mContext);
    } else {
      if (ins._context != mContext && mContext instanceof ActMain) {
        ins._context = mContext;
      }
    }
    return ins;
  }

  /**
   * Unlike getIns, this replaces the context whatever its type.
   */
  void onResume(Context mContext) {
    _context = mContext;
  }

  // 订单完整性检查
  private void initViewOrderCheck(final Context mContext) {
    // Inflated without a parent; bindView adds it as the list footer.
    _vOrderCheck = LayoutInflater.from(mContext).inflate(R.layout.item_footer_bt, null);
    ((TextView) _vOrderCheck.findViewById(R.id.ifb)).setText(R.string.order_check);
    _vOrderCheck.setOnClickListener(new View.OnClickListener() {
      // Time of the last accepted click; 0 lets the first click through, and a failed request
      // resets it to 0 so a retry is allowed at once.
      long timeClick = 0l;

      @Override
      public void onClick(View v) {
        // 60 * 60 * 1000 = 3,600,000 ms, so after a click at 10:00 the next one is refused until
        // 11:00.
        if (System.currentTimeMillis() - timeClick < 60 * 60 * 1000) {// 1小时
          toast(R.string.order_t_check_frequently);
          return;
        }
        timeClick = System.currentTimeMillis();
        final boolean showIfNone;
        // Without a printer brand the check is interactive, showing progress and a "nothing
        // missing" dialog; otherwise it runs silently, as in the automatic call from bindView.
        if (_shop.getPrinterBrand() == null) {
          showIfNone = true;
        } else {
          showIfNone = false;
        }
        final DialogProgressBbg dialogProgress = showIfNone ? new DialogProgressBbg(mContext, R.string.loading) : null;
        NetBbg.getBbgUi(new NetBbg.GetBbg() {

          @Override
          public void response(JSONObject jo) {
            if (NetBbg.isSuc(jo)) {
              if (dialogProgress != null) {
                dialogProgress.dismiss();
              }
              List<BeanOrder> listOrderOmissive = new ArrayList<BeanOrder>();
              List<BeanOrder> listOrder = _listOrder; // 当前订单
              // The i-th group in "data" is read with type arrType[i], so groups must come back in
              // the same order as the requested types.
              byte[] arrType = _shop.getRqOrderTypeCtOnArr();
              JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
              int len = ja.length();
              for (int i = 0; i < len; i++) {
                JSONArray jaOrders = BbgJSONUtil.getJSONArrayAt(ja, i);
                int lenj = jaOrders.length();
                for (int j = 0; j < lenj; j++) {
                  BeanOrder order = BeanOrder.getInsHandled(BbgJSONUtil.getJSONObjectAt(jaOrders, j), arrType[i]);
                  // An order is missing when no current order matches its sn, id and type
                  // together.
                  if (isOmissive(listOrder, order)) {
                    OrderUtil.addToList(listOrderOmissive, order);// 加入遗漏列表
                  }
                }
              }
              if (listOrderOmissive.isEmpty()) {
                if (showIfNone) {
                  showDialogNoOmission();
                }
              } else {
                // 追加到最后面
                _listOrder.addAll(listOrderOmissive);
                _adapter.notifyDataSetChanged();
              }
            } else {
              if (dialogProgress != null) {
                dialogProgress.dismiss();
              }
              // Clearing the click time lets the user retry immediately after a failed check.
              timeClick = 0l;
            }
          }

          @Override
          public StringBuilder urlPathAndData() {
            StringBuilder data = new StringBuilder("ct/getOrdersShop");
            // Queries the shop's orders for its enabled types, status 4 and the shop uid.
            data.append("?fk=").append(_shop.getId()).append("&types=").append(_shop.getRqOrderTypeCtOn())
                .append("&status=").append(4).append("&editor=").append(_shop.getUid());
            return data;
          }
        });

      }
    });
  }

  /**
   * Linear scan, so checking n fetched orders against m listed ones costs n × m comparisons.
   */
  private boolean isOmissive(List<BeanOrder> listOrder, BeanOrder order) {
    final int sn = order.getSn();
    for (int i = 0, len = listOrder.size(); i < len; i++) {
      BeanOrder tmp = listOrder.get(i);
      if (tmp.getSn() == sn && tmp.getId().longValue() == order.getId().longValue()
          && tmp.getType() == order.getType()) {
        return false;
      }
    }
    return true;
  }

  // 没有遗漏的
  private void showDialogNoOmission() {
    new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
        .setMessage(R.string.order_dm_no_omission).setPositiveButton(R.string.known, null).create().show();
  }

  /**
   * The adapter wraps the shared list itself, so changes to _listOrder appear after a notify.
   */
  void bindView(FgOrder fg, PullToRefreshListView lvNew) {
    _adapter = new AdapterOrder(fg, _listOrder, true);
    lvNew.getRefreshableView().setAdapter(_adapter);
    lvNew.setOnRefreshListener(this);

    lvNew.getRefreshableView().addFooterView(_vOrderCheck);

    if (_needGetAllOrder) {
      // With a printer, the check is triggered and the footer hidden, so only the fetched orders
      // missing from the list are appended and the list is not replaced.
      if (_shop.getPrinterSn() == null) {// 没有打印机，要请求全部订单
        rqGetAll();
      } else {
        // callOnClick goes through the hourly limit, so it also sets the click time.
        _vOrderCheck.callOnClick();
        _vOrderCheck.setVisibility(View.GONE);
      }

    }

    this._prlvNew = lvNew;
  }

  /**
   * 在后台线程中自动刷新新订单
   */
  private void initThreadGetNew() {
    // A dedicated looper thread runs rqGetNew, whose network call returns the text directly, away
    // from the UI thread; the loop never quits.
    new Thread() {

      @Override
      public void run() {
        Looper.prepare();
        _handlerAutoRefresh = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            rqGetNew();
          }
        };
        Looper.loop();
      }
    }.start();
  }

  // //////////////新订单列表，下拉刷新////////////////////////////////////

  // 下拉刷新
  @Override
  public void onRefresh(int pullDirection) {

    long timeCur = System.currentTimeMillis();

    if (_context instanceof ActMain) {
      ((ActMain) _context).delayAutoRestart();
    }

    // With a refresh at t = 0, a pull at t = 4000 ms is refused and its spinner stopped, while one
    // at t = 10000 ms reloads.
    if (timeCur - _timeRefresh < 10000) {// 10秒只能刷新一次
      toast(R.string.refresh_frequently);
      _prlvNew.onRefreshComplete();
    } else {
      _timeRefresh = timeCur;
      rqGetAll();
    }
  }

  @Override
  public void rqGetNew() {
    // Runs on the background thread; a parsed array is posted to `handler` so that parse runs on
    // the thread that created the instance.
    String rs = NetBbg.getBbgText(new StringBuilder(_urlGetNew).append(_idMsgMax));
    // An empty reply means nothing new, and a reply that is not a JSON array is only logged.
    if (rs.length() > 0) {
      Message msg = handler.obtainMessage();
      try {
        msg.obj = new JSONArray(rs);
        handler.sendMessage(msg);

        Log.d("LogicOrderNew", "新订单：" + rs);
        // The voice alert plays for every non-empty reply that parses.
        MyUtils.alertVoice(_context, "您有新的边边购订单", "您有新的边边购订单");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void handleNoticeNew() {
    if (_handlerAutoRefresh != null) {
      // Dropping pending what-0 messages first merges a burst of notices into one fetch.
      _handlerAutoRefresh.removeMessages(0);
      _handlerAutoRefresh.sendEmptyMessage(0);
    }
  }

  void delOrder(long orderId) {
    removeCancelOrder(orderId, _listOrder);
    Log.d("LogicOrderNew", "delOrder-_adapter = " + _adapter);
    // 如果此订单被调用者处理，不会走到adapter初始化
    if (_adapter != null) {
      _adapter.notifyDataSetChanged();
    }
  }

  // 下拉刷新
  private void rqGetAll() {
    // Stamping the time here also makes pull-downs wait 10 s after an automatic reload.
    _timeRefresh = System.currentTimeMillis();
    NetBbg.getBbgUi(new NetBbg.GetBbg() {
      @Override
      public void response(JSONObject jo) {
        // Cleared even on failure, so bindView will not retry a failed first load.
        _needGetAllOrder = false;
        if (NetBbg.isSuc(jo)) {
          // The list is cleared before parse refills it; if the reply is empty, _idMsgMax keeps
          // its old value.
          _listOrder.clear();
          JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
          if (ja.length() > 0) {
            LogicOrderNew.this.parse(ja);
          } else {
            _adapter.notifyDataSetChanged();
          }
        }
        _prlvNew.onRefreshComplete();
      }

      @Override
      public StringBuilder urlPathAndData() {
        return new StringBuilder(_urlGetAll);
      }
    });
  }

  /**
   * Created with the constructing thread's looper; it receives arrays from rqGetNew on the
   * background thread.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      parse((JSONArray) msg.obj);
    };
  };

  private void parse(JSONArray array) {
    List<BeanOrder> list = _listOrder;
    for (int i = 0, length = array.length(); i < length; i++) {
      addToList(BbgJSONUtil.getJSONObjectAt(array, i), list);
    }
    if (_adapter != null) {
      _adapter.notifyDataSetChanged();
    }
    // The head holds the largest message id, for example 9 in a list ordered 9, 7, 3.
    if (list.size() > 0) {
      _idMsgMax = list.get(0).getMsgId();
    }
  }

  private void addToList(JSONObject jo, List<BeanOrder> list) {
    String cont = BbgJSONUtil.getString(jo, "cont");
    try {
      // A negative type marks a cancellation: -2 becomes type 2 with cancelled status.
      int type = BbgJSONUtil.getInt(jo, "type", 0);
      long msgId = BbgJSONUtil.getLong(jo, "id", 0l);

      boolean isCancel = false;
      if (type < 0) {
        type = 0 - type;
        isCancel = true;
      }
      BeanOrder order = BeanOrder.getInsNew(
          new JSONObject(cont), isCancel ? OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS : OrderStatusNew.ORDER_STATUS_SAW, msgId, (byte) type);
      // Printing happens before insertion; a successful status update later posts to
      // _handlerSetStatus, which removes the order again.
      print(order);
      if (isCancel) {
        // Only the first earlier order with this id is removed, and the cancel entry itself is
        // still inserted below.
        removeCancelOrder(order.getId(), list);
      }
      // 按消息id从大到小插入
      for (int j = 0, leni = list.size(); j < leni; j++) {
        if (list.get(j).getMsgId() < msgId) {
          list.add(j, order);
          return;
        }
      }
      list.add(order);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // 取消的 删除原订单
  private void removeCancelOrder(long orderId, List<BeanOrder> list) {
    // Stops at the first match, so a duplicate id leaves the other copies in place.
    Iterator<BeanOrder> iterator = list.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().getId().longValue() == orderId) {
        iterator.remove();
        break;
      }
    }
  }

  /**
   * what 0 moves a printed order whose status was set to the accepted list, with its message id
   * cleared; any other what prints a cancel slip.
   */
  private Handler _handlerSetStatus = new Handler() {
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        BeanOrder order = (BeanOrder) msg.obj;
        delOrder(order.getId());
        order.delMsgId();
        LogicHandled.getInsAccept().addOrder(order);
      } else {
        OrderPrintUtil.getIns(_context).printCancel(_context, (BeanOrder) msg.obj);
      }
    }
  };

  private void print(final BeanOrder order) {
    // A print count of 0 turns off all printing, including cancel slips.
    if (AppContext.printCont > 0) {
      if (order.getStatus() != OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
        OrderPrintUtil.getIns(_context).printOrder(_context, order, AppContext.printCont, _dPrinting,
            new NetUtil.OnSetStatusCallback() {

              @Override
              public void onSuc() {
                Message msgSuc = new Message();
                msgSuc.obj = order;
                msgSuc.what = 0;
                _handlerSetStatus.sendMessage(msgSuc);
              }

              @Override
              public void onNoNet(String url, Map<String, Object> rqMap) {
                // Without a network, the URL and the request's data field are stored through
                // _dbNetRequest.
                _dbNetRequest.add(url, rqMap.get("data").toString());
              }

              @Override
              public void onFail(BeanOrder orderBean, int code, CharSequence msg) {
                // Only a failure that reports the order as already cancelled gets a cancel slip.
                if (orderBean.getStatus() == OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
                  Message msgCancel = new Message();
                  msgCancel.obj = order;
                  msgCancel.what = 1;
                  _handlerSetStatus.sendMessage(msgCancel);
                }

              }
            });
      } else {
        OrderPrintUtil.getIns(_context).printCancel(_context, order);
      }
    }
  }

  private void toast(int resId) {
    Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
  }
}
