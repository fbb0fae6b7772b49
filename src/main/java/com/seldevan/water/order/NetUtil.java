/*
 * Singleton that posts an order status change to water/setOrderStatus and, on success, moves the
 * order between the per-tab order lists. init must run before getIns returns an instance, and it
 * stores the context used for failure toasts. One request map is reused for every call and keeps
 * the editor uid current across logins. Each response reaches the caller through exactly one
 * OnSetStatusCallback method.
 */
package com.seldevan.water.order;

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

final class NetUtil implements OrderStatusNew {
	private Context _context;
	
	private static NetUtil ins;
	
	/**
	 * Shared by every request and passed to onNoNet, so it holds the fields of the latest request.
	 */
	private Map<String, Object> _mapSetStatus = new HashMap<>();
	private ShopBean _shop = ShopBean.getIns();


	private List<Map<String, Object>> _listNoNet = new ArrayList<>();
	
	private NetUtil() {
		_mapSetStatus.put("editor", _shop.getUid());
		
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			public void login() {
				_mapSetStatus.put("editor", _shop.getUid());
			}
		});
	}

	/**
	 * Each call replaces the stored context, even when the instance already exists.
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

	void rqSetStatus(final WaterOrderDO order, final int statusEnd, final byte tabStatus,
			final OnSetStatusCallback callback) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// tabStatus names the list the order leaves, and the order joins the next list
					// only for the matching end status; for example, tab 6 with status 9 moves to
					// the send list, while tab 6 with any other status is only removed.
					switch (tabStatus) {
					case 6:
						LogicWaterOrderNew1.getIns().delOrder(order.getId());
						if (statusEnd == 9) {
							LogicWaterOrder.getInsSend().addOrder(order);
						}
						break;
					case 9:
						LogicWaterOrder.getInsSend().delOrder(order.getId());
						if (statusEnd == 14) {
							LogicWaterOrder.getInsCouring().addOrder(order);
						}
						break;
					case 14:
						LogicWaterOrder.getInsCouring().delOrder(order.getId());
						if (statusEnd == 91) {
							LogicWaterOrder.getInsFinish().addOrder(order);
						}
						break;
					case 91:
						LogicWaterOrder.getInsFinish().delOrder(order.getId());
						break;
					default:
						handleStatOrder();
						break;
					}

					// The new status is read back from the response's data object, with 0 as the
					// default.
					order.setStatus(BbgJSONUtil.getInt(BbgJSONUtil.getJSONObject(jo, "data"), "status", 0));

					callback.onSuc();
					
				} else if (jo.has("code")){
					int code = BbgJSONUtil.getInt(jo, "code", 0);
					
					switch (code) {
					case 911:
						// For code 911 the response's data field is stored as the order's status.
						order.setStatus(BbgJSONUtil.getInt(jo, "data", 0));
						break;

					default:
						break;
					}
					
					Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					
					callback.onFail(order, BbgJSONUtil.getInt(jo, "code", 0), BbgJSONUtil.getString(jo, "msg"));
					
				} else {
					// A response with neither success nor a code is reported as no network.
					callback.onNoNet("water/setOrderStatus", _mapSetStatus);
				}
			}


			private void handleStatOrder() {
			}
			
			public String urlPath() {
				return "water/setOrderStatus";
			}
			
			public Map<String, Object> request() {
				Map<String, Object> map = _mapSetStatus;
				map.put("id", order.getId());
				// statusPre is the order's status at request time, before the response updates it.
				map.put("statusPre", order.getStatus());
				map.put("status", statusEnd);
				return map;
			}
		});
	}
	
	
	interface OnSetStatusCallback {
		void onSuc();
		void onFail(WaterOrderDO order, int code, CharSequence msg);
		void onNoNet(String url, Map<String, Object> data);
	}
}
