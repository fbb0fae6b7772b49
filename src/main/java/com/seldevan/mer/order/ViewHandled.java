/*
 * Inflates the handled-orders layout into this view and keeps the count and total text views and
 * the order list. The count is shown as plain digits and the total with a money label, both
 * through `setTotal`. `LogicHandled` is bound to this view and handles the refresh button.
 */
package com.seldevan.mer.order;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

final class ViewHandled extends LinearLayout
{
	public ViewHandled(FgOrder fg, LogicHandled logic)
	{
		super(fg.getContext());
		final View v = LayoutInflater.from(fg.getContext()).inflate(R.layout.order_v_handled, this, true);
		tvNum = (TextView) v.findViewById(R.id.ovh_num);
		tvTotal = (TextView) v.findViewById(R.id.ovh_total);
		lvOrder = (ListView) v.findViewById(R.id.ovh_orders);
		// Binding happens after the views are assigned, so they are already set when the logic
		// receives this view.
		logic.bindView(fg, this);
		v.findViewById(R.id.ovh_refresh).setOnClickListener(logic);
	}

	ListView getListView()
	{
		return lvOrder;
	}

	void setTotal(int num, int total)
	{
		tvNum.setText(Integer.toString(num));
		tvTotal.setText(MyUtils.getMoneyWithLabel(total));
	}

	private TextView tvNum, tvTotal;

	private ListView lvOrder;
}
