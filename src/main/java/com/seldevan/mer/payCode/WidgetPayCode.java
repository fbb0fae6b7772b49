/*
 * A clickable LinearLayout that shows recent payment orders in a horizontal list and opens
 * ActPayCode when tapped. Orders come from ServiceNotice: the widget binds to the service while
 * attached to a window, registers a watcher through the binder, and prepends each batch of new
 * orders to a static list shared by every instance. The first instance also starts the service and
 * registers a login watcher that empties that list, so orders from a previous login are not shown.
 */
package com.seldevan.mer.payCode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.service.ServiceNotice;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.HorizontalListView;

public final class WidgetPayCode extends LinearLayout {
	/**
	 * Static, so it outlives individual widgets and is shared by all of them. It is created by the
	 * first constructor, new orders are inserted at the front, and it is cleared on every login.
	 */
	private static List<BeanOrderPay> listOrder;
	private BaseAdapter _adapter;
	private ServiceNotice.LocalBinder _binder;
	private HorizontalListView lvNew;

	public WidgetPayCode(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.pay_code_wd, this, true);
		// Only the first widget created runs this block, so the login watcher is added once and
		// the started service keeps running independently of later bind and unbind calls.
		if (listOrder == null) {
			listOrder = new ArrayList<BeanOrderPay>();
			ShopBean.getIns().addLoginWatcher(newLoginWatcher());
			this.getContext().startService(new Intent(this.getContext(), ServiceNotice.class));
		}
		lvNew = (HorizontalListView) v.findViewById(R.id.pcw_lv_new);
		_adapter = getAdapter(inflater);
		lvNew.setAdapter(_adapter);
		// The click listener is on the inflated root, so a tap anywhere outside the list items
		// opens the full pay code screen.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, ActPayCode.class));
			}
		});
		lvNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	private static MainDOBase.LoginWatcher newLoginWatcher() {
		return new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				listOrder.clear();;
			}
		};
	}

	void notifyDataSetChanged(String num, CharSequence total) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d("WidgetPayCode", "onAttachedToWindow");
		// BIND_AUTO_CREATE creates the service if it is not running. The watcher is registered in
		// onServiceConnected, so orders are received only while this view is attached.
		this.getContext().bindService(new Intent(this.getContext(), ServiceNotice.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d("WidgetPayCode", "onDetachedFromWindow");
		// _binder is still null if the view detaches before the connection callback has run. The
		// watcher is removed before unbinding so the service no longer calls into a detached view.
		if (_binder != null) {
			_binder.removeOrderPayCodeNewWatcher(_watcherNewOrder);
			_binder = null;
		}
		this.getContext().unbindService(connection);
	}

	private BaseAdapter getAdapter(final LayoutInflater inflater) {
		return new BaseAdapter() {
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				ViewHolder holder;
				if (v == null) {
					v = inflater.inflate(R.layout.pay_code_item_sim, null);
					holder = new ViewHolder();
					holder.tvMoney = (TextView) v.findViewById(R.id.pcis_tv_money);
					holder.tvTime = (TextView) v.findViewById(R.id.pcis_tv_time);
					holder.tvPayMethod = (TextView) v.findViewById(R.id.pcis_tv_paymethod);
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}
				// Rows are read straight from the shared list, so any change to it must be
				// followed by notifyDataSetChanged to keep getCount and getView consistent.
				BeanOrderPay order = listOrder.get(position);
				holder.tvMoney.setText(MyUtils.getMoneyNum(order.getFeeInput()));
				holder.tvPayMethod.setText(order.getPayMethodResid());
				holder.tvTime.setText(MyUtils.getFormatTime(order.getTime()));
				return v;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return listOrder.get(position);
			}

			@Override
			public int getCount() {
				return listOrder.size();
			}
		};
	}

	private class ViewHolder {
		TextView tvMoney;
		TextView tvTime;
		TextView tvPayMethod;
	}

	/**
	 * Inserting at index 0 keeps the newest orders first. For example, the list [A, B] plus the
	 * batch [C, D] becomes [C, D, A, B], and the adapter is then refreshed.
	 */
	private ServiceNotice.OnOrderPayCodeNewWatcher _watcherNewOrder = new ServiceNotice.OnOrderPayCodeNewWatcher() {
		@Override
		public void hasNewOrders(List<BeanOrderPay> orders) {
			listOrder.addAll(0, orders);
			_adapter.notifyDataSetChanged();
		}
	};

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_binder.removeOrderPayCodeNewWatcher(_watcherNewOrder);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The IBinder is cast to ServiceNotice.LocalBinder so the order watcher can be
			// registered on it directly.
			_binder = (ServiceNotice.LocalBinder) service;
			_binder.addOrderPayCodeNewWatcher(_watcherNewOrder);
		}
	};
}
