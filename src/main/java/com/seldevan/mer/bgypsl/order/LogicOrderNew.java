/*
 * Keeps one shared, sorted list of shop orders behind a pull-to-refresh list and keeps it current.
 * The first bindView fetches the full list, starts a background looper thread and a service. Each
 * answered full fetch replaces the list, then queues another full fetch 2000 ms later on that
 * thread, so the list is polled continuously. Manual pulls, notices and incremental fetches also
 * feed parse, which merges each order in by descending sn and tracks the highest id seen for the
 * next incremental request. Login rebuilds both request paths, and logout empties the list.
 */
package com.seldevan.mer.bgypsl.order;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.service.Service1;
import com.vellerix.mer.service.ServiceBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicOrderNew implements PullToRefreshBase.OnRefreshListener,
		ServiceBase.IGetNew {
	/**
	 * The one instance; the context of the first caller is kept and used for toasts.
	 */
	private static LogicOrderNew ins;
	private Context _context;
	private ShopBean _shop = ShopBean.getIns();
	/**
	 * Highest order id parsed so far, appended to the incremental request path; it only grows.
	 */
	private long _idMsgMax = 0;
	/**
	 * Handler on the background looper thread, null until that thread has run; any message on it
	 * runs a full fetch.
	 */
	private Handler _handlerAutoRefresh;
	private PullToRefreshListView _lvNew;
	private long _timeRefresh = System.currentTimeMillis();
	/**
	 * Time of the last served manual pull; zero lets the first pull through.
	 */
	private long _timePull = 0;
	private final int TIME_AUTO_REFRESH = 2000;
	private AdapterOrder _adapter;
	private String _urlGetNew;
	private String _urlGetAll;
	private boolean _isGettingNew = false;
	/**
	 * Shared by reference with the adapter, so changes show once notifyDataSetChanged is called.
	 */
	private List<BeanOrder> _listOrder = new ArrayList<BeanOrder>();

	public static LogicOrderNew getIns(Context mContext) {
		if (ins == null) {
			ins = new LogicOrderNew(mContext);
		}
		return ins;
	}

	private LogicOrderNew(Context mContext) {
		_context = mContext;
		_urlGetNew = "bgypsl/getBgypslOrderShop?sid=" + _shop.getId() + "&uid="
				+ AppContext.uid+"&idBegin=";
		_urlGetAll = "bgypsl/getBgypslOrderShop?sid=" + _shop.getId() + "&status=2";
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_urlGetNew = "bgypsl/getBgypslOrderShop?sid=" + _shop.getId()
						+ "&uid=" + AppContext.uid+"&idBegin=";
				_urlGetAll = "bgypsl/getBgypslOrderShop?sid=" + _shop.getId() + "&status=2";

			}

		});
		ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
			@Override
			public void loginOut() {
				_listOrder.clear();
			}

		});
	}

	/**
	 * Every call gives the list view a fresh adapter over the same list; only the first, while no
	 * view is bound, starts the fetch, the polling thread and the service.
	 */
	void bindView(FgOrderBgypsl fg, PullToRefreshListView lvNew) {
		_adapter = new AdapterOrder(lvNew.getContext(), _listOrder,
				R.string.order_opt_handout);
		lvNew.getRefreshableView().setAdapter(_adapter);

		lvNew.setOnRefreshListener(this);
		if (_lvNew == null) {
			rqGetAll();
			initThreadGetNew();
			Intent intentService = new Intent(fg.getContext(), Service1.class);
			fg.getContext().startService(intentService);
		}
		_lvNew = lvNew;
	}

	/**
	 * Runs a dedicated looper so that delayed poll messages run on their own thread;
	 * Looper.prepare must come before the handler is created, and loop blocks until the looper
	 * quits.
	 */
	private void initThreadGetNew() {
		new Thread() {
			public void run() {
				Log.i("LogicOrderNew", "进入子线程1");
				Looper.prepare();
				_handlerAutoRefresh = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Log.i("LogicOrderNew", "进入子线程");
						rqGetAll();
					}
				};
				Looper.loop();
				Log.i("LogicOrderNew", "进入子线程2");
			};
		}.start();
	}

	@Override
	public void onRefresh(int pullDirection) {
		long timeCur = System.currentTimeMillis();
		// Pulls within 10 s of the last served pull are refused; automatic polls do not count.
		// For example, with the last served pull at t=0, a pull at 8000 ms is rejected and one at
		// 10000 ms is served.
		if (timeCur - _timePull < 10 * 1000) {
			toast(R.string.refresh_frequently);
			_lvNew.onRefreshComplete();
		} else {
			_timePull = timeCur;
			// Drops any pending poll, since rqGetAll queues its own next one when it answers.
			_handlerAutoRefresh.removeMessages(0);
			rqGetAll();
		}

	}

	@Override
	public void rqGetNew() {
		_timeRefresh = System.currentTimeMillis();
		JSONObject jo = NetBbg
				.getBbg(new StringBuilder(_urlGetNew ).append(_idMsgMax));
		Log.d("LogicOrderNew", "请求新订单：" + jo.toString());
		if (NetBbg.isSuc(jo)) {
			Message msg = handler.obtainMessage();
			msg.obj = BbgJSONUtil.getJSONArray(jo, "data");
			handler.sendMessage(msg);
		}
	}

	/**
	 * Replaces any pending poll with an immediate full fetch; does nothing before the polling
	 * thread exists.
	 */
	public void handleNoticeNew() {
		if (_handlerAutoRefresh != null) {
			_handlerAutoRefresh.removeMessages(0);
			_handlerAutoRefresh.sendEmptyMessage(0);
		}
	}

	/**
	 * Created with the looper of the thread that builds the instance, so parsing and adapter
	 * updates from rqGetNew run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("LogicOrderNew", "181");
			parse((JSONArray) msg.obj);
		}
	};

	void delOrder(long orderId) {
		removeCancelOrder(orderId,_listOrder);
		_adapter.notifyDataSetChanged();
	}

	public void rqGetAll() {
		_timeRefresh = System.currentTimeMillis();
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				_isGettingNew = false;
				if (NetBbg.isSuc(jo)) {
					// A successful full fetch replaces the list wholesale; a failed one keeps the
					// old orders but still queues the next poll.
					_listOrder.clear();
					parse(BbgJSONUtil.getJSONArray(jo, "data"));
				}
				_lvNew.onRefreshComplete();
				// Rearms polling: each answered full fetch queues the next one 2000 ms later.
				_handlerAutoRefresh.sendEmptyMessageDelayed(0, TIME_AUTO_REFRESH);
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder(_urlGetAll);
			}
		});
	}

	/**
	 * An empty array leaves the list and the adapter untouched.
	 */
	private void parse(JSONArray array) {
		int length = array.length();
		if (length > 0) {
			List<BeanOrder> list = _listOrder;
			for (int i = 0; i < length; i++) {
				addToList(BbgJSONUtil.getJSONObjectAt(array, i), list);
			}
			_adapter.notifyDataSetChanged();
		}
	}

	private void addToList(JSONObject jo, List<BeanOrder> list) {
		// A negative type marks a cancellation; a missing type reads as 0, an ordinary order.
		boolean isCancel = BbgJSONUtil.getInt(jo, "type", 0) < 0;
		BeanOrder order = new BeanOrder(jo);

		int sn = order.getSn();
		if (order.getId() > _idMsgMax) {
			_idMsgMax = order.getId();
		}
		// Before a view is bound, orders only advance the id maximum and are not listed.
		if (_lvNew != null) {
			if (isCancel) {
				removeCancelOrder(order. getId(),list);
			}
			// Inserts before the first entry with a smaller sn, keeping descending sn order with
			// ties after existing entries. For sns 9, 5, 2, a new 5 goes in at index 2, giving 9,
			// 5, 5, 2; an sn smaller than all is appended.
			int j = 0;
			for (BeanOrder od : list) {
				if (od.getSn() < sn) {
					list.add(j, order);
					return;
				}
				j++;
			}
			list.add(order);
		}
	}

	/**
	 * Removes only the first entry with that id, through the iterator, because removing through
	 * the list inside the loop would throw ConcurrentModificationException.
	 */
	private void removeCancelOrder(long orderId, List<BeanOrder> list) {
		Iterator<BeanOrder> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getId() == orderId) {
				iterator.remove();
				break;
			}
		}
	}


	private void toast(int resId) {
		Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
	}
}
