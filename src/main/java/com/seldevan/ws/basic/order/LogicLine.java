/*
 * Builds and caches the data behind the order screen's summary view. On first use it loads the
 * shop's customers, keeping both the full list and the subset whose status is below 2. It then
 * obtains a LineDO of totals and sums each of the four tabs' orders into it. Each tab is handed
 * the open customers that have no order in that tab. A login event clears the customers and
 * totals, so the next switch reloads both; the one instance is reached through getIns.
 */
package com.seldevan.ws.basic.order;

import android.os.Handler;
import android.os.Message;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.basic.CustomerDO;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据的获取、清、加，需从该处走。
 */
final class LogicLine {
	private static LogicLine _INS;
	
	private ShopBean _shop;
	private LineDO rs;//最终统计结果 
	
	/**
	 * Null until initCustomers has filled it, and switchToStatMode uses that to decide whether a
	 * load is needed.
	 */
	private ArrayList<CustomerDO> _customers;
	private ArrayList<CustomerDO> _customersOpened;//进行中的客户 
	
	private LogicLine() {
		_shop = ShopBean.getIns();
		// Clearing on login makes the next switchToStatMode reload customers and totals for the
		// shop now logged in.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			
			@Override
			public void login() {
				rs = null;
				_customers = null;
				_customersOpened = null;
			}
		});
	}
	 
	/**
	 * With customers cached it goes straight to showStat; otherwise initCustomers loads them and
	 * calls showStat from its callback, so in that case the stats appear only after the load
	 * completes.
	 */
	void switchToStatMode(LogicOrderNew logicNew, LogicWsOrder logicAccept, LogicWsOrder logicHandout
			, LogicWsOrder logicArrive) {
		if(_customers != null) {
			showStat(logicNew, logicAccept, logicHandout, logicArrive);
		} else {
			initCustomers(logicNew, logicAccept, logicHandout, logicArrive);
		}
	}
	/**
	 * Chooses where the totals come from: cached rs, an empty LineDO when the shop has no customer
	 * ids, a fixed LineDO for inner makers, or a network fetch.
	 */
	private void showStat(LogicOrderNew logicNew, LogicWsOrder logicAccept, LogicWsOrder logicHandout
			, LogicWsOrder logicArrive) {
		if(rs != null) {
			stat(logicNew, logicAccept, logicHandout, logicArrive);
		} else {
			if(_shop.getCustomerIds() == null) {
				rs = new LineDO(); //用户没有任何要送达的地址信息
				stat(logicNew, logicAccept, logicHandout, logicArrive);
			} else {
				if(_shop.getType() == ShopType.TYPE_INNER_MAKER) {
					rs = LineDO.getInsXjtuSelf();
					stat(logicNew, logicAccept, logicHandout, logicArrive);
				} else {
					NetBbg.getBbgUi(new StringBuilder(100).append("org/getAllRenter")
							.append("?id=").append(_shop.getCustomerIds())
							, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// On a failed fetch stat is not run and rs stays null, so the next
							// switch fetches again.
							if(NetBbg.isSuc(msg)) {
								JSONObject jo = (JSONObject) msg.obj;
	
								rs = new LineDO(BbgJSONUtil.getJSONArray(jo, "data"));
								stat(logicNew, logicAccept, logicHandout, logicArrive);
							}
						}
					});
				}
			}
		}
	}
	/**
	 * 获得楼层房间信息
	 */
	private void initCustomers(LogicOrderNew logicNew, LogicWsOrder logicAccept, LogicWsOrder logicHandout
			, LogicWsOrder logicArrive) {
		final ShopBean shop = ShopBean.getIns();
		
        // Wholesalers take customers from level departments, then ungraded departments. Ids run
        // from 1 across both: levels holding 3 and 2 departments give ids 1 to 5, and ungraded
        // ones start at 6.
        if(shop.getType() == ShopType.TYPE_WHOLESALER) {
        	LogicLevel.getIns().getList(new CallbackBbg() {
				
				@Override
				public void suc(Object rs) {
					@SuppressWarnings("unchecked")
					List<LevelDO> levels = (List<LevelDO>)rs;
					
					_customers = new  ArrayList<>();
					_customersOpened = new  ArrayList<>();
					
					int ids = 0;
					int i = 0, lenj, j;
					for(int len = levels.size(); i < len; i++) {
						List<LevelDpmDO> dpms = levels.get(i).getDpms();
						if(dpms ==null) continue;
						
						j = 0;lenj = dpms.size();
						for (; j < lenj; j++) {
							CustomerDO customerDO = new CustomerDO(dpms.get(j), ++ids);
							_customers.add(customerDO);
							
							// Only customers with status below 2 go into the opened list that
							// feeds the no-order lists.
							if(customerDO.getStatus() < 2) {
								_customersOpened.add(customerDO);
							}
						}
					}

					List<LevelDpmDO> ungraded = LogicLevel.getIns().getUngradedDpms();
					if (ungraded != null) {
						j = 0;
						lenj = ungraded.size();
						for (; j < lenj; j++) {
							CustomerDO customerDO = new CustomerDO(
									ungraded.get(j), ++ids);
							_customers.add(customerDO);

							if (customerDO.getStatus() < 2) {
								_customersOpened.add(customerDO);
							}
						}
					}
					
					showStat(logicNew, logicAccept, logicHandout, logicArrive);
				}
			});
        } else {
	        // Other shop types fetch buyers, numbering them by position plus one.
	        NetBbg.getBbgUi(new StringBuilder(100).append("org/getBuyers").append("?id=").append(shop.getId()).append("&st=").append(shop.getType()), new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                if (NetBbg.isSuc(msg)) {
	                    JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
	                    
	                    final int len = ja.length();
	    				_customers = new ArrayList<CustomerDO>(len);
	    				if(shop.getType() != ShopType.TYPE_INNER_MAKER) {
	    					// Both fields share one list here, so every buyer counts as open
	    					// whatever its status.
	    					_customersOpened = _customers;
		    				for (int i = 0; i < len; i++) {
		    					_customers.add(new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i), i+1));
		    				}
	    				} else {
	    					// Inner makers place open customers found in LineDO.getSids at that
	    					// sid's index; the rest keep arrival order. With sids [A, B] and open
	    					// arrivals B, X, A, the result is A, B, X.
	    					List<CustomerDO> customersOpendTmp = new ArrayList<CustomerDO>(len);
		    				CustomerDO[] customersTmp = new CustomerDO[LineDO.getSids().length];
		    				int circleX = -1;
		    				for (int i = 0; i < len; i++) {
		    					CustomerDO customerDO = new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i), i+1);
		    					_customers.add(customerDO);
		    					if(customerDO.getStatus() < 2) {
		    						circleX++;
		    						int index = LineDO.indexSid(customerDO.getId());
		    						if(index >= 0) {
		    							customersTmp[index] = customerDO;
		    						} else {
		    							customersOpendTmp.add(customerDO);
		    						}
		    					}
		    				}

	    					// circleX ends at the open count minus one, so the pre-increment gives
	    					// the exact capacity.
	    					_customersOpened = new ArrayList<CustomerDO>(++circleX);//排序后的
		    				//按sids的顺序排列
		    				int i = 0,len1;
		    				
		    				len1 = customersTmp.length;
		    				while (i < len1) {
		    					if(customersTmp[i] != null) _customersOpened.add(customersTmp[i]);
		    					i++;
		    				}
		    				_customersOpened.addAll(customersOpendTmp);//不在sids中的排在之后
	    				}
	                } else {
	                	// A failed request caches empty lists, so stats still show with no
	                	// customers and later switches do not retry.
	                	_customers = new ArrayList<CustomerDO>();
	                	_customersOpened = new ArrayList<CustomerDO>();
	                }
	                
	              showStat(logicNew, logicAccept, logicHandout, logicArrive);
	            }
	        });
        }
	}
	
	/**
	 * The four tabs are processed in order, and each tab's list view is switched right after all
	 * totals are computed. Each tab is given the logic of the following status, and the last tab
	 * gets null.
	 */
	private void stat(LogicOrderNew logicNew, LogicWsOrder logicAccept, LogicWsOrder logicHandout
			, LogicWsOrder logicArrive) {
		ArrayList<CustomerDO> customersNoOrderNew = stat(logicNew.getTabStatus(), logicNew.getOrders());
		ArrayList<CustomerDO> customersNoOrderAccept = stat(logicAccept.getTabStatus(), logicAccept.getOrders());
		ArrayList<CustomerDO> customersNoOrderHandout = stat(logicHandout.getTabStatus(), logicHandout.getOrders());
		ArrayList<CustomerDO> customersNoOrderArrive = stat(logicArrive.getTabStatus(), logicArrive.getOrders());
		
		logicNew.switchToStatMode(rs, customersNoOrderNew, logicAccept);
		logicAccept.switchToStatMode(rs, customersNoOrderAccept, logicHandout);
		logicHandout.switchToStatMode(rs, customersNoOrderHandout, logicArrive);
		logicArrive.switchToStatMode(rs, customersNoOrderArrive, null);
	}
	/**
	 * Resets this status's totals and adds each order to rs. For each order, it removes from a
	 * clone the first customer whose id equals the order's did. A second order for the same
	 * customer finds nothing to remove; null orders return all open customers.
	 */
	private ArrayList<CustomerDO> stat(int tabStatus, List<WsBasicOrderDO> orders) {
		rs.reset(tabStatus);
		
		// customersNoOrder(_customersOpened作为缓存不可改动)
		ArrayList<CustomerDO> customers = (ArrayList<CustomerDO>) _customersOpened.clone();

		if(orders == null) {
			return customers;
		}

		int len = orders.size();
		int i = 0;
		int lenCustomers = customers.size();
		int j;
		while (i < len) {//从订单中累加customersNoOrder数据和总的数据
			rs.addOrder(tabStatus, orders.get(i));//累加总的数据
			
			//从customersNoOrder中移除已有的订单
			final long did = orders.get(i).getDid();
			j = 0;
			while (j < lenCustomers) {
				final CustomerDO customer = customers.get(j);
				// Only the first match is removed, and lenCustomers is kept in step with the
				// shrinking list.
				if(customer.getId() == did) {
					//移除该用户
					customers.remove(j);
					lenCustomers--;
					break;
				}
				j++;
			}
			
			i++;
		}

		return customers;
	}
	/**
	 * Callers can remove from the copy without touching the cache; ArrayList.clone is shallow, so
	 * the CustomerDO objects are shared. Must run after customers are loaded.
	 */
	ArrayList<CustomerDO> getCustomerOpenedClone() {
		return (ArrayList<CustomerDO>) _customersOpened.clone();
	}
	/**
	 * 服务单例
	 */
	static LogicLine getIns() {
		if (LogicLine._INS == null) {
			LogicLine._INS = new LogicLine();
		}

		return LogicLine._INS;
	}

}//class
