/*
 * Base for one order-status tab: it holds the tab's orders and shows them in a pull-to-refresh
 * list. The same ListView can switch to a summary adapter fed by LogicLine. Tabs are chained
 * through _logicNext, the tab for the following status. A batch status change posts the summed
 * orders' ids and, on success, moves those orders into the next tab. Subclasses supply fetching,
 * the tab status and the offline request store; orders can also be printed in sequence.
 */
package com.seldevan.ws.basic.order;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.basic.CustomerDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBNetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONObject;

abstract class LogicOrderBase {
    protected ListView _lv;
    FgOrderWsBasic _fg;
    /**
     * 当前状态的订单集合 */
    protected List<WsBasicOrderDO> _orders;
    private ViewOrderList _v;
    
    /**
     * 还没有订单的房间
     */
    private List<CustomerDO> _customersNoOrder;
    /**
     * 订单列表的适配器 
     */
    protected AdapterOrder _adaOrder;
    protected LineDO _line;
    
    private LogicWsOrder _logicNext;
    
    /**
     * Sets _fg and _v, which the mode switches and batch callbacks rely on, so it must run first.
     * Orders are fetched only when none are cached.
     */
    void bindView(FgOrderWsBasic fg, ViewOrderList v, LogicWsOrder logicNext) {
    	_fg = fg;
    	_v = v;
    	_logicNext = logicNext;
    	
		final PullToRefreshListView prlv = v.getPrlvOrder();
		prlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
	        // Throttles refresh per listener: a pull within 5000 ms of the last accepted one is
	        // ended at once with a toast. Rebinding creates a new listener, which resets the
	        // timer.
	        long timeRefresh = 0;
	        @Override
	        public void onRefresh(int pullDirection) {
	            if (System.currentTimeMillis() - timeRefresh > 5000) {
	            	rqGetOrders(_fg, prlv);
	            	timeRefresh = System.currentTimeMillis();
	            } else {
	                prlv.onRefreshComplete();
	                Toast.makeText(prlv.getContext(), R.string.refresh_frequently, Toast.LENGTH_SHORT).show();
	            }
	        }
		});
		
		if(_orders == null) {
			rqGetOrders(fg, prlv);
		} else {
			showOrders(prlv);
		}
    }
	void showOrders(final PullToRefreshListView prlv) {
		// Returns before onRefreshComplete when the fragment is unbound or has no context.
		if(_fg == null||_fg.getContext()==null)return;
		
		// The adapter wraps the _orders list itself, so in-place changes appear after
		// notifyDataSetChanged.
		_adaOrder = new AdapterOrder(_fg, _orders,getTabStatus());
		
		_lv = prlv.getRefreshableView();
		_lv.setAdapter(_adaOrder);
		prlv.onRefreshComplete();
	}
	void notifyDataSetChanged() {
		_adaOrder.notifyDataSetChanged();
	}
    List<WsBasicOrderDO> getOrders() {
    	return _orders;
    }
    void setOrders(List<WsBasicOrderDO> orders) {
    	_orders = orders;
    }
    
	/**
	 * Records the fragment before the subclass fetch, so its callbacks use the current one.
	 */
	final void rqGetOrders(FgOrderWsBasic fg, PullToRefreshListView prlv) {
    	_fg = fg;
    	rqGetOrders(prlv);
    }
    abstract void rqGetOrders(PullToRefreshListView prlv);
    abstract byte getTabStatus();
    abstract int getResidOpt();
    
    void switchToListMode() {
		// _lv exists only after showOrders has run; before that this does nothing.
		if(_lv != null) {
			_lv.setAdapter(_adaOrder);
			_v.switchToModeList();
		}
	}
    void switchToStatMode(LineDO line, ArrayList<CustomerDO> customersNoOrder, LogicWsOrder logicNext) {
    	_line = line;
		_customersNoOrder = customersNoOrder;
		// The summary adapter is built once per reset and keeps the first line and logicNext it
		// was given. Later calls replace only _line and the no-order list.
		if(_adapterOrderSum == null) {
			_adapterOrderSum = new AdapterOrderSum(_fg.getContext(), line, this, logicNext);
		}
		try {
			_lv.setAdapter(_adapterOrderSum);
			_v.switchToModeStat(customersNoOrder);
		} catch (Exception e) {
			e.printStackTrace();
			MyUtils.addBugInfo(this.getClass(), 30, new StringBuilder().append("_lv=").append(_lv)
					.append("-_v=").append(_v));
		}
    }
	List<CustomerDO> getCustomersNoOrder() {
		return _customersNoOrder;
	}
	AdapterOrderSum _adapterOrderSum;
	/**
	 * Removes, in place, the first no-order customer matching each order's did. The no-order view
	 * is refreshed even when the list is null.
	 */
	void removeCustomersNoOrder(List<WsBasicOrderDO> orders) {
		List<CustomerDO> customersNoOrder = _customersNoOrder;
		if(customersNoOrder != null) {
			int len = orders.size();
			int i = 0, lenj, j;
			for(;i < len;i++) {
				final long did = orders.get(i).getDid();
				j = 0;lenj = customersNoOrder.size();
				while(j < lenj) {
					if(customersNoOrder.get(j).getId() == did) {
						//移除该用户
						customersNoOrder.remove(j);
						break;
					}
					j++;
				}
			}
		}
		
		_fg.isListMode();
		_v.showCustomersNoOrder(customersNoOrder);
	}
	/**
	 * A null _orders makes the next bindView refetch, and a null adapter lets the next stat switch
	 * build one with the current line.
	 */
	protected void reset() {
		_orders = null;
		_adapterOrderSum = null;
	}
	
	 /**
     * 当前状态首个订单与下一状态首个订单的时间差是否超过两小时
     */
    boolean hasOrdersNextStatusOfLastMeal() {
    	if(_orders.isEmpty()) return false;
    	
    	List<WsBasicOrderDO> ordersNext = _logicNext._orders;
    	if(ordersNext.isEmpty()) return false;
    	
        final WsBasicOrderDO orderLast = _orders.get(0);
        final WsBasicOrderDO ordersNextHead = ordersNext.get(0);
        // The threshold is two hours in milliseconds. For example, a head order time of 10:00 and
        // a next head time of 07:30 differ by 9000000, so this returns true.
        return orderLast.getOrderTime() - ordersNextHead.getTime() > 7200000L;
    }
    void clearForBatchSetStatus() {
    	_orders.clear();
    	_adaOrder.notifyDataSetChanged();
    }
    CharSequence getSumData() {
    	List<WsBasicOgDO> ogs = _line.getSum(getTabStatus()).getOgs();
   		StringBuilder sb = new StringBuilder();
   		
   		int len = ogs.size();
   		int i = 0;
			while (i < len) {
				final WsBasicOgDO og = ogs.get(i);
   			// Each line reads name, comma, number text, unit: name Rice, number 3 and unit kg give
   			// "Rice,3kg".
   			sb.append(og.getName()).append(',') .append(og.getNumText())
   				.append(og.getUnit()).append('\n');
				i++;
			}
   		return sb;
    }
    void rqBatchSetStatus(LineDO.SumDO sumDO) {
    	// A null sumDO means every order in this tab's totals.
    	List<WsBasicOrderDO> orders = sumDO == null?_line.getSum(getTabStatus()).getOrders():sumDO.getOrders();
    	int len = orders.size();
    	long[] ids = new long[len];
    	for (int i = 0; i < len; i++) {
    		ids[i] = orders.get(i).getId();
    	}
    	
    	ShopBean shop = ShopBean.getIns();
    	Map<String, Object> map = new HashMap<>();
    	map.put("st", shop.getType());
    	map.put("ids", ids);
    	map.put("editor", shop.getUid());
    	// The server moves the orders from this tab's status to the next tab's.
    	map.put("statusEnd", _logicNext.getTabStatus());
    	map.put("statusPre", getTabStatus());
    	map.put("sid", shop.getId());
    	
    	NetBbg.postBbgUi("supply/batchSetOrderStatus", map, new Handler() {
        	@Override
    		public void handleMessage(Message msg) {
	        	if(NetBbg.isSuc(msg)) {
	        		final JSONObject obj = (JSONObject)msg.obj;
		        		// On success the orders join the next tab, and this tab's totals and list
		        		// are cleared. The no-order list returns to all open customers, because
		        		// none now has an order in this status.
		        		_logicNext.addOrders(orders);
	        			_line.reset(getTabStatus());
		        		clearForBatchSetStatus();

		        		//修改内存中的数据和视图
		        		notifyDataSetChanged();
		        		_logicNext.notifyDataSetChanged();
		        		_adapterOrderSum.notifyDataSetChanged();
		        		_customersNoOrder = LogicLine.getIns().getCustomerOpenedClone();
		        		_v.showCustomersNoOrder(_customersNoOrder);
	        	}
    		}
		});
    }
    
    protected abstract DBNetRequest getDbNetRequest();
	/**
	 * 打印订单 用一个打印机连续打印
	 */
	void printOrderList(Context mContext, DialogProgressBbg dPrinting, List<WsBasicOrderDO> orders) { 
		final int len = orders.size();
		// Prints each order in turn on the same printer.
		for (int i = 0; i < len; i++) {
			print(mContext, dPrinting, orders.get(i));
		}
	}
    void print(Context mContext, DialogProgressBbg dPrinting, WsBasicOrderDO order) {
		// 状态91时打印取消单
		if (order.getStatus()!=OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
			OrderPrintUtil.getIns(mContext).printOrder(mContext, order
					, AppContext.printCont
					, dPrinting
					, new NetUtil.OnSetStatusCallback() {
						
						@Override
						public void onSuc() {
						}
						
						@Override
						public void onNoNet(String url, Map<String, Object> rqMap) {
							DBNetRequest dbNetRequest = getDbNetRequest();
							if(dbNetRequest != null)
							dbNetRequest.add(url, rqMap.get("data").toString());
						}
						
						@Override
						public void onFail(WsBasicOrderDO orderBean, int code, CharSequence msg) {
							if (orderBean.getStatus()==OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
								OrderPrintUtil.getIns(mContext).printCancel(mContext, order);
							}
						}
					});
		} else {
			OrderPrintUtil.getIns(mContext).printCancel(mContext, order);
		}
	}
}
