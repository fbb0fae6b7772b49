/*
 * Shows a shop's sample-retention orders as a list grouped by day, newest day first, where each
 * day row holds a nested list of meal orders and each order holds a list of goods. init wires the
 * adapter and a footer day-picker, whose callback runs rqOrders; rqOrders either scrolls to a day
 * already loaded, warns when the day is in a known no-order span, or fetches it over NetBbg. The
 * fetched orders and the synthetic "no order" rows go into one day-keyed SparseArray that is also
 * held by LogicSample, so it outlives this view. Long-pressing a good offers delete or reprint,
 * and a confirmed delete trims the good, then the order, then the whole day, both on the server
 * and locally. init must run first, because rqOrders and the adapters use the fields it sets.
 */
package com.seldevan.ct.sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdQueryByDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 留样页，按日期分的列表
 */
final class ViewOrder extends ListView
{
	/**
	 * Shared singleton that keeps the day map and the recorded no-order spans across instances of
	 * this view.
	 */
	private LogicSample _logic = LogicSample.getIns();
	private LayoutInflater _inf;
	private WdQueryByDay _wq;
	/**
	 * Keys are day numbers from LogicSample.getDay, and SparseArray keeps them in ascending order.
	 * The adapters read the array from the end, so the newest day is shown first. Key 0 holds the
	 * "nothing before" row built from a failed reply.
	 */
	private SparseArray<List<SampleOrderDO>> _orders;
	private AdapterOrder _adaOrder;
	/**
	 * Passed to every SampleOrderDO parsed from the server.
	 */
	private final String _ogSplit;
	private ActSample _actSample;

	public ViewOrder(ActSample context, String ogSplit)
	{
		super(context);
		_ogSplit = ogSplit;
		_actSample = context;
	}

	/**
	 * Runs only once, because a non-null _inf marks the view as already set up.
	 */
	void init()
	{
		if (_inf != null)
		{
			return;
		}

		_inf = LayoutInflater.from(getContext());
		_orders = _logic.getOrders();
		// Only when LogicSample has no cached map is a new one created and today's orders
		// requested; otherwise the cached days are shown as they are.
		if (_orders == null)
		{
			_orders = new SparseArray<List<SampleOrderDO>>();
			_logic.setOrders(_orders);
			rqOrders(_logic.getDay(Calendar.getInstance()));
		}

		_adaOrder = new AdapterOrder();
		setAdapter(_adaOrder);

		// The footer picker sends the chosen day back into rqOrders.
		_wq = new WdQueryByDay(_actSample, new WdQueryByDay.OnQueryByDay()
		{
			@Override
			public void query(int day, boolean isCustom)
			{
				rqOrders(day);
			}
		});

		addFooterView(_wq);
		setDividerHeight(0);
	}

