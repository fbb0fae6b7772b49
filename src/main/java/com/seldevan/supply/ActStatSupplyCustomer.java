/*
 * Shows supply statistics between this shop and one counterpart. The counterpart is a customer
 * when this shop is the supplier, or a supplier otherwise. onCreate resolves the two party ids,
 * builds the request URLs and wires the day-range widget so each query runs rqStat, which reuses a
 * result kept by the widget or fetches shop/statAB. showRs makes a result current; tapping the
 * total runs rqGetStatOrders, which fetches that result's orders once and keeps them on the
 * result. Switching the stat type swaps in a separate set of kept results.
 */
package com.seldevan.supply;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.basic.CustomerDO;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.LogicSupply;
import com.seldevan.ws.basic.order.ActOrderDetail;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActStatSupplyCustomer extends BaseAct {
	// Intent标示
	public static final String INTENT_IS_SUPPLIER = "F";
	public static final String INTENT_ID = "A";
	public static final String INTENT_POSI = "B";

	// 相关类
	public interface IStatSupplyCustomer {
		String getName();

		Map<WdQueryDay.BeanTimeRangeQuery, Object> initStatSupplyCustomerRs();
	}

	public class Rs extends WdQueryDay.BeanStatRs {
		/**
		 * Detail orders for this result; null until rqGetStatOrders has fetched them, then reused
		 * on every later display.
		 */
		private List<SupplyOrderWsDO> orders;

		public Rs(JSONArray ja) {
			super(ja);
		}
	}

	/**
	 * Read by onCreate in supplier mode, so setCustomer must be called before the activity starts.
	 */
	private static CustomerDO _customerDO;

	public static void setCustomer(CustomerDO c) {
		_customerDO = c;
	}

	@InjectView(id = R.id.sas_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.sas_wsst)
	private WdSupplyStatType wsst;
	@InjectView(id = R.id.sas_wdq)
	private WdQueryDay wdq;
	@InjectView(id = R.id.sas_v_rs, click = "onClickCallback")
	private View vTotal;
	@InjectView(id = R.id.sas_tv_unbind)
	private TextView tvUnbind;
	@InjectView(id = R.id.sas_tv_num)
	private TextView tvNum;
	@InjectView(id = R.id.sas_tv_total)
	private TextView tvTotal;
	@InjectView(id = R.id.sas_lv)
	private ListView lv;
	private AdapterOrder _adapter;

	/**
	 * Backing list of the adapter, refilled from the current result's orders by showOrders.
	 */
	private List<SupplyOrderWsDO> _orders = new ArrayList<SupplyOrderWsDO>();
	/**
	 * Sent as rqT in both URLs and used to parse each order; taken from this shop in supplier
	 * mode, else from the supplier.
	 */
	private byte supplierType;
	private boolean _isSupplier;
	private String _urlStat;
	private String _urlGetOrders;
	private Rs _rsCur;

	/**
	 * Results kept while the other stat type is shown: mapRsFinish holds those for type 1 and
	 * mapRsNew those for the other types.
	 */
	private Map<WdQueryDay.BeanTimeRangeQuery, Object> mapRsNew;
	private Map<WdQueryDay.BeanTimeRangeQuery, Object> mapRsFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_act_supplier);

		// 初始化
		tvUnbind.setVisibility(View.GONE);
		ShopBean shopBean = ShopBean.getIns();
		Intent intent = getIntent();
		_isSupplier = intent.getBooleanExtra(INTENT_IS_SUPPLIER, true);
		final long a, b;
		final IStatSupplyCustomer sc;
		// a is always the buying side and b the supplying side, so in supplier mode a is the
		// customer and b this shop, and otherwise the reverse.
		if (_isSupplier) {
			// 是供货商，我是乙方
			CustomerDO cusBean = _customerDO;
			supplierType = shopBean.getType();
			a = cusBean.getId();
			b = shopBean.getId();
			sc = cusBean;
		} else {
			// 不是供货商，我是甲方
			long customer = intent.getLongExtra(INTENT_ID, 0);
			BeanSupplier beanSupplier = LogicSupply.getIns().getSupplier(
					customer);
			supplierType = beanSupplier.getType();
			a = shopBean.getId();
			b = beanSupplier.getId();
			sc = beanSupplier;
		}
		wtb.setText(sc.getName());

		// 切换统计类型时，分别保存和恢复两组查询结果
		wsst.setOnStatTypeChangedListener(new WdSupplyStatType.OnStatTypeChangedListener() {

			@Override
			public void onStatTypeChanged(byte newStat) {
				// The map wdq holds belongs to the type being left, so it is saved before the
				// other type's map is loaded, first time an empty one. Going from type 0 to 1
				// saves mapRsNew and loads mapRsFinish, then the URLs are rebuilt and the query
				// reruns.
				if (newStat == 1) {
					mapRsNew = wdq.getAllRs();
					if (mapRsFinish == null) {
						mapRsFinish = new HashMap<WdQueryDay.BeanTimeRangeQuery, Object>();
					}
					wdq.replaceAllRs(mapRsFinish);
				} else {
					mapRsFinish = wdq.getAllRs();
					if (mapRsNew == null) {
						mapRsNew = new HashMap<WdQueryDay.BeanTimeRangeQuery, Object>();
					}
					wdq.replaceAllRs(mapRsNew);
				}
				initUrl(newStat, a, b);
				wdq.exeQuery();
			}
		});
		// Must run before any query, because rqStat builds its request from _urlStat.
		initUrl(wsst.getStatType(), a, b);
		wdq.replaceAllRs(sc.initStatSupplyCustomerRs());
		wdq.setOnQueryListener(new WdQueryDay.OnQueryListener() {

			@Override
			public void query(int dayBegin, int dayEnd) {
				rqStat(dayBegin, dayEnd);
			}
		});
		_adapter = new AdapterOrder();
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SupplyOrderDO order = (SupplyOrderDO) _orders.get(position);
				Intent intent;
				// In supplier mode sc is the CustomerDO, so the cast holds; each branch opens a
				// different detail screen, and both get the counterpart name as extra "a".
				if (_isSupplier) {
					intent = new Intent(ActStatSupplyCustomer.this,
							ActOrderDetail.class);
					ActOrderDetail.setOrderCur(order, (CustomerDO) sc);
				} else {
					intent = new Intent(ActStatSupplyCustomer.this,
							ActSupplyOrderDetail.class);
					ActSupplyOrderDetail.setOrder(order);
				}
				intent.putExtra("a", sc.getName());
				startActivity(intent);
			}
		});
	}

	// 初始化URL
	private void initUrl(byte statType, long a, long b) {
		// Both URLs end with an open parameter so callers append values: supplierType 2, a 10, b
		// 20, stat 1 gives shop/statAB?rqT=2&a=10&b=20&stat=1&dayBegin= , to which rqStat adds
		// 5&dayEnd=9.
		_urlStat = "shop/statAB" + "?rqT=" + supplierType + "&a=" + a + "&b="
				+ b + "&stat=" + statType + "&dayBegin=";
		_urlGetOrders = "shop/getStatOrdersAB" + "?rqT=" + supplierType + "&a="
				+ a + "&b=" + b + "&stat=" + statType + "&idBegin=";
	}

	// 点击应收款，请求详单
	public void onClickCallback(View v) {
		rqGetStatOrders();
	}

	// 请求统计
	private void rqStat(int dayBegin, final int dayEnd) {
		final int begin = dayBegin;
		// A result already kept by wdq for this range is shown without a request; only null leads
		// to a fetch.
		Rs rs = (Rs) wdq.getQueryRs(begin, dayEnd);
		if (rs != null) {
			showRs(rs);
		} else {
			NetBbg.getBbgUi(new NetBbg.GetBbg() {

				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						Rs rs = new Rs(BbgJSONUtil.getJSONArray(jo, "data"));
						// Hands the fetched result to wdq to be kept with the current query, then
						// shows it.
						wdq.saveQueryRsCur(rs);
						showRs(rs);
					}
				}

				@Override
				public StringBuilder urlPathAndData() {
					return new StringBuilder(_urlStat).append(begin).append(
							"&dayEnd=").append(dayEnd);
				}
			});
		}
	}

	// 请求统计订单
	private void rqGetStatOrders() {
		// Captures the current result so the response fills the one it was asked for, even if
		// another result is shown by the time it arrives.
		final Rs rsStat = _rsCur;
		// Nothing has been shown yet, so there is no id range to ask for.
		if (rsStat == null) {
			return;
		}
		if (rsStat.orders != null) {
			// 曾拉取过，显示出来
			showOrders();
		} else {
			// 还未拉取过
			NetBbg.getBbgUi(new NetBbg.GetBbg() {

				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
						int len = ja.length();
						// The list is attached to the result before filling, so an empty data
						// array still marks the orders as fetched.
						List<SupplyOrderWsDO> orders = rsStat.orders = new ArrayList<SupplyOrderWsDO>(
								len);
						for (int i = 0; i < len; i++) {
							orders.add(SupplyOrderWsDO.getInsStat(
									BbgJSONUtil.getJSONObjectAt(ja, i),
									supplierType));
						}
						// A late response for a result no longer current only fills that result's
						// cache without changing the screen.
						if (rsStat == _rsCur) {
							showOrders();
						}
					}
				}

				@Override
				public StringBuilder urlPathAndData() {
					return new StringBuilder(_urlGetOrders).append(
							rsStat.getIdBegin()).append("&idEnd=").append(
							rsStat.getIdEnd());
				}
			});
		}
	}

	// 显示rs结果
	private void showRs(Rs rs) {
		// Set first because showOrders reads the orders from _rsCur.
		_rsCur = rs;
		tvNum.setText(Integer.toString(rs.getNum()));
		tvTotal.setText(MyUtils.getMoneyNum(rs.getTotal()));

		// 看有无详单
		if (rs.orders == null) {
			// The list stays hidden until this result's orders are fetched by tapping the total.
			lv.setVisibility(View.GONE);
		} else {
			showOrders();
		}
	}

	// 显示订单
	private void showOrders() {
		lv.setVisibility(View.VISIBLE);
		// The adapter reads _orders, so it is replaced in full from the current result before the
		// change is announced.
		_orders.clear();
		_orders.addAll(_rsCur.orders);
		_adapter.notifyDataSetChanged();
	}

	// 列表适配器
	private class AdapterOrder extends BaseAdapter {

		LayoutInflater _inf;

		public AdapterOrder() {
			_inf = LayoutInflater.from(ActStatSupplyCustomer.this);
		}

		@Override
		public int getCount() {
			return _orders.size();
		}

		@Override
		public Object getItem(int position) {
			return _orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout once and stores its views in a ViewHolder tag; a
			// recycled row reuses them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = _inf.inflate(R.layout.supply_stat_item_order,
						null);
				convertView.setTag(holder);

				// 找到各组件
				holder.tvMeal = (TextView) convertView
						.findViewById(R.id.ssio_tv_meal);
				holder.tvTotal = (TextView) convertView
						.findViewById(R.id.ssio_tv_total);
				holder.tvTimeOrder = (TextView) convertView
						.findViewById(R.id.ssio_tv_time_order);
				holder.tvTimeLast = (TextView) convertView
						.findViewById(R.id.ssio_tv_time_last);
				holder.tvStatus = (TextView) convertView
						.findViewById(R.id.ssio_tv_status);
				holder.tvOgs = (TextView) convertView
						.findViewById(R.id.ssio_tv_ogs);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 显示
			SupplyOrderWsDO orderDO = _orders.get(position);
			holder.tvMeal.setText(orderDO.getMealTextWithYear());
			holder.tvTotal.setText(MyUtils.getMoneyNum(orderDO.getTotal()));
			holder.tvTimeOrder.setText(MyUtils.getFormatDate(orderDO
					.getOrderTime()));
			// Statuses past new show their status text and last time; otherwise the time is set to
			// empty so a recycled row does not keep an older order's time.
			if (orderDO.getStatus() > OrderStatusNew.ORDER_STATUS_NEW) {
				holder.tvStatus.setText(orderDO.getStatusResid());
				holder.tvTimeLast
						.setText(MyUtils.getFormatDate(orderDO.getTime()));
			} else {
				holder.tvTimeLast.setText("");
				holder.tvStatus.setText(R.string.order_status_new);
			}
			holder.tvOgs.setText(orderDO.getOgNames());

			return convertView;
		}
	}

	/**
	 * Row views found once per inflated layout and reused whenever the row is recycled.
	 */
	private class ViewHolder {

		TextView tvMeal;
		TextView tvTotal;
		TextView tvTimeOrder;
		TextView tvTimeLast;
		TextView tvStatus;
		TextView tvOgs;
	}
}
