/*
 * Lists month entries; each row shows either a query view or a data view. A month whose order list
 * is null shows controls that ask LogicFinal to fetch all orders or to pick another date. Once the
 * list is set, the row shows the order count, the total and a nested AdapterOrderFinal list.
 * Tapping the whole row follows the same split: it fetches when the month is unloaded and
 * otherwise rebinds the nested list. Refresh is delegated to LogicFinal.refresh.
 */
package com.seldevan.mer.bgypsl.order;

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

	private List<BeanMonth> _listDay;
	private LogicFinal _logic;
	private Context _context;
	private LayoutInflater _inflater;

	AdapterDay(final Context mContext, final LogicFinal logic,
			final List<BeanMonth> listDay) {
		_context = mContext;
		_inflater = LayoutInflater.from(mContext);
		_listDay = listDay;
		_logic = logic;
	}

	@Override
	public int getCount() {
		return _listDay.size();
	}

	@Override
	public Object getItem(int position) {
		return _listDay.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is inflated; recycled rows get them back from
		// the tag.
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item_day, null);
			v.setTag(holder);
			holder.tvDay = (TextView) v.findViewById(R.id.oid_tv_day);
			holder.tvNum = (TextView) v.findViewById(R.id.oid_tv_num);
			holder.tvRefresh = (TextView) v.findViewById(R.id.oid_tv_refresh);
			holder.tvTotal = (TextView) v.findViewById(R.id.oid_total);
			holder.tvQuery = (TextView) v.findViewById(R.id.oid_tv_query);
			holder.tvOtherDate = (TextView) v
					.findViewById(R.id.oid_tv_other_day);
			holder.lvOrder = (ListView) v.findViewById(R.id.oid_lv_order);
			holder.vData = v.findViewById(R.id.oid_v_data);
			holder.vQuery = v.findViewById(R.id.oid_v_query);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final BeanMonth month = _listDay.get(position);
		holder.tvDay.setText(month.getMonthText());
		if (month.getListOrder() == null) {
			showAsQuery(holder, month, position);
		} else {
			showAsData(holder, month);
		}

		// The anonymous listener needs a final reference, and holder is assigned in two branches,
		// so a final copy is taken here.
		final ViewHolder holderCopy = holder;
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null test runs at click time, not bind time, so a month loaded after this
				// row was bound shows its list instead of triggering a second fetch.
				if (month.getListOrder() == null) {
					_logic.rqGetAll(month, position);
				} else {
					holderCopy.lvOrder.setAdapter(new AdapterOrderFinal(
							_context, month.getListOrder()));
				}
			}
		});
		return v;
	}

	/**
	 * These listeners are rebound on every call because a recycled row may previously have shown
	 * another month at another position.
	 */
	private void showAsQuery(final ViewHolder holder, final BeanMonth month,
			final int posi) {
		holder.vData.setVisibility(View.GONE);
		holder.vQuery.setVisibility(View.VISIBLE);

		holder.tvQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_logic.rqGetAll(month, posi);
			}
		});

		holder.tvOtherDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_logic.showDialogDayCheck(month, posi);
			}
		});
	}

	private void showAsData(final ViewHolder holder, final BeanMonth month) {
		holder.vData.setVisibility(View.VISIBLE);
		holder.vQuery.setVisibility(View.GONE);
		// The count is the size of the loaded list, so three orders show "3".
		holder.tvNum.setText(Integer.toString(month.getListOrder().size()));
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(month.getTotal()));

		holder.lvOrder.setAdapter(new AdapterOrderFinal(_context, month
				.getListOrder()));
		holder.tvRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_logic.refresh(month);
			}
		});
	}

	private class ViewHolder {
		TextView tvDay;
		View vQuery;
		View vData;
		TextView tvNum;
		TextView tvRefresh;
		TextView tvTotal;
		TextView tvQuery;
		TextView tvOtherDate;
		ListView lvOrder;
	}

}
