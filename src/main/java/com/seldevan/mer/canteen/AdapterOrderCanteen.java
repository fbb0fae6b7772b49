/*
 * Binds a list of canteen orders to rows showing time, serial number, total, item names, status
 * and an optional table name. Each row offers three actions: announce the order by voice, take
 * payment, and open the order through LogicInshopCanteen. Which payment control a row shows
 * depends on the pay-code flag. Payment changes update the bean in memory, refresh the list and,
 * when status becomes 8, save it to DBOrderShop. The highlighted row is kept as a position index
 * that the caller sets, and adding or removing an order clears it.
 */
package com.seldevan.mer.canteen;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.R;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.desk.BeanDesk;
import com.seldevan.mer.buy.goods.BeanOrderShop;
import com.seldevan.mer.buy.goods.DBOrderShop;
import com.vellerix.mer.app.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdapterOrderCanteen extends BaseAdapter
{
	private ActCanteen _actCanteen;
	private int _colorBlack, _colorChecked;
	private LayoutInflater _inf;
	private List<BeanOrderShop> _orders;
	/**
	 * Position of the highlighted row, or -1 when no row is highlighted.
	 */
	private int _posiChecked = -1;
	private LogicInshopCanteen _logicCanteen;
	private LogicPrintCanteen _logicPrint;
	private boolean _usePayCode;

	@TargetApi(Build.VERSION_CODES.M)
	AdapterOrderCanteen(ActCanteen mContext, List<BeanOrderShop> orders, LogicInshopCanteen logicGoods)
	{
		this._actCanteen = mContext;
		this._inf = LayoutInflater.from(mContext);
		this._orders = orders;
		Resources res = mContext.getResources();
		// Resources.getColor(int, Theme) only exists from API 23, so older devices use the
		// single-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			this._colorBlack = res.getColor(R.color.black, null);
			this._colorChecked = res.getColor(com.vellerix.mer.R.color.app_style, null);
		}
		else
		{
			this._colorBlack = res.getColor(R.color.black);
			this._colorChecked = res.getColor(com.vellerix.mer.R.color.app_style);
		}
		this._logicCanteen = logicGoods;
		this._logicPrint = logicGoods.getLogicPrint();
	}

	void setUsePayCode(boolean usePayCode)
	{
		this._usePayCode = usePayCode;
	}

	@Override
	public int getCount()
	{
		return this._orders.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this._orders.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		final ViewHolder holder;
		// Rows are recycled, so the view lookups run only once per inflated view and are cached in
		// its tag.
		if(v == null)
		{
			v = this._inf.inflate(com.vellerix.mer.R.layout.canteen_adapter_order, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_time);
			holder.tvTotal = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_total);
			holder.tvSn = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_sn);
			holder.tvCall = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_call);
			holder.tvPay = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_finish);
			holder.tvPaySuc = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_pay_finish);
			holder.tvGoods = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_goodses);
			holder.tvStatus = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_status);
			holder.tvDesk = (TextView) v.findViewById(com.vellerix.mer.R.id.cao_tv_desk);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}

		final BeanOrderShop order = this._orders.get(position);
		holder.tvTime.setText(MyUtils.getFormatTime(order.getOrderTime()));
		holder.tvSn.setText(Integer.toString(order.getSn()));
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		holder.tvGoods.setText(order.getOgNames());
		BeanDesk desk = order.getDesk();
		// A recycled row may have shown a table name before, so the desk view is hidden or shown
		// again explicitly each time.
		if(desk == null)
		{
			holder.tvDesk.setVisibility(View.GONE);
		}
		else
		{
			holder.tvDesk.setVisibility(View.VISIBLE);
			holder.tvDesk.setText(desk.getName());
		}
		holder.tvCall.setText(com.vellerix.mer.R.string.canteen_order_call);
		holder.tvCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Speaks the order's serial number followed by a fixed pickup phrase.
				AdapterOrderCanteen.this._actCanteen.speak(new StringBuilder().append(order.getSn()).append("号请取餐"));
			}
		});
		// With pay codes on, the pay button appears only for orders whose status is not 2.
		// Otherwise the button stays hidden and the paid control takes the tap.
		if(this._usePayCode)
		{
			if(order.getPayStatus() != 2)
			{
				holder.tvPay.setVisibility(View.VISIBLE);
				holder.tvPay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						clickPay(order);
					}
				});
			}
			else
			{
				holder.tvPay.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.tvPay.setVisibility(View.GONE);
			if(order.getPayStatus() != 2)
			{
				holder.tvPaySuc.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The receipt prints first, then the status becomes 8 in memory, the list
						// redraws, and the new status is saved to the database.
						AdapterOrderCanteen.this._logicPrint.printOrderReceiveOnly(order);
						order.setPayStatus((byte) 8);
						AdapterOrderCanteen.this.notifyDataSetChanged();
						DBOrderShop.getInstance(AdapterOrderCanteen.this._actCanteen)
						           .updatePayStatus(order.getId(), 8);
					}
				});
			}
			else
			{
				// The listener is cleared so a recycled row does not keep the click handler of the
				// order it showed before.
				holder.tvPaySuc.setOnClickListener(null);
			}
		}
		holder.tvStatus.setText(order.getResStatusForFirstPage());
		// Only the goods text changes colour to mark the highlighted row.
		holder.tvGoods.setTextColor(this._posiChecked != position ? this._colorBlack : this._colorChecked);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The row's position goes along with the order so the logic class can refer back
				// to this row.
				AdapterOrderCanteen.this._logicCanteen.changeOrder(order, position);
			}
		});
		return v;
	}

	/**
	 * Status 0 shows the pay code at once. Any other status first asks the server to set the
	 * status back to 0. If the server accepts, the code is shown. If it refuses, the order is
	 * taken as already paid and marked 8 locally.
	 */
	private void clickPay(final BeanOrderShop order)
	{
		if(order.getPayStatus() == 0)
		{
			this._logicCanteen.showPayCode(order);
		}
		else
		{ //需检查一下订单是否已经支付
			Map<String, Object> map = new HashMap<>();
			map.put("id", order.getId());
			map.put("payStatus", (byte) 0);
			map.put("ot", order.getOrderType());
			// The Handler is created during a click on the UI thread, so handleMessage also runs
			// there and can touch views safely.
			NetBbg.postBbgUi("loc/setPayStatus", map, true, new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// The refresh indicator is stopped before the result is checked, so it ends on
					// both success and failure.
					order.stopRefresh();
					if(NetBbg.isSuc(msg))
					{
						order.setPayStatus((byte) 0);
						AdapterOrderCanteen.this._logicCanteen.showPayCode(order);
					}
					else
					{
						Toast.makeText(AdapterOrderCanteen.this._actCanteen, com.vellerix.mer.R.string.canteen_t_order_paid, Toast.LENGTH_SHORT).show();
						order.setPayStatus((byte) 8); //本地同步刷新状态
						AdapterOrderCanteen.this.notifyDataSetChanged();
						DBOrderShop.getInstance(AdapterOrderCanteen.this._actCanteen)
						           .updatePayStatus(order.getId(), 8);
					}
				}
			});
		}
	}

	void setChecked(int position)
	{
		this._posiChecked = position;
		notifyDataSetChanged();
	}

	/**
	 * New orders go to index 0. This shifts every existing position by one, so the highlighted
	 * index would point at the wrong row and is reset.
	 */
	void addOrder(BeanOrderShop order)
	{
		this._orders.add(0, order);
		this._posiChecked = -1;
		notifyDataSetChanged();
	}

	/**
	 * Needs a highlighted position set through setChecked. After an add or a removal the index is
	 * -1, which is not a valid list index.
	 */
	void removeOrderCur()
	{
		this._orders.remove(_posiChecked);
		this._posiChecked = -1;
		notifyDataSetChanged();
	}

	private class ViewHolder
	{
		TextView tvTime, tvTotal, tvSn, tvPay, tvDesk, tvCall, tvGoods, tvPaySuc, tvStatus;
	}
}
