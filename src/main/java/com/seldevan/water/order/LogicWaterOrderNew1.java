package com.seldevan.water.order;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton. A null _orders means no load has succeeded since the last login.
 */
final class LogicWaterOrderNew1 {
	private static LogicWaterOrderNew1 ins;
	
	private List<WaterOrderDO> _orders;
	
	private ShopBean _shop = ShopBean.getIns();
	private AdapterOrder _adaOrder;
	private int _snMax;
	private String _url;

	private LogicWaterOrderNew1() {
		_url = getUrl();
		
		// A login drops the last shop's orders and sn, so the next bind fetches the new shop's.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			public void login() {
				_url = getUrl();
				_orders = null;
				_snMax = 0;
			}
		});
	}
	
	private String getUrl() {
		return new StringBuilder("water/getOrdersNew")
				.append("?sid=").append(_shop.getId())
				.append("&uid=").append(_shop.getUid())
				.append("&sn=")
				.toString();
	}
	
	static LogicWaterOrderNew1 getIns() {
		if (ins == null) {
			ins = new LogicWaterOrderNew1();
		}
		return ins;
	}

	/**
	 * Until the first successful load after a login, every bind requests again. After that, binds
	 * only rebuild the adapter over the cached list.
	 */
	void bindView(final Context cont, final PullToRefreshListView prlv) {
		prlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh(int pullDirection) {
				rqGetOrders(prlv);
			}
		});
		if (_orders == null) {
			rqGetOrders(prlv);
		} else {
			showOrders(prlv);
		}
	}
	
	private void showOrders(final PullToRefreshListView prlv) {
		_adaOrder = new AdapterOrder(prlv.getContext(), _orders, (byte) 6);
		prlv.getRefreshableView().setAdapter(_adaOrder);
	}

	private void rqGetOrders(final PullToRefreshListView prlv) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					List<WaterOrderDO> orders = new ArrayList<>(len);
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							MyUtils.addToListSnDesc(orders, 
									new WaterOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), 6));
						}
						// addToListSnDesc keeps descending sn order, so index 0 holds the highest
						// sn. The next request asks from that sn, and an empty response leaves
						// _snMax unchanged.
						_snMax = orders.get(0).getSn();
					}
					
					if (_orders == null) {
						_orders = orders;
						showOrders(prlv);
					} else {
						// Later loads hold newer orders, so they go to the front of the list.
						_orders.addAll(0, orders);
						_adaOrder.notifyDataSetChanged();
					}
				}
				prlv.onRefreshComplete();
			}

			public StringBuilder urlPathAndData() {
				return new StringBuilder(_url).append(_snMax);
			}
		});
	}

	/**
	 * 删除订单列表并 刷新界面
	 */
	void delOrder(long orderId) {
		// Requires a prior successful load, which sets _orders and _adaOrder. Removes only the
		// first matching id.
		List<WaterOrderDO> orders = _orders;
		int len = orders.size();
		for (int i = 0; i < len; i++) {
			if (orders.get(i).getId() == orderId) {
				orders.remove(i);
				break;
			}
		}
		_adaOrder.notifyDataSetChanged();
	}
}
