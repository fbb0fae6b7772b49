/*
 * Base for order-query listeners: init gives the list view an adapter built by the subclass and
 * remembers the FgOrder, and showTotal forwards counts and totals to that FgOrder.
 */
package com.seldevan.mer.buy;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellerix.mer.widget.WdQueryLoc;

public abstract class OnQueryListenerBase implements WdQueryLoc.OnQueryListener {

	private FgOrder _fgOrder;

	void init(FgOrder fgOrder, ListView lvOrder) {
		this._fgOrder = fgOrder;
		lvOrder.setAdapter(initAdapterOrder());
	}

	protected abstract BaseAdapter initAdapterOrder();

	/**
	 * Needs init to have run first, since _fgOrder is set only there.
	 */
	protected void showTotal(int numValid, int totalValid, int numCancel, int totalCancel) {
		_fgOrder.showTotal(numValid, totalValid, numCancel, totalCancel);
	}

}
