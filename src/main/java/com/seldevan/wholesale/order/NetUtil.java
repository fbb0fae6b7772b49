/*
 * Sends wholesale order status changes to the server and keeps the per-tab order caches in step
 * with the result. A single shared instance, created by init, holds the current shop user's uid as
 * the "editor" parameter, refreshes it through a login watcher, and keeps the latest Context for
 * toasts. rqSetStatus posts the order id, its current status and the target status. On success it
 * moves the order between tab caches, takes the status the server returns and calls onSuc. A reply
 * with a code shows its msg and calls onFail, and any other reply passes the URL and the sent
 * parameters to onNoNet.
 */
package com.seldevan.wholesale.order;

import android.content.Context;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 批发订单网络请求
 */
final class NetUtil implements OrderStatusNew {

	private static NetUtil ins;
	private ShopBean _shop;
	/**
	 * Holds the base parameters that each status request copies; only "editor" is put here.
	 */
	private Map<String, Object> _mapSetStatus = new HashMap<String, Object>();
	@SuppressWarnings("unused")
	private List<Map<String, Object>> _listNoNet = new ArrayList<Map<String, Object>>();
	private Context _context;

	private NetUtil() {
		_shop = ShopBean.getIns();
		// Map参数
		_mapSetStatus.put("editor", _shop.getUid());
		// The singleton outlives a login, so "editor" is rewritten whenever a user logs in again.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_mapSetStatus.put("editor", _shop.getUid());
			}
		});
	}

	/**
	 * Must run before getIns, which returns null until then. Each call replaces the stored
	 * Context, so toasts use the most recent caller's.
	 */
	static NetUtil init(Context context) {
		if (ins == null) {
			ins = new NetUtil();
		}
		ins._context = context;
		return ins;
	}

	static NetUtil getIns() {
		return ins;
	}

	interface OnSetStatusCallback {
		/**
		 * 无网络
		 * 
		 * @param signUrl
		 * @param signMap
		 */
		void onNoNet(String signUrl, Map<String, Object> signMap);

		void onSuc();

		/** 当前操作失败，并返回当前服务器状态 */
		void onFail(WsOrderDO order, int code, CharSequence msg);
	}

	/** 订单{@code order}设置订单状态为{@code statusEnd} */
	void rqSetStatus(final WsOrderDO order, final int statusEnd, final byte tabStatus, final OnSetStatusCallback callback) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// 1，成功时：更新各Tab缓存
					switch (tabStatus) {
					case 6:
						LogicWsOrderNew.getIns().delOrder(order.getId());
						if (statusEnd == ORDER_STATUS_SHOP_ACCEPT) {
							LogicWsOrder.getInsAccept().addOrder(order);
						}
						break;
					case ORDER_STATUS_SHOP_ACCEPT:
						LogicWsOrder.getInsAccept().delOrder(order.getId());
						if (statusEnd == ORDER_STATUS_SHOP_HAND_OUT) {
							LogicWsOrder.getInsHandout().addOrder(order);
						}
						break;
					case ORDER_STATUS_SHOP_HAND_OUT:
						LogicWsOrder.getInsHandout().delOrder(order.getId());
						if (statusEnd == ORDER_STATUS_CANCEL_SECCESS) {
							LogicWsOrder.getInsCancel().addOrder(order);
						}
						break;
					case ORDER_STATUS_CANCEL_SECCESS:
						LogicWsOrder.getInsCancel().delOrder(order.getId());
						break;
					default:
						handleStatOrder();
						break;
					}
					// The status comes from the server's data.status rather than statusEnd, and
					// falls back to 0 when it is absent.
					order.setStatus(BbgJSONUtil.getInt(BbgJSONUtil.getJSONObject(jo, "data"), "status", 0));
					callback.onSuc();
				} else if (jo.has("code")) {
					// 2，code失败写这里
					switch (BbgJSONUtil.getInt(jo, "code", 0)) {
					case 911:
						// 状态有变化，data为服务器当前状态
						order.setStatus(BbgJSONUtil.getInt(jo, "data", 0));
						break;
					default:
						break;
					}
					Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					// If "code" is not an int it falls back to 0 here, as it does in the switch
					// above.
					callback.onFail(order, BbgJSONUtil.getInt(jo, "code", 0), BbgJSONUtil.getString(jo, "msg"));
				} else {
					// A reply that is neither a success nor carries a code is treated as no
					// network, and the map built by request() is handed back so the call can be
					// retried.
					callback.onNoNet(urlPath(), _sentMap);
				}
			}

			@Override
			public String urlPath() {
				return "wholesale/setOrderStatus";
			}

			@Override
			public Map<String, Object> request() {
				// Each request fills its own copy of the shared map, which is kept for onNoNet.
				Map<String, Object> map = new HashMap<String, Object>(_mapSetStatus);
				map.put("id", order.getId());
				// statusPre is read when the request is built, so it reflects the order's status
				// at send time.
				map.put("statusPre", order.getStatus());
				map.put("status", statusEnd);
				_sentMap = map;
				return map;
			}

			private Map<String, Object> _sentMap;

			private void handleStatOrder() {
			}
		});
	}
}
