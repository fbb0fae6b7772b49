/*
 * Provides one lazily created instance per shop-side tab (accepted, handed out, courier arrived),
 * each fetching the full list of orders in its status with no cursor. Non-rice shops keep each
 * list ordered through addToListSnDesc; the rice shop keeps it ascending by idid. NetUtil moves an
 * order between these instances after a status change with delOrder on one and addOrder on the
 * next. Login rebuilds the URL and resets the state.
 */
package com.seldevan.ws.basic.order;

import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBNetRequest;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicWsOrder extends LogicOrderBase implements OrderStatusNew {
	private String _url;
	/**
	 * String resource for the tab's action label; the arrive instance passes 0.
	 */
	private int _residOpt;
	private byte _tabStatus;
	private ShopBean _shop = ShopBean.getIns();

	private static LogicWsOrder insAccept, insHandout, insArrive;
	@Override
	void rqGetOrders(final PullToRefreshListView prlv) {
		NetBbg.getBbgUi(new NetBbg.GetBbg(){
          @Override
          public StringBuilder urlPathAndData() {
              return new StringBuilder(_url);
          }
          @Override
          public void response(JSONObject jo) {
                  if(NetBbg.isSuc(jo)){
				JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
				int len = ja.length();
				List<WsBasicOrderDO> orders = new ArrayList<WsBasicOrderDO>(len);
				if (len > 0) {
					byte status = _tabStatus;
					if (_shop.getId() != ConstRice.SID_RICE) {
						for (int i = 0; i < len; ++i) {
							MyUtils.addToListSnDesc(orders, new WsBasicOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), status));
						}
					} else {
						for (int i = 0; i < len; ++i) {
							addOrderForRice(orders, new WsBasicOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), status));
						}
					}
				}
				// On refresh the same list object is cleared and refilled, so the adapter bound to
				// it sees the new contents.
				if (getOrders() == null) {
					setOrders(orders);
					showOrders(prlv);
				} else {
					getOrders().clear();
					if (len > 0) {
						getOrders().addAll(0, orders);
					}
					if (prlv != null) {
						Toast.makeText(prlv.getContext(), R.string.mb01_t_refresh, Toast.LENGTH_SHORT).show();
					}
					LogicWsOrder.this._adaOrder.notifyDataSetChanged();
					if (prlv != null) prlv.onRefreshComplete();
				}
                  }
          }
       
		});
	}
	/**
	 * Inserts before the first order with a larger idid, keeping ascending idid order with ties in
	 * arrival order; for idids 2, 5, 7, a new 5 lands between 5 and 7, giving 2, 5, 5, 7.
	 */
	private void addOrderForRice(List<WsBasicOrderDO> orders, WsBasicOrderDO order) {
		int iDid = order.getIdid();
		int len = orders.size();
		for (int i = 0; i < len; ++i) {
			if (orders.get(i).getIdid() > iDid) {
				orders.add(i, order);
				return;
			}
		}
		orders.add(order);
	}
	/**
	 * Removes the first order with a matching id and refreshes the list adapter; the list must
	 * already be loaded.
	 */
	void delOrder(long id) {
		List<WsBasicOrderDO> orders = getOrders();
		int len = orders.size();
		for (int i = 0; i < len; ++i) {
			if (orders.get(i).getId() == id) {
				orders.remove(i);
				break;
			}
		}
		_adaOrder.notifyDataSetChanged();
	}
	/**
	 * Sorted insert through addToListSnDesc for every shop, including the rice shop.
	 */
	void addOrder(WsBasicOrderDO order) {
		MyUtils.addToListSnDesc(getOrders(), order);
		this._adaOrder.notifyDataSetChanged();
	}
	void addOrders(List<WsBasicOrderDO> orders) {
		// Tab 9 keeps the same order as the fetch; every other tab simply prepends the batch.
		if (_tabStatus == ORDER_STATUS_SHOP_ACCEPT) {
			List<WsBasicOrderDO> ordersCur = this._orders;
			int len = orders.size();
			for (int i = 0; i < len; ++i) {
				if (_shop.getId() != ConstRice.SID_RICE) {
					MyUtils.addToListSnDesc(ordersCur, orders.get(i));
				} else {
					addOrderForRice(ordersCur, orders.get(i));
				}
			}
		} else {
			this._orders.addAll(0, orders);
		}
		// Once merged, the batch's customers leave the no-order list; with a summary adapter each
		// order is also added to the line under this tab's status, and only that adapter is
		// refreshed.
		removeCustomersNoOrder(orders);
		if (_adapterOrderSum != null) {
			LineDO lineDO = _line;
			int len = orders.size();
			for (int i = 0; i < len; ++i) {
				lineDO.addOrder(_tabStatus, orders.get(i));
			}
			_adapterOrderSum.notifyDataSetChanged();
		} else {
			this._adaOrder.notifyDataSetChanged();
		}
	}
	/**
	 * Prepends without notifying any adapter.
	 */
	public void addOrderFromBeverage(WsBasicOrderDO order) {
		this._orders.add(0, order); 
	}
	@Override
	byte getTabStatus() {
		return _tabStatus;
	}
	/**
	 * status is captured by the login watcher so the rebuilt URL keeps the same status filter.
	 */
	private LogicWsOrder(final byte status, int residOpt) {
		super();
		_url = getUrl(status);
		_tabStatus = status;
		_residOpt = residOpt;
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_url = getUrl(status);
				reset();
			}
		});
	}
	/**
	 * Lists all orders of one status for the current shop and user.
	 */
	private String getUrl(final byte status) {
		return "supply/getOrdersShop?sid=" + _shop.getId() +
				"&uid=" + _shop.getUid() + "&status=" + status + "&st=" + _shop.getType();
	}
	/**
	 * Each getter builds its instance on first call with a fixed status and action label.
	 */
	public static LogicWsOrder getInsAccept() {
		if (insAccept == null) {
			insAccept = new LogicWsOrder(ORDER_STATUS_SHOP_ACCEPT, R.string.order_opt_handout);
		}
		return insAccept;
	}
	static LogicWsOrder getInsHandout() {
		if (insHandout == null) {
			insHandout = new LogicWsOrder(ORDER_STATUS_SHOP_HAND_OUT, R.string.mteam_opt_arrived);
		}
		return insHandout;
		
	}
	static LogicWsOrder getInsArrive() {
		if (insArrive == null) {
			insArrive = new LogicWsOrder(ORDER_STATUS_COUR_ARRIVE, 0);
		}
		return insArrive;
		
	}
	@Override
	int getResidOpt() {
		return _residOpt;
	}
	@Override
	protected DBNetRequest getDbNetRequest() {
		// This tab has no request helper, unlike LogicOrderNew.
		return null;
	}
}
