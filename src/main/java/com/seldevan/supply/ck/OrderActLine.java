/*
 * Shows the orders of one delivery line for the current meal time and lets staff mark each order
 * as arrived. init picks the line from the 1-based "A" extra and then loads data in stages. The
 * stages are the line's customers (rqGetLineShops), its orders (rqGetOrders) and details of any
 * customer still unknown (rqGetOrgs), and each network callback starts the next stage.
 * getOrdersFinish sorts the orders and caches them in the line's sum for this time, so a later
 * visit with cached orders goes straight to showOrders. The list adapter confirms arrival in a
 * dialog and posts the new status to the server.
 */
package com.seldevan.supply.ck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterOgNoComp;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderActLine extends BaseActLv {
	/**
	 * The line shown; its customer list and per-time sums are filled in here and stay on the
	 * object for later visits.
	 */
	private LineDO _line;
	private TimeDO _time;
	/**
	 * Confirmation text with "~" already replaced by the arrived-status name; "?" is still in it.
	 */
	private String dmArrive;

	@Override
	protected void init() {
		LogicCk logic = LogicCk.getIns();

		// 按列表位置（从1起）取得对应的线路，超出范围则为未设置线路
		int posiLine = getIntent().getIntExtra("A", 1) - 1;
		// Example: with 3 configured lines, an "A" of 4 gives index 3, which is not below 3, so
		// the unset line is used. A missing extra defaults to 1, the first line.
		_line = posiLine < logic.getLines().size() ? logic.getLines().get(posiLine) : logic.getLineUnset();
		// The time is the entry of logic's time list at logic's current time index.
		_time = logic.getTimes().get(logic.getItime());

		wtb.setText(new StringBuilder(_time.getMealTextNoTime()).append("-").append(_line.getName()));

		// Customers are fetched first only for a line with a positive id whose customer list is
		// still null. Otherwise orders come from the per-time cache, or are fetched directly when
		// not cached.
		if (_line.getCustomers() == null && _line.getId() > 0) {
			rqGetLineShops(logic);
		} else {
			OrderDO[] orders = _line.getSum(_time).getOrders();

			if (orders == null) {
				// 从服务器读取客户及其订单
				rqGetOrders();
			} else {
				showOrders(orders);
			}
		}

		// 对话框文字，其中 ? 稍后替换为客户名
		this.dmArrive = getString(R.string.mteam_d_opt).replace("~", getString(R.string.order_status_cour_arrive));
	}

	/**
	 * Fetches the line's customers and then starts rqGetOrders. When the request does not succeed
	 * nothing is stored, so the next init tries again.
	 */
	private void rqGetLineShops(final LogicCk logic) {
		// 若客户列表还未初始化，则要读取客户信息，否则只需读取 shpId
		final boolean needInfo = logic.getCustomers() == null;

		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					List<CustomerDO> customers = new ArrayList<>(len);
					int i = 0;
					// With needInfo the server returns full customer objects, and each takes its
					// list index as sn.
					if (needInfo) {
						for (; i < len; i++) {
							customers.add(new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i), i));
						}
					} else {
						// Otherwise the data holds customer ids, resolved against logic's list.
						// Unknown ids are skipped but still use up an index, so sn follows server
						// order, with possible gaps. The instance returned by logic is modified in
						// place by setSn.
						for (; i < len; i++) {
							try {
								CustomerDO customer = logic.getCustomer(ja.getLong(i));
								if (customer != null) {
									customer.setSn(i);
									customers.add(customer);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// Stored before rqGetOrders because its response matches orders against this
					// list.
					_line.setCustomers(customers);
					rqGetOrders();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("ck/getShops").append("?id=").append(_line.getId()).append("&needInfo=")
						.append(needInfo);
			}
		});
	}

	/**
	 * Fetches the line's orders for this time and links each order to a customer from the line's
	 * list. Orders left without a customer go to rqGetOrgs.
	 */
	private void rqGetOrders() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					OrderDO[] orders = new OrderDO[len];
					// Collects ids as ",id" pairs, e.g. ",5,9"; rqGetOrgs strips the leading
					// comma. An id repeats when one customer has several orders.
					StringBuilder customerIdsNoInfo = new StringBuilder();

					// 若客户有详细信息，则给订单赋予客户实例
					List<CustomerDO> customers = _line.getCustomers();
					List<OrderDO> ordersNoCustomer = new ArrayList<>(len);
					if (customers != null) {
						CustomerDO customerDO;
						for (int i = 0; i < len; i++) {
							orders[i] = new OrderDO(BbgJSONUtil.getJSONObjectAt(ja, i));
							customerDO = getCustomer(customers, orders[i].getCustomerId());
							if (customerDO != null) {
								orders[i].setCustomer(customerDO);
							} else {
								customerIdsNoInfo.append(",").append(orders[i].getCustomerId());
								ordersNoCustomer.add(orders[i]);
							}
						}
						// Every order found its customer, so no customer request is needed.
						if (ordersNoCustomer.isEmpty()) {
							getOrdersFinish(orders);
						} else {
							rqGetOrgs(orders, ordersNoCustomer, customerIdsNoInfo);
						}
					} else {
						// There is no customer list at all, so every order needs its customer
						// fetched. With zero orders the id string stays empty and rqGetOrgs
						// finishes at once.
						for (int i = 0; i < len; i++) {
							orders[i] = new OrderDO(BbgJSONUtil.getJSONObjectAt(ja, i));
							customerIdsNoInfo.append(",").append(orders[i].getCustomerId());
							ordersNoCustomer.add(orders[i]);
						}

						rqGetOrgs(orders, ordersNoCustomer, customerIdsNoInfo);
					}
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				StringBuilder sb = new StringBuilder("ck/getOrdersLine").append("?aid=").append(_line.getId())
						.append("&day=").append(_time.getDayOrder()).append("&meal=").append(_time.getMeal());
				if (_line.getId() == 0) {
					sb.append("&id=").append(ShopBean.getIns().getId());
				}

				return sb;
			}

			// Linear search by id; returns null when the order's customer is not in the list.
			CustomerDO getCustomer(List<CustomerDO> customers, long customerId) {
				CustomerDO customerDO;
				for (int i = 0, len = customers.size(); i < len; i++) {
					if (customers.get(i).getId() == customerId) {
						customerDO = customers.get(i);
						return customerDO;
					}
				}

				return null;
			}
		});
	}

	/** 从服务器取得顾客实例 */
	private void rqGetOrgs(final OrderDO[] orders, final List<OrderDO> ordersNoCustomer, final StringBuilder sbIds) {
		// The id string is empty only when there are no orders at all, so the empty array is
		// finished without a request.
		if (sbIds.length() == 0) {
			getOrdersFinish(orders);
		} else {
			NetBbg.getBbgUi(new NetBbg.GetBbg() {
				@Override
				public void response(JSONObject jo) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					int lenj = ordersNoCustomer.size();
					List<CustomerDO> customersNew = new ArrayList<>(len);
					List<CustomerDO> customersExist = _line.getCustomers();

					// New customers take sn values after the existing ones, so they sort after
					// known customers. Example: with 4 existing customers, the new ones get 4, 5
					// and so on.
					int snBegin;
					if (customersExist == null) {
						snBegin = 0;
					} else {
						snBegin = customersExist.size();
					}

					for (int i = 0; i < len; i++) {
						CustomerDO customerDO = new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i), snBegin + i);
						customersNew.add(customerDO);

						long customerId = customerDO.getId();
						// No break here: several orders may share one customer, and each of them
						// gets the same instance.
						for (int j = 0; j < lenj; j++) {
							if (ordersNoCustomer.get(j).getCustomerId() == customerId) {
								ordersNoCustomer.get(j).setCustomer(customerDO);
							}
						}
					}

					// Added to the line's list so the next load of this line finds these customers
					// without a request.
					if (customersExist == null) {
						_line.setCustomers(customersNew);
					} else {
						customersExist.addAll(customersNew);
					}

					getOrdersFinish(orders);
				}

				@Override
				public StringBuilder urlPathAndData() {
					// substring(1) drops the leading comma.
					return new StringBuilder("org/getOrgs").append("?ids=").append(sbIds.substring(1));
				}
			});
		}
	}

	/**
	 * Sorting happens before caching, so cached and fresh orders show in the same order: orders
	 * with no customer first, then by customer sn (see OrderDO.compareTo).
	 */
	private void getOrdersFinish(OrderDO[] orders) {
		Arrays.sort(orders);
		_line.getSum(_time).setOrders(orders);
		showOrders(orders);
	}

	private void showOrders(final OrderDO[] orders) {
		lv.setAdapter(new AdapterOrder(orders));
		// Taps on orders without a customer do nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomerDO customer = orders[position].getCustomer();
				if (customer != null) {
					Intent intent = new Intent(OrderActLine.this, ActStatSupplyCustomer.class);
					intent.putExtra(ActStatSupplyCustomer.INTENT_ID, customer.getId());
					// The customer's stats are handed over through a static setter before the
					// activity starts, alongside the customer's id in the intent.
					ActStatSupplyCustomer.setCustomer(customer.getStatCustomer());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Shows one row per order with the customer name, the goods list, and either an arrive button
	 * or the status text.
	 */
	private class AdapterOrder extends BaseAdapter {
		private LayoutInflater _inf = LayoutInflater.from(OrderActLine.this);
		private OrderDO[] _orders;

		AdapterOrder(OrderDO[] orders) {
			this._orders = orders;
		}

		@Override
		public int getCount() {
			return _orders.length;
		}

		@Override
		public Object getItem(int position) {
			return _orders[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final OrderDO orderDO = _orders[position];
			ViewHolder holder;

			if (v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.team_item_first, null);
				holder.lv = (ListView) v.findViewById(R.id.it_lv);
				holder.tvName = (TextView) v.findViewById(R.id.it_tv);
				holder.tvTime = (TextView) v.findViewById(R.id.it_tv_time);

				holder.tvStatus = (TextView) v.findViewById(R.id.it_tv_amount);
				holder.tvOpt = (TextView) v.findViewById(R.id.it_tv_opt);

				// The button text is set once at inflate; the listener, visibility and content
				// change on every bind.
				holder.tvOpt.setText(R.string.mteam_opt_arrived);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// 复用的视图也要绑定当前位置的订单
			holder.tvOpt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogArrive(orderDO);
				}
			});

			holder.tvName.setText(orderDO.getCustomer() != null ? orderDO.getCustomer().getName() : "");
			// A new inner adapter is built on every bind, since a recycled row may have shown
			// another order.
			holder.lv.setAdapter(new AdapterOgNoComp(OrderActLine.this, orderDO.getOgs()));

			// Orders below the courier-arrived status can still be marked. At or past that status
			// the button hides and the status string shows.
			if (orderDO.getStatus() < OrderStatusNew.ORDER_STATUS_COUR_ARRIVE) {
				holder.tvOpt.setVisibility(View.VISIBLE);
				holder.tvStatus.setText("");
			} else {
				holder.tvOpt.setVisibility(View.GONE);
				holder.tvStatus.setText(orderDO.getStatusResid());
			}

			return v;
		}

		/**
		 * Asks for confirmation, naming the customer (an empty name when unknown), and requests
		 * the courier-arrived status on confirm.
		 */
		private void showDialogArrive(final OrderDO orderDO) {
			// 声明一个对话框构造器
			new AlertDialog.Builder(OrderActLine.this).setTitle(R.string.dialog_alert)
					.setMessage(dmArrive.replace("?", orderDO.getCustomer() != null ? orderDO.getCustomer().getName() : ""))
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, // 给“确定”按钮添加事件
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									rqSetStatus(orderDO, OrderStatusNew.ORDER_STATUS_COUR_ARRIVE);
								}
							}).create().show();
		}

		/**
		 * Posts the status change. The local status changes only on success, and
		 * notifyDataSetChanged then rebinds the row, which hides the button. On failure the
		 * server's "msg" is shown as a toast.
		 */
		private void rqSetStatus(final OrderDO orderDO, final byte statusEnd) {
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						orderDO.setStatus(statusEnd);
						notifyDataSetChanged();
					} else {
						Toast.makeText(OrderActLine.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public String urlPath() {
					return "shop/setSupplyOrderStatus";
				}

				@Override
				public Map<String, Object> request() {
					ShopBean shop = ShopBean.getIns();

					Map<String, Object> rqMap = new HashMap<>();
					rqMap.put("id", orderDO.getId());
					rqMap.put("rqT", shop.getType());
					rqMap.put("editor", shop.getUid());

					// The status has not been changed yet when the request is built, so statusPre
					// carries the order's current status.
					rqMap.put("statusPre", orderDO.getStatus());
					rqMap.put("status", statusEnd);

					return rqMap;
				}
			});
		}
	}

	/**
	 * Holds a row's views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ListView lv;
		TextView tvName;
		TextView tvTime;

		TextView tvStatus;
		TextView tvOpt;
	}
}
