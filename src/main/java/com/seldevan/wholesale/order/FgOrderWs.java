/*
 * Sets up the wholesale order screen with four tab pages, for new, accepted, handed-out and
 * cancelled orders. getViewPages initialises NetUtil, builds one pull-to-refresh list per tab and
 * binds each list to its singleton logic object, which either fetches orders or shows its cached
 * list. The page array is paired by index with the titles from R.array.order_tabs_ws.
 */
package com.seldevan.wholesale.order;

import android.content.Context;
import android.view.View;

import com.seldevan.base.FgOrderBase;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.supply.basic.ActStatSupply;
import com.vellerix.mer.R;

import net.duohuo.dhroid.view.PullToRefreshListView;

public final class FgOrderWs extends FgOrderBase {
  private LogicWsOrderNew _logicNew;

  @Override
  protected View[] getViewPages() {
    Context context = getContext();
    // NetUtil is initialised here, before any logic object binds and its adapters can call
    // NetUtil.getIns().
    NetUtil.init(context);
    PullToRefreshListView lvNew = new PullToRefreshListView(context, 1);
    PullToRefreshListView lvAccept = new PullToRefreshListView(context, 1);
    PullToRefreshListView lvHandout = new PullToRefreshListView(context, 1);
    PullToRefreshListView lvCancel = new PullToRefreshListView(context, 1);
    _logicNew = LogicWsOrderNew.getIns();
    // The new-orders logic takes the fragment itself, while the other three take only the context.
    _logicNew.bindView(this, lvNew);
    LogicWsOrder.getInsAccept().bindView(context, lvAccept);
    LogicWsOrder.getInsHandout().bindView(context, lvHandout);
    LogicWsOrder.getInsCancel().bindView(context, lvCancel);
    return new View[] {lvNew, lvAccept, lvHandout, lvCancel};
  }

  @Override
  protected String[] getTabs() {
    return getResources().getStringArray(R.array.order_tabs_ws);
  }

  @Override
  protected int defItemPosi() {
    // The first page, new orders, is shown by default.
    return 0;
  }

  @Override
  protected Class getStatCls() {
    return ActStatSupply.class;
  }

  @Override
  protected CallbackBbg getCallbackUsbRegister() {
    // The callback ignores its result.
    return new CallbackBbg() {
      @Override
      public void suc(Object rsUsbReg) {}
    };
  }
}
