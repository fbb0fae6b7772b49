/*
 * Order screen fragment that supplies tab pages to FgOrderBase. In page order they are a feedback
 * message view, the new-orders list driven by LogicOrderNew, and two ViewHandled pages for
 * accepted and cancelled orders, each backed by its own LogicHandled singleton. When the USB
 * callback reports success, the printer is initialized again.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.view.View;

import com.seldevan.base.FgOrderBase;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.feedback.msg.ViewMsgFeedback;
import com.vellerix.mer.R;

import net.duohuo.dhroid.view.PullToRefreshListView;

public final class FgOrder extends FgOrderBase {
    @Override
    protected View[] getViewPages() {
        final Context mContext = getContext();

        final PullToRefreshListView lvNew = new PullToRefreshListView(mContext, 1);
        final LogicOrderNew logicNew = LogicOrderNew.getIns(getActivity());
        logicNew.bindView(FgOrder.this, lvNew);
        final ViewHandled vHandled = new ViewHandled(FgOrder.this, LogicHandled.getInsAccept());
        final ViewHandled vCancel = new ViewHandled(FgOrder.this, LogicHandled.getInsCancel());

        // The array position of each view is its page index, and the titles come from
        // R.array.order_tab.
        return new View[]{new ViewMsgFeedback(getContext()), lvNew, vHandled, vCancel};
    }

    @Override
    protected String[] getTabs() {
        return getResources().getStringArray(R.array.order_tab);
    }

    @Override
    protected int defItemPosi() {
        // Index 1 is the new-orders list, lvNew.
        return 1;
    }

    @Override
    protected Class getStatCls() {
        return ActStat.class;
    }

    @Override
    protected CallbackBbg getCallbackUsbRegister() {
        return new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                OrderPrintUtil.getIns(getContext()).initPrinter(getContext());
            }
        };
    }
}
