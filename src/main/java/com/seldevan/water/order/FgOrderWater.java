/*
 * Water-shop order screen with four pull-to-refresh list pages, titled from the order_tabs_water
 * array and opening on the first page. The first page is bound to the new-order logic, and the
 * other three to the LogicWaterOrder singletons for send, courier and finished orders.
 */
package com.seldevan.water.order;

import android.content.Context;
import android.view.View;

import com.seldevan.base.FgOrderBase;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.mer.order.ActStat;
import com.vellerix.mer.R;

import net.duohuo.dhroid.view.PullToRefreshListView;

public final class FgOrderWater extends FgOrderBase {

	@Override
	protected Class getStatCls() {
		return ActStat.class;
	}

	@Override
	protected View[] getViewPages() {
		Context context = getContext();
		PullToRefreshListView lvNew = new PullToRefreshListView(context, 1),
								lvAccept = new PullToRefreshListView(context, 1),
								lvHandout = new PullToRefreshListView(context, 1),
								lvCancel = new PullToRefreshListView(context, 1);
		// Binding may start a server fetch at once for any logic instance that has no cached
		// orders yet.
		LogicWaterOrderNew.getIns(getContext()).bindView(this, lvNew);
		LogicWaterOrder.getInsSend().bindView(context, lvAccept);
		LogicWaterOrder.getInsCouring().bindView(context, lvHandout);
		LogicWaterOrder.getInsFinish().bindView(context, lvCancel);
		
		return new View[]{lvNew, lvAccept, lvHandout, lvCancel};
	}
	
	@Override
	protected String[] getTabs() {
		return getResources().getStringArray(R.array.order_tabs_water);
	}

	@Override
	protected int defItemPosi() {
		return 0;
	}

	@Override
	protected CallbackBbg getCallbackUsbRegister() {
		// The USB register result is ignored.
		return new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				
			}
		};
	}
	
}
