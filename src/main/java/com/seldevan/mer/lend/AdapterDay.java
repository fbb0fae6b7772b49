/*
 * Binds the list of months to rows that either offer a query or show that month's orders. Each row
 * checks whether its BeanMonth has an order list yet. Without one, it shows a query panel whose
 * buttons ask LogicFinal to load that month or pick another month. With one, it shows the order
 * count, the total, a nested AdapterOrder list and a refresh button. The month list is the same
 * object LogicFinal edits, and LogicFinal calls notifyDataSetChanged so rows are rebuilt here.
 */
package com.seldevan.mer.lend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterDay extends BaseAdapter {

	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * This is the List instance LogicFinal inserts into and fills, not a copy, so its changes
	 * appear here once LogicFinal calls notifyDataSetChanged.
	 */
	private List<BeanMonth> _listDay;

	/************* final *************/
	private LogicFinal _logic;

	/******************** init ********************/
	AdapterDay(Context mContext, LogicFinal logic, List<BeanMonth> listDay) {
		_context = mContext;
		_inflater = LayoutInflater.from(mContext);
		_listDay = listDay;
		_logic = logic;
	}

	/******************** base adapter ********************/
	@Override
	public int getCount() {
		return _listDay.size();
	}

	@Override
	public Object getItem(int position) {
		// 该对象的任何使用的地方，都可以直接使用 _listDay.get(position) 代替
		return _listDay.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final ViewHolder holder;// 必须是final，给后面的事件onClick使用

		// A new row is inflated and its views looked up once, then kept in the tag; recycled rows
		// reuse that holder, so everything below must be set again for every position.
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item_day, null);
			v.setTag(holder);

			holder.tvDay = (TextView) v.findViewById(R.id.oid_tv_day);
			holder.tvNum = (TextView) v.findViewById(R.id.oid_tv_num);
			holder.tvRefresh = (TextView) v.findViewById(R.id.oid_tv_refresh);
			holder.tvTotal = (TextView) v.findViewById(R.id.oid_total);
			holder.tvQuery = (TextView) v.findViewById(R.id.oid_tv_query);
			holder.tvOtherDate = (TextView) v.findViewById(R.id.oid_tv_other_day);
			holder.lvOrder = (ListView) v.findViewById(R.id.oid_lv_order);
			holder.vData = v.findViewById(R.id.oid_v_data);
			holder.vQuery = v.findViewById(R.id.oid_v_query);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final BeanMonth month = _listDay.get(position);
		holder.tvDay.setText(month.getMonthText());

		// A null list means the month was never loaded; a loaded month with no orders has an empty
		// list and still shows the data panel, with a count of 0.
		if (month.getListOrder() == null) { // 数据为空
			// 1. 展开查询view
			showAsQuery(holder, month, position);
		} else {
			showAsData(holder, month);
		}

		final ViewHolder holder1 = holder; // 使用final，在点击事件中访问holder
		// The listener is replaced on every bind so that it captures this row's month and position
		// rather than those of the row it was recycled from.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (month.getListOrder() == null) {
					_logic.rqGetAll(month, position);
				} else {
					// For a loaded month a click only rebuilds the nested adapter from the current
					// list and sends no request.
					holder1.lvOrder.setAdapter(new AdapterOrder(_context, month.getListOrder()));
				}
			}
		});

		return v;
	}

	/**
	 * Both buttons pass posi so that LogicFinal can place any newly added month relative to this
	 * row.
	 */
	private void showAsQuery(ViewHolder holder, final BeanMonth month, final int posi) {
		holder.vData.setVisibility(View.GONE);
		holder.vQuery.setVisibility(View.VISIBLE);

		/* 数据查询按钮 */
		holder.tvQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_logic.rqGetAll(month, posi);
			}
		});

		/* 指定日期查询按钮 */
		holder.tvOtherDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_logic.showDialogDayCheck(month, posi);
			}
		});
	}

	/**
	 * The refresh button goes through LogicFinal.refresh, which reloads this month without adding
	 * an earlier month below it.
	 */
	private void showAsData(ViewHolder holder, final BeanMonth month) {
		holder.vData.setVisibility(View.VISIBLE);
		holder.vQuery.setVisibility(View.GONE);

		// 3. 展开数据
		// 3.1 订单数量
		holder.tvNum.setText(Integer.toString(month.getListOrder().size()));
		// 3.2 每笔订单收款金额
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(month.getTotal()));
		// 2. 展开订单列表
		holder.lvOrder.setAdapter(new AdapterOrder(_context, month.getListOrder()));
		// 3.4 刷新按钮
		holder.tvRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_logic.refresh(month);
			}
		});
	}

	/**************************************************
	 * 
	 * 子控件集合类
	 * 
	 **************************************************/
	private class ViewHolder {
		TextView tvDay;
		TextView tvNum;
		TextView tvTotal;
		TextView tvRefresh;
		ListView lvOrder;

		View vQuery;
		View vData;

		// 查询控件
		TextView tvQuery;
		TextView tvOtherDate;
	}

}
