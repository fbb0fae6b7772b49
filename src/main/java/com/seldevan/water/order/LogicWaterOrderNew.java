/*
 * Keeps one shared, newest-first list of water orders for the new-orders tab and feeds it to a
 * list adapter. A full fetch from msg/get_all replaces the list on the first bind and on each
 * allowed pull-to-refresh. handleNoticeNew wakes a background looper thread, which calls rqGetNew
 * to fetch messages newer than the highest shown message id. The fetched text is passed to a
 * handler on the constructing thread, where parse inserts each message by descending message id
 * and drops a cancelled order's old entry first. A footer button compares water/getOrdersNew with
 * the list and appends any orders it lacks.
 */
package com.seldevan.water.order;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.service.ServiceBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogicWaterOrderNew implements PullToRefreshBase.OnRefreshListener, ServiceBase.IGetNew {
	
	/**
	 * Single instance created by getIns; its list and background thread outlive any one screen.
	 */
	private static LogicWaterOrderNew ins;
	
	private Context _context;
	
	private ShopBean _shop = ShopBean.getIns();

	private AdapterOrder _adapter;
	
	private String _urlGetAll;
	

	/** 是否需要“获取全部订单” */
	private boolean _needGetAllOrder = true;
	
	/**
	 * _listOrder is created in the constructor and shared by reference with every adapter bindView
	 * makes; _listOrderOmissive is refilled on each successful order check.
	 */
	private List<WaterOrderDO> 
		/** 已显示订单 */
		_listOrder,
		/** 遗漏的订单 */
		_listOrderOmissive = new ArrayList<>();

	
	/**
	 * Sent as idBegin by rqGetNew; parse sets it from the list head, which holds the largest
	 * message id because inserts keep ids descending.
	 */
	private long 
		/** 已显示的订单消息ID 最大值 */
		_idMsgMax = 0;
	
	/**
	 * Start time of the last full fetch; because it starts at construction, a pull within 10 s of
	 * creation is also refused.
	 */
	private long _timeRefresh = System.currentTimeMillis();

	private PullToRefreshListView _prlvNew;

	private View _vOrderCheck;

	private LogicWaterOrderNew(Context cont) {
		_listOrder = new ArrayList<>();
		
		_context = cont;
		// The URL ends in "&idBegin=" so rqGetNew can append _idMsgMax on each call.
		_urlGetNew = new StringBuilder("msg/getNew?type=1")
				.append("&fk=").append(_shop.getId())
				.append("&uid=").append(AppContext.uid)
				.append("&idBegin=").toString();
		
		_urlGetAll = new StringBuilder("msg/get_all?type=1")
				.append("&fk=").append(_shop.getId())
				.append("&uid=").append(AppContext.uid)
				.toString();
		
		
		// 登录 监听 当前条件登录  修改 检查订单 URL
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			// Rebuilds both URLs so later requests carry the newly logged-in shop id and uid.
			public void login() {
				_urlGetNew = new StringBuilder("msg/getNew?type=1")
						.append("&fk=").append(_shop.getId())
						.append("&uid=").append(AppContext.uid)
						.append("&idBegin=").toString();
				
				_urlGetAll = new StringBuilder("msg/get_all?type=1")
						.append("&fk=").append(_shop.getId())
						.append("&uid=").append(AppContext.uid)
						.toString();
			}
		});
		
		// 退出登录监听 清除数据
		ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
			// With _needGetAllOrder true again, the next bindView refetches everything.
			public void loginOut() {
				_listOrder.clear();
				_needGetAllOrder = true;
			}
		});
		
		
		// The footer view is inflated once and reused by every bindView; the looper thread starts
		// now but fetches only when handleNoticeNew sends it a message.
		initViewOrderCheck(cont);
		initThreadGetNew();
	}
	
	/**
	 * The stored context is swapped only for a different ActMain; any other context leaves the
	 * earlier one in place.
	 */
	public static LogicWaterOrderNew getIns(Context cont) {
		if (ins == null) {
			ins = new LogicWaterOrderNew(cont);
		} else if (ins._context != cont
				&& cont instanceof ActMain){
			ins._context = cont;
		}
		
		return ins;
	}
	
	void onResume(Context cont) {
		_context = cont;
	}

	private void initViewOrderCheck(final Context cont) {
		_vOrderCheck = LayoutInflater.from(cont)
				.inflate(R.layout.item_footer_bt, null);
		((TextView) _vOrderCheck.findViewById(R.id.ifb))
				.setText(R.string.order_check);
		// timeClick starts at 0, so the first click always passes the one-hour (3600000 ms) check.
		_vOrderCheck.setOnClickListener(new View.OnClickListener() {
			long timeClick;

			@Override
			public void onClick(View v) {
				// 一小时内只允许检查一次
				if ((System.currentTimeMillis() - timeClick) < 3600000L) {
					toast(R.string.order_t_check_frequently);
				} else {
					timeClick = System.currentTimeMillis();
					
					// 避免 点击过慢 的情况
					final DialogProgressBbg dialogProgress = new DialogProgressBbg(cont, R.string.loading);
					
					// An incoming order is kept only if no shown order has the same id and type; a
					// shown order with id 5 and type 1 blocks id 5 type 1 but not id 5 type 2.
					NetBbg.getBbgUi(new NetBbg.GetBbg() {
						public void response(JSONObject jo) {
							if (NetBbg.isSuc(jo)) {
								// 关闭 进度 Dialog
								dialogProgress.dismiss();
								
								_listOrderOmissive.clear();
								
								JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
								int len = ja.length();
								JSONObject jsonObjectAt;
								for (int i = 0; i < len; i++) {
									jsonObjectAt = BbgJSONUtil.getJSONObjectAt(ja, i);
									if (isOmissive(BbgJSONUtil.getLong(jsonObjectAt, "id", 0l),
											BbgJSONUtil.getInt(jsonObjectAt, "type", 0))) {
										_listOrderOmissive.add(new WaterOrderDO(jsonObjectAt, 6));
									}
								}
								
								if (_listOrderOmissive.isEmpty()) {
									showDialogNoOmission();
								} else {
									// Missed orders go to the end and carry msgId 0, so newer
									// messages inserted later land ahead of them.
									_listOrder.addAll(_listOrderOmissive);
									_adapter.notifyDataSetChanged();
								}
							} else {
								dialogProgress.dismiss();
								// Clearing the click time lets the user retry at once after a
								// failed check.
								timeClick = 0l;
							}
						}

						public StringBuilder urlPathAndData() {
							return new StringBuilder("water/getOrdersNew")
								.append("?sid=").append(_shop.getId())
								.append("&uid=").append(_shop.getUid());
						}
						
						private boolean isOmissive(long id, int type) {
							List<WaterOrderDO> listOrder = _listOrder;
							int len = listOrder.size();
							for (int i = 0; i < len; i++) {
								if (listOrder.get(i).getId() == id
										&& listOrder.get(i).getType() == type) {
									return false;
								}
							}
							return true;
						}
					});
				}
			}
		});
	}
	
	private void showDialogNoOmission() {
		new AlertDialog.Builder(_context)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.order_dm_no_omission)
		.setPositiveButton(R.string.known, null)
		.create()
		.show();   
	}

	
	/**
	 * Each bind makes a new adapter over the same _listOrder and adds the shared footer to the new
	 * list view; the full fetch runs only while _needGetAllOrder is true.
	 */
	void bindView(FgOrderWater fg, PullToRefreshListView lvNew) {
		_adapter = new AdapterOrder(fg.getContext(), _listOrder, (byte) 6);
		lvNew.getRefreshableView().setAdapter(_adapter);  
		
		lvNew.setOnRefreshListener(this);
		lvNew.getRefreshableView().addFooterView(_vOrderCheck);
		
		if (_needGetAllOrder) {
			rqGetAll();
		}
		
		_prlvNew = lvNew;
	}
	
	
	// region 获取最新订单

	private String _urlGetNew;

	private Handler _handlerAutoRefresh;

	/**
	 * The thread prepares its own Looper, so _handlerAutoRefresh runs rqGetNew and its blocking
	 * network read on this thread; the handler stays null until the thread has started.
	 */
	private void initThreadGetNew() {
		new Thread() {
			public void run() {
				Looper.prepare();
				_handlerAutoRefresh = new Handler() {
					public void handleMessage(Message msg) {
						rqGetNew();
					}
				};
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 刷新订单 下拉
	 */
	@Override
	public void onRefresh(int pullDirection) {
		// Pulls less than 10000 ms after the last full fetch are refused and the spinner is
		// stopped at once; for example, a pull 4 s after rqGetAll only shows a toast.
		long timeCur = System.currentTimeMillis();
		// Pulling postpones ActMain's automatic restart whether or not the refresh goes ahead.
		if (_context instanceof ActMain) {
			((ActMain) _context).delayAutoRestart();
		}
		
		// 十秒内不重复刷新
		if ((timeCur - _timeRefresh) < 10000L) {
			toast(R.string.refresh_frequently);
			_prlvNew.onRefreshComplete();
		} else {
			_timeRefresh =timeCur;
			rqGetAll();
		}
	}

	@Override
	public void rqGetNew() {
		// Runs on the looper thread; empty response text means no new messages, so nothing is
		// posted or announced.
		String rs = NetBbg.getBbgText(new StringBuilder(_urlGetNew).append(_idMsgMax));
		if (rs.length() > 0) {
			// handler belongs to the thread that created this object, so parse and the adapter
			// update run there.
			Message msg = handler.obtainMessage();
			msg.obj = rs;
			handler.sendMessage(msg);
			Log.d("LogicOrderNew", "新订单：" + rs);
			
			MyUtils.alertVoice(_context, "您有新的乐邻订单", "您有新的乐邻订单");
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// The posted text must be a JSON array of messages; text that fails to parse is
				// only logged.
				JSONArray jaData = new JSONArray(msg.obj.toString());
				parse(jaData);
			} catch (JSONException e) {
				// code error
				e.printStackTrace();
			}
		}
	};

	public void handleNoticeNew() {
		if (_handlerAutoRefresh != null) {
			// Removing any queued message before sending collapses a burst of notices into one
			// pending fetch; a notice that arrives before the looper thread is ready is ignored.
			_handlerAutoRefresh.removeMessages(0);
			_handlerAutoRefresh.sendEmptyMessage(0);
		}
	}

	/**
	 * 删除订单列表并 刷新界面
	 */
	void delOrder(long orderId) {
		removeCancelOrder(orderId, _listOrder);
		Log.d("LogicOrderNew", "delOrder-_adapter = " + _adapter);
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	// end 获取最新订单

	// region 获取全部订单

	public void rqGetAll() {
		// Stamping the time here means a fetch started by bindView also counts toward the
		// 10-second pull limit.
		_timeRefresh = System.currentTimeMillis();
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			public void response(JSONObject jo) {
				// Cleared on any response, so later binds skip the full fetch even after a failed
				// one.
				_needGetAllOrder = false;
				
				if (NetBbg.isSuc(jo)) {
					_listOrder.clear();
					parse(BbgJSONUtil.getJSONArray(jo, "data"));
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
				}
				
				_prlvNew.onRefreshComplete();
			}

			public StringBuilder urlPathAndData() {
				return new StringBuilder(_urlGetAll);
			}
		});
	}

	// end 获取全部订单

	private void parse(JSONArray array) {
		int length = array.length();
		// An empty array leaves the list and _idMsgMax unchanged.
		if (length <= 0) {
			return;
		} else {

			List<WaterOrderDO> list = _listOrder;

			for (int i = 0; i < length; i++) {
				addToList(BbgJSONUtil.getJSONObjectAt(array, i), list);
			}
			if (_adapter != null) {
				_adapter.notifyDataSetChanged();
			}

			if (list.size() > 0) {
				// The head holds the largest message id; for example, list ids 12, 9, 5 give 12.
				_idMsgMax = list.get(0).getMsgId();
			}
		}
	}

	private void addToList(JSONObject jo, List<WaterOrderDO> list) {
		String cont = BbgJSONUtil.getString(jo, "cont");
		try {
			// The message "id" becomes msgId, while the order itself is parsed from the JSON text
			// in "cont"; a negative message type marks a cancellation, which is built with status
			// 91.
			long msgId = BbgJSONUtil.getLong(jo, "id", 0);
			boolean isCancel = (BbgJSONUtil.getInt(jo, "type", 0) < 0);
			WaterOrderDO order = new WaterOrderDO(new JSONObject(cont), 
					isCancel ? 91 : 6,
							msgId);

			if (isCancel) {
				// The cancellation replaces the existing entry for the same order id.
				removeCancelOrder(order.getId(), list);
			}
			// 按消息ID 降序插入
			int j = 0;
			// Inserts before the first item with a smaller message id, keeping ids descending;
			// with 12, 9, 5, message 10 goes to index 1 and message 3 reaches the end.
			for (WaterOrderDO item : list) {
				if (item.getMsgId() < msgId) {
					list.add(j, order);
					return;
				}
				j++;
			}

			list.add(order);

		} catch (JSONException e) {
			// code error
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes at most one entry, the first whose order id matches.
	 */
	private void removeCancelOrder(long orderId, List<WaterOrderDO> list) {
		Iterator<WaterOrderDO> it = list.iterator();
		while (it.hasNext()) {
			if (it.next().getId() == orderId) {
				it.remove();
				break;
			}
		}
	}
	
	private void toast(int resId) {
		Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
	}
}