	/**
	 * Loads the orders of one day into _orders and refreshes the list, or only moves the list when
	 * nothing needs loading.
	 */
	private void rqOrders(final int dayRq)
	{
		final LogicSample logic = _logic;
		final SparseArray<List<SampleOrderDO>> orders = _orders;
		// Today is always fetched again. A past day that is already loaded is only scrolled to:
		// array index i is list position size-i-1, so with 3 days the oldest (index 0) is at
		// position 2.
		if (dayRq != _logic.getDay(Calendar.getInstance()))
		{
			int iExist = orders.indexOfKey(dayRq);
			if (iExist > -1)
			{
				setSelection(orders.size() - iExist - 1);
				return;
			}
		}

		// 是否在无订单区间
		int[] spanNoOrder = dayRq != logic.getDay(Calendar.getInstance()) ? logic.isInNoOrderSpan(dayRq) : null;
		// Row text depends on the span's shape: an end of MAX_VALUE means "from start on", a start
		// above 0 means "start~end", and a start of 0 means "before end".
		if (spanNoOrder != null)
		{
			StringBuilder sb = new StringBuilder();
			if (spanNoOrder[1] == Integer.MAX_VALUE)
			{
				logic.appendDay(sb, spanNoOrder[0]);
				sb.append(getResources().getString(R.string.after));
			} else if (spanNoOrder[0] > 0)
			{
				logic.appendDay(sb, spanNoOrder[0]);
				sb.append("~");
				logic.appendDay(sb, spanNoOrder[1]);
			} else
			{
				logic.appendDay(sb, spanNoOrder[1]);
				sb.append(getResources().getString(R.string.before));
			}
			Toast.makeText(_actSample, sb.append(getResources().getString(R.string.sample_no_order)), Toast.LENGTH_SHORT).show();
			// Finds the first loaded day later than dayRq and selects position len-i. That is the
			// row of the nearest loaded day before dayRq, or the footer when no loaded day is
			// older.
			int len = orders.size();
			for (int i = 0; i < len; i++)
			{
				if (dayRq < orders.keyAt(i))
				{
					setSelection(len - i);
					break;
				}
			}
			return;
		}

		// The reply's day may differ from dayRq. The code then records the gap between them as a
		// no-order span and adds a text row for it.
		NetBbg.getBbgUi(new NetBbg.GetBbg()
		{
			@Override
			public StringBuilder urlPathAndData()
			{
				return new StringBuilder("sample/getOrdersShop").append("?id=").append(ShopBean.getIns().getId()).append("&day=").append(dayRq);
			}

			@Override
			public void response(JSONObject jo)
			{
				if (NetBbg.isSuc(jo))
				{
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					int day = BbgJSONUtil.getInt(jsonObject, "day", 0);
					JSONArray ja = BbgJSONUtil.getJSONArray(jsonObject, "orders");
					int len = ja.length();

					// The JSON array is read from its last element to its first, so the day's
					// orders are stored in the reverse of the server's order.
					List<SampleOrderDO> dayOrders = new ArrayList<SampleOrderDO>(len);
					String split = _ogSplit;
					// 降序
					for (int i = len - 1; i > -1; i--)
					{
						dayOrders.add(new SampleOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), split));
					}
					// append keeps the keys sorted even when this day is older than keys already
					// present.
					orders.append(day, dayOrders);
					// Moves the footer picker to the day that was actually returned.
					_wq.setDayCur(day);
					if (dayRq != day)
					{
						// A positive dayLarge bounds the gap. 86400000 ms is one day, so with day
						// on the 5th and dayLarge on the 9th the row reads "6th~8th" and is keyed
						// at the 6th, between both days.
						int dayLarge = BbgJSONUtil.getInt(jsonObject, "dayLarge", 0);
						if (dayLarge > 0)
						{
							logic.addNoOrderSpan(day, dayLarge);

							Calendar cldBegin = _logic.getCalendar(day);
							cldBegin.setTimeInMillis(cldBegin.getTimeInMillis() + 86400000L);
							Calendar cldEnd = logic.getCalendar(dayLarge);
							cldEnd.setTimeInMillis(cldEnd.getTimeInMillis() - 86400000L);
							// 从day的后一天至dayLarge的前一天
							StringBuilder sbNoOrderSpan = new StringBuilder();
							logic.appendCalendarDay(sbNoOrderSpan, cldBegin);
							sbNoOrderSpan.append("~");
							logic.appendCalendarDay(sbNoOrderSpan, cldEnd);
							sbNoOrderSpan.append(getResources().getString(R.string.sample_no_order));
							List<SampleOrderDO> dayNoOrders = new ArrayList<SampleOrderDO>();
							dayNoOrders.add(new SampleOrderDO(sbNoOrderSpan));
							orders.append(logic.getDay(cldBegin), dayNoOrders);
						} else
						{
							// Without dayLarge, every day after the returned day has no orders,
							// and the span stays open-ended at MAX_VALUE. A request for today
							// records no span, because today's orders can still change.
							int today = logic.getDay(Calendar.getInstance());
							if (today != dayRq)
							{
								Calendar cldBegin = logic.getCalendar(day);
								cldBegin.setTimeInMillis(cldBegin.getTimeInMillis() + 86400000L);
								int dayBegin = logic.getDay(cldBegin);
								logic.addNoOrderSpan(dayBegin, Integer.MAX_VALUE);
								// 从后一天至无穷
								StringBuilder sbNoOrderSpan = new StringBuilder();
								logic.appendCalendarDay(sbNoOrderSpan, cldBegin);
								sbNoOrderSpan.append(getResources().getString(R.string.after)).append(getResources().getString(R.string.sample_no_order));
								List<SampleOrderDO> dayNoOrders = new ArrayList<SampleOrderDO>();
								dayNoOrders.add(new SampleOrderDO(sbNoOrderSpan));
								orders.append(dayBegin, dayNoOrders);
							}
						}
					}
				} else
				{
					// On failure with data, a positive dayLarge means there are no orders before
					// it, so span (0, dayLarge) is recorded. Otherwise the picker is moved to
					// tomorrow. Either way the row is keyed 0, so it sorts oldest and shows at the
					// bottom.
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					if (jsonObject != null)
					{
						int day = BbgJSONUtil.getInt(jsonObject, "dayLarge", 0);
						List<SampleOrderDO> dayOrders = new ArrayList<SampleOrderDO>();

						StringBuilder sbNoOrderSpan = new StringBuilder();
						Resources res = getResources();
						if (day > 0)
						{
							logic.addNoOrderSpan(0, day);
							Calendar cld = logic.getCalendar(day);
							cld.setTimeInMillis(cld.getTimeInMillis() - 86400000L);
							logic.appendCalendarDay(sbNoOrderSpan, cld);
							sbNoOrderSpan.append(res.getString(R.string.before)).append(res.getString(R.string.sample_no_order));
						} else
						{
							Calendar cld = Calendar.getInstance();
							cld.setTimeInMillis(cld.getTimeInMillis() + 86400000L);
							_wq.setDayCur(_logic.getDay(cld));
							sbNoOrderSpan.append(res.getString(R.string.sample_no_order));
						}
						dayOrders.add(new SampleOrderDO(sbNoOrderSpan));
						_orders.append(0, dayOrders);
					}
					Toast.makeText(getContext(), com.seldevan.common.R.string.load_no_more, Toast.LENGTH_SHORT).show();
				}
				// Refreshes the list after both the success and the failure branch.
				_adaOrder.notifyDataSetChanged();
			}
		});
	}

	/** 需要立刻更新当前页显示 */
	void notifyDataSetChanged()
	{
		// The newest day is removed, the list is notified, the day is put back and the list is
		// notified again. This makes the list lay out once without that row before it is rebuilt.
		if (_adaOrder != null)
		{
			int lastIndex = _orders.size() - 1;
			if (lastIndex > -1)
			{
				List<SampleOrderDO> value = _orders.valueAt(lastIndex);
				int key = _orders.keyAt(lastIndex);
				_orders.removeAt(lastIndex);
				_adaOrder.notifyDataSetChanged();
				_orders.append(key, value);
			}
			_adaOrder.notifyDataSetChanged();
		}
	}

	/**
	 * 货品操作：删除或重新打印
	 * @param orderDO order
	 */
	private void showDialogGoodsOpt(final int dayOrder, final int posiOrderMeal, final SampleOrderDO orderDO, final int position)
	{
		// position indexes the goods list of orderDO, taken from the nested list's long click.
		final SampleOrderDO.Og goods = orderDO.getOgs().get(position);
		new AlertDialog.Builder(_actSample).setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						rqDelOg(dayOrder, posiOrderMeal, orderDO, goods, position);
					}
				};
				// Deleting needs a second confirmation that names the good.
				MyUtils.showConfirmDialogDel(_actSample, R.string.sample, goods.getName(), confirmClickListener);
			}
		}).setPositiveButton(R.string.dbt_print_again, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				showDialogPrint(orderDO, goods, goods.getName());
			}
		}).create().show();
	}

	/**
	 * The day and position indexes are captured when the dialog opens, and the response uses them
	 * to remove entries locally.
	 */
	private void rqDelOg(final int dayOrder, final int posiOrderMeal, final SampleOrderDO orderDO, final SampleOrderDO.Og goods, final int position)
	{
		NetBbg.postBbgUi(new NetBbg.PostBbg()
		{
			@Override
			public String urlPath()
			{
				return "sample/delOg";
			}

			@Override
			public Map<String, Object> request()
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("oid", orderDO.getId());
				map.put("name", goods.getName());
				// When this is the order's only good, the server is also told to delete the order.
				map.put("delOrder", orderDO.getOgs().size() < 2);
				return map;
			}

			@Override
			public void response(JSONObject jo)
			{
				if (NetBbg.isSuc(jo))
				{
					// The local removal follows the same rule as the delOrder flag: with several
					// goods only the good goes, otherwise the whole order goes.
					if (orderDO.getOgs().size() > 1)
					{
						// 仅删货品
						orderDO.getOgs().remove(position);
					} else
					{
						// 删除order
						List<SampleOrderDO> ordersMeal = _orders.get(dayOrder);
						// When that order was the day's last one, the whole day key is deleted, so
						// its row disappears.
						if (ordersMeal.size() > 1)
						{
							ordersMeal.remove(posiOrderMeal);
						} else
						{
							// 删除day
							_orders.delete(dayOrder);
						}
					}
					_adaOrder.notifyDataSetChanged();
					Toast.makeText(_actSample, R.string.sample_t_del_og_suc, Toast.LENGTH_SHORT).show();
				} else
				{
					// On failure, the server's msg text is shown and the local data is left
					// unchanged.
					Toast.makeText(_actSample, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * A null goods reprints the whole order (a click on the meal). contForPrint replaces "#" in
	 * the prompt text.
	 */
	private void showDialogPrint(final SampleOrderDO orderDO, final SampleOrderDO.Og goods, String contForPrint)
	{
		new AlertDialog.Builder(_actSample).setTitle(R.string.dialog_alert).setMessage(_actSample.getString(R.string.print_again).replace("#", contForPrint)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (goods != null)
				{
					_actSample.print(orderDO, goods);
				} else
				{
					_actSample.print(orderDO);
				}
			}
		}).create().show();
	}

	/** 按日期列表ada */
	private class AdapterOrder extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _orders.size();
		}

		@Override
		public List<SampleOrderDO> getItem(int position)
		{
			// Reverses the index so position 0 is the largest key, the newest day.
			return _orders.valueAt(_orders.size() - position - 1);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			ViewHolderDay holder;
			if (v == null)
			{
				v = _inf.inflate(R.layout.sample_item_order, null);
				holder = new ViewHolderDay();
				holder.lv = (ListView) v.findViewById(R.id.sio_lv_meal);
				holder.tv = (TextView) v.findViewById(R.id.sio_tv_day);
				v.setTag(holder);
			} else
			{
				holder = (ViewHolderDay) v.getTag();
			}

			// 倒序取，最近的日期在前
			int i = _orders.size() - position - 1;
			List<SampleOrderDO> dayOrders = _orders.valueAt(i);
			// Synthetic no-order rows hold only span text and show no nested list.
			if (dayOrders.get(0).getNoOrderSpan() == null)
			{
				int day = _orders.keyAt(i);
				// The day key is decoded as yyMMdd with a zero-based month: 250312 gives "20"+25,
				// then 312/100+1 = 4 and 312%100 = 12, so "2025-4-12".
				StringBuilder sbDay = new StringBuilder("20");
				sbDay.append(day / 10000);
				day = day % 10000;
				sbDay.append("-").append((day / 100) + 1).append("-").append(day % 100);
				holder.tv.setText(sbDay);
				// A new nested adapter is made on every bind, so recycled rows never keep another
				// day's orders.
				holder.lv.setAdapter(new AdapterOrderMeal(_orders.keyAt(i), _orders.valueAt(i)));
			} else
			{
				holder.tv.setText(dayOrders.get(0).getNoOrderSpan());
				holder.lv.setAdapter(null);
			}

			return v;
		}
	}

	/** 某天列表订单 */
	private class AdapterOrderMeal extends BaseAdapter
	{
		private List<SampleOrderDO> _ordersMeal;
		int _dayOrder;

		AdapterOrderMeal(int dayOrder, List<SampleOrderDO> orders)
		{
			_ordersMeal = orders;
			_dayOrder = dayOrder;
		}

		@Override
		public int getCount()
		{
			return _ordersMeal.size();
		}

		@Override
		public SampleOrderDO getItem(int position)
		{
			return _ordersMeal.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int posiMeal, View v, ViewGroup parent)
		{
			ViewHolderMeal holder;
			if (v == null)
			{
				v = _inf.inflate(R.layout.sample_item_order_meal, null);
				holder = new ViewHolderMeal();
				holder.lv = (ListView) v.findViewById(R.id.siom_lv_ogs);
				holder.vMeal = v.findViewById(R.id.siom_v_meal);
				holder.vDestroy = v.findViewById(R.id.siom_v_destroy);
				holder.tvMeal = (TextView) v.findViewById(R.id.siom_tv_meal);
				holder.tvName = (TextView) v.findViewById(R.id.siom_tv_name);
				holder.tvTimeKeep = (TextView) v.findViewById(R.id.siom_tv_time);
				holder.tvNameDestroy = (TextView) v.findViewById(R.id.siom_tv_name_destroy);
				holder.tvTimeDestroy = (TextView) v.findViewById(R.id.siom_tv_time_destroy);
				v.setTag(holder);
			} else
			{
				holder = (ViewHolderMeal) v.getTag();
			}

			final SampleOrderDO orderDO = _ordersMeal.get(posiMeal);
			holder.tvMeal.setText(orderDO.getMealResid());

			// 9 表示留样已销毁
			List<SampleOrderDO.Status> statuses = orderDO.getStatuses();
			// The first status gives who kept the sample and when, and the last status decides
			// whether the destroy block is shown.
			SampleOrderDO.Status status = statuses.get(0);
			holder.tvName.setText(status.getEditor());
			holder.tvTimeKeep.setText(MyUtils.getFormatTime(status.getTime()));
			// The view is reset to hidden on every bind, because a recycled view may still show
			// another order's destroy data.
			holder.vDestroy.setVisibility(View.GONE);
			if (statuses.size() > 1)
			{
				SampleOrderDO.Status statusEnd = statuses.get(statuses.size() - 1);
				if (statusEnd.getStatus() == 9)
				{
					holder.vDestroy.setVisibility(View.VISIBLE);
					holder.tvTimeDestroy.setText(MyUtils.getFormatDateNoYearSingleLine(statusEnd.getTime()));
					holder.tvNameDestroy.setText(statusEnd.getEditor());
				}
			}

			// The goods are shown through their toString in a simple one-line item.
			holder.lv.setAdapter(new ArrayAdapter<SampleOrderDO.Og>(getContext(), android.R.layout.simple_list_item_1, orderDO.getOgs()));

			// 点击餐次重新打印
			holder.vMeal.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDialogPrint(orderDO, null, _actSample.getString(orderDO.getMealResid()));
				}
			});

			holder.lv.setOnItemLongClickListener(new OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// 仅状态为0的订单可操作货品
					if (orderDO.getStatus() != 0)
					{
						// Returning true consumes the long click even when nothing happens.
						return true;
					}

					showDialogGoodsOpt(_dayOrder, posiMeal, orderDO, position);
					return true;
				}
			});

			return v;
		}
	}

	/**
	 * Cached child views of a day row, stored in its tag.
	 */
	private class ViewHolderDay
	{
		TextView tv;
		ListView lv;
	}

	/**
	 * Cached child views of a meal order row, stored in its tag.
	 */
	private class ViewHolderMeal
	{
		ListView lv;
		View vMeal;
		TextView tvMeal;
		TextView tvName;
		TextView tvTimeKeep;
		View vDestroy;
		TextView tvNameDestroy;
		TextView tvTimeDestroy;
	}
}
