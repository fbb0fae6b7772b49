/*
 * Shows an order list with a query widget and two totals rows, one for valid orders and one for
 * cancelled orders. After views are injected, the query listener is attached to the widget and
 * given this fragment and the list view, and then the default query runs. showTotal writes a count
 * and a money amount into each of the two rows.
 */
package com.seldevan.mer.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.widget.WdQueryLoc;
import com.vellerix.mer.widget.WdStatRs;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/*
 * 下单_订单视图
 */
public final class FgOrder extends Fragment {
	@InjectView(id = R.id.bab_wdql)
	private WdQueryLoc wq;

	@InjectView(id = R.id.bab_wsr_valid)
	private WdStatRs wsrValid;
	@InjectView(id = R.id.bab_wsr_cancel)
	private WdStatRs wsrCancel;
	@InjectView(id = R.id.bab_lv)
	private ListView _lv;

	private OnQueryListenerBase _queryListener;

	FgOrder(OnQueryListenerBase queryListener) {
		_queryListener = queryListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.buy_order_fg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InjectUtil.inject(this);
		
		wq.setOnQueryListener(_queryListener);
		
		// init comes before queryLocDef, so the listener already holds the fragment and the list
		// when the default query starts.
		_queryListener.init(this, _lv);
		
		wq.queryLocDef();
	}

	/**
	 * Each row gets a count and a money amount, the valid orders first and the cancelled orders
	 * second.
	 */
	void showTotal(int countValid, int moneyValid, int countCancel,
			int moneyCancel) {
		wsrValid.setText(countValid, moneyValid);
		wsrCancel.setText(countCancel, moneyCancel);
	}
}
