/*
 * Loads and caches the orders for one order status from the server, with one lazily created
 * instance per status, and shows them in a pull-to-refresh list through AdapterOrder. The first
 * successful fetch stores the list and creates the adapter. Later fetches replace the list's
 * contents in place and notify the adapter. addOrder and delOrder edit the cached list and notify
 * _adaOrder, so both need a bind or fetch to have created them first. On each login, a watcher
 * rebuilds the URL and drops the cache.
 */
package com.seldevan.water.order;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogicWaterOrder implements OrderStatusNew {
	private List<WaterOrderDO> _orders;

	private AdapterOrder _adaOrder;
	private ShopBean _shop;
	
	private String _url;
	
	private byte _tabStatus;

	/**
	 * The first bind after a login fetches from the server. Later binds attach a new adapter to the
	 * cached list and fetch only on pull-to-refresh.
	 */
	void bindView(Context mContext, final PullToRefreshListView prlv) {
		prlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(int pullDirection) {
				rqGetOrders(prlv);
			}
		});
		if (_orders == null)
			rqGetOrders(prlv);
		else
			showOrders(prlv);
	}
	
	private void showOrders(final PullToRefreshListView prlv) {
		// A new adapter is made for each bind because the list view may be a new one; it shares
		// _orders.
		_adaOrder = new AdapterOrder(prlv.getContext(), _orders, _tabStatus);
		prlv.getRefreshableView().setAdapter(_adaOrder);
	}

	private void rqGetOrders(final PullToRefreshListView prlv) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			
			@Override
			public void response(JSONObject jo) {
				// On a failed response the cached orders are left as they are, but the refresh
				// indicator is still stopped below.
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					List<WaterOrderDO> orders = new ArrayList<WaterOrderDO>(len);
					if (len > 0) {
						int status = _tabStatus;
						for (int i = 0; i < len; i++) {
							// Each order is built with this instance's tab status and placed
							// through MyUtils.addToListSnDesc instead of appended in response
							// order.
							MyUtils.addToListSnDesc(orders, 
									new WaterOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), status));
						}
					}
					if (_orders == null) {
						_orders = orders;
						showOrders(prlv);
					} else {
						// The contents are replaced in place because the adapter holds this same
						// list object.
						_orders.clear();
						_orders.addAll(orders);
						_adaOrder.notifyDataSetChanged();
					}
				}
				prlv.onRefreshComplete();
			}
			
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder(_url);
			}
		});
	}

	void delOrder(long id) {
		List<WaterOrderDO> orders = _orders;
		// Only the first order with a matching id is removed. With no match the list is unchanged,
		// but the adapter is still notified.
		for (int i = 0, len = orders.size(); i < len; i++) {
			if (orders.get(i).getId() == id) {
				orders.remove(i);
				break;
			}
		}
		_adaOrder.notifyDataSetChanged();
	}
	
	void addOrder(WaterOrderDO order) {
		MyUtils.addToListSnDesc(_orders, order);
		_adaOrder.notifyDataSetChanged();
	}

	private LogicWaterOrder(final byte status) {
		
		_shop = ShopBean.getIns();
		
		_url = getUrl(status);
		_tabStatus = status;
		
		// The URL carries the shop id read at build time, so it is rebuilt on each login, and the
		// cached orders are dropped, so the next bindView fetches the new shop's.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			
			@Override
			public void login() {
				_url = getUrl(status);
				_orders = null;
			}
		});
	}

	private String getUrl(byte status) {
		// For shop id 12 this gives "water/getOrdersShop?sid=12&status=" followed by the status
		// byte as a decimal number.
		return new StringBuilder("water/getOrdersShop")
				.append("?sid=").append(_shop.getId())
				.append("&status=").append(status)
				.toString();
	}
	
	/**
	 * insAccept backs getInsSend, insHandout backs getInsCouring and insFinish backs getInsFinish.
	 * Each instance registers one login watcher when it is created and lives as long as this
	 * class.
	 */
	private static LogicWaterOrder insAccept, insHandout, insFinish;
	static LogicWaterOrder getInsSend() {
		if (insAccept == null)
			insAccept = new LogicWaterOrder(ORDER_STATUS_SEND);
		return insAccept;
	}
	static LogicWaterOrder getInsCouring() {
		if (insHandout == null)
			insHandout = new LogicWaterOrder(ORDER_STATUS_COUR_ORDER);
		return insHandout;
	}
	static LogicWaterOrder getInsFinish() {
		if (insFinish==null)
			insFinish = new LogicWaterOrder(ORDER_STATUS_COUR_FINISH);
		return insFinish;
	}
	
}
