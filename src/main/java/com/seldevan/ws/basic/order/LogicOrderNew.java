/*
 * Keeps one shared instance that polls the server every 6 seconds for new incoming orders and
 * merges them into the shared order list. Each request sends the highest serial seen so far
 * (_snMax), and the first element of each non-empty batch becomes the next cursor. Each new order
 * gets the saw status, may be sent to the printer, and is placed at the head of the list with a
 * notification sound. In stat mode the orders also go into the line summary, and that adapter is
 * refreshed instead of the list adapter. Login rebuilds the URL and clears the list and cursor.
 * Shops in meat or vegetable categories also get a footer button for uploading inspection
 * certificates.
 */
package com.seldevan.ws.basic.order;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.certificate.DialogNotice;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.GoodsCata;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.basic.CustomerDO;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.db.DBNetRequest;
import com.vellerix.mer.device.printer.ActPrinter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogicOrderNew extends LogicOrderBase {
	/**
	 * Replaced by getIns only when an ActMain is passed, and by pull-to-refresh responses; used
	 * for printing and toasts.
	 */
	private Context _context;
	private ShopBean _shop = ShopBean.getIns();
	private DBNetRequest _dbNetRequest;
	private boolean _needPrint;
	private DialogProgressBbg _dPrinting;
	private String _url;
	/**
	 * Serial cursor appended to the request URL; it is 0 until the first non-empty batch and is
	 * reset to 0 on login.
	 */
	private int _snMax;
	private MediaPlayer mp;
	/**
	 * False while in stat mode, where a poll refreshes the summary adapter and returns before
	 * touching the list adapter.
	 */
	private boolean _isListMode = true;

	private static LogicOrderNew ins;
	private LogicOrderNew(final Context mContext) {
		_context = mContext;
		mp = MediaPlayer.create(mContext, R.raw.notification_ring);
		_dbNetRequest = DBFactory.getDBNetRequest(mContext);
		initPrinter(mContext);
		_url = getUrl();
		// After a login the URL must carry the new shop and user ids, and the cursor goes back to
		// 0 so the next poll starts over.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher(){
			@Override
			public void login() {
				_url = getUrl();
				reset();
				_snMax = 0;
			}
		});
		// When printer settings change, the print flag is re-read; if printing is on, the whole
		// current _orders list is printed.
		ActPrinter.registeEvent(new ActPrinter.EventPrinter(){
			@Override
			public void updatePrinter() {
				initPrinter(mContext);
				if (_needPrint) {
					printOrderList(_context, _dPrinting, _orders);
				}
			}
			@Override
			public boolean unregisteAfterUpdate() {
				return true;
			}
		});
	}
	@Override
	void switchToStatMode(LineDO line,
			ArrayList<CustomerDO> customersNoOrder, LogicWsOrder logicAccept) {
		super.switchToStatMode(line, customersNoOrder, logicAccept);
		_isListMode = false;
	}
	@Override
	void switchToListMode() {
		super.switchToListMode();
		_isListMode = true;
	}
	private void initPrinter(Context mContext) {
		// Printing needs both the app-wide switch and a MyUtils.and test of tag2 against 8; the
		// progress dialog is only built for an ActMain context.
		_needPrint = AppContext.needPrint() && MyUtils.and(_shop.getTag2(), 8);
		if (_needPrint) {
			if (mContext instanceof ActMain) {
				_dPrinting = new DialogProgressBbg(mContext, R.string.d_printer_processing, false);
			}
		}
	}
	/**
	 * Ends with "&sn=" so rqGetOrders can append _snMax directly.
	 */
	private String getUrl() {
		return "supply/getOrdersNew?sid=" + _shop.getId() + "&st=" +
				_shop.getType() + "&uid=" + _shop.getUid() + "&sn=";
	}
	@Override
	byte getTabStatus() {
		return 6;
	}
	/**
	 * The instance is created on first call; later calls swap the context only for a different
	 * ActMain, so other contexts never replace it.
	 */
	static LogicOrderNew getIns(final Context mContext) {
		if (ins == null) {
			ins = new LogicOrderNew(mContext);
		} else {
			if (ins._context != mContext && mContext instanceof ActMain) {
				ins._context = mContext;
			}
		}
		return ins;
	}
	private void initViewOrderCheck(final FgOrderWsBasic fg) {
		// only shops of these categories get the certificate upload footer
		if (MyUtils.and(_shop.getCata(), GoodsCata.FRESH_MEAT) || MyUtils.and(_shop.getCata(), GoodsCata.FRESH_BEEF_MUTTON)
				|| MyUtils.and(_shop.getCata(), GoodsCata.FRESH_MEAT_OTHER) || MyUtils.and(_shop.getCata(), GoodsCata.VEGETABLE)) {
			// today and dayCer are compared as day values from the same source. A dayCer before
			// today shows the last upload day, any later or equal value shows "uploaded today",
			// and 0 or less shows just the prompt.
			today = MyUtils.getDay(Calendar.getInstance());
			vCer = LayoutInflater.from(fg.getContext()).inflate(R.layout.item_footer_bt, null);
			tvBtCerDay = (TextView) vCer.findViewById(R.id.ifb);
			final int dayCer = DBAccount.getIns().getDayCerMeat();
			StringBuilder sb = new StringBuilder("点此上传肉品检疫检验证明/农残检测报告");
			if (dayCer > 0) {
				if (dayCer < today) sb.append("，上次上传：").append(MyUtils.getDay(dayCer));
				else sb.append("，今天已上传");
			}
			tvBtCerDay.setText(sb);
			tvBtCerDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the day values as they were when the footer was built, not when it is
					// clicked.
					_fg.clickAddMeatCer(today, dayCer);
				}
			});
		}
	}
	/**
	 * Only has an effect once initViewOrderCheck has built the footer text view.
	 */
	void setCerUploadSuc() {
		tvBtCerDay.setText(new StringBuilder("点此上传肉品检疫证明/农残检测报告")
				.append("，今天已上传"));
	}
	private int today;
	private View vCer;
	private TextView tvBtCerDay;
	@Override
	void bindView(FgOrderWsBasic fg, ViewOrderList v, LogicWsOrder logicNext) {
		// The footer is built before the base binding; DialogNotice.check only runs while the
		// fragment is attached to an activity.
		initViewOrderCheck(fg);
		super.bindView(fg, v, logicNext);
		if(fg.getActivity()!=null){
			DialogNotice.check(fg.getActivity());
		}
	}
	@Override
	void showOrders(PullToRefreshListView prlv) {
		super.showOrders(prlv);
		// vCer exists only for the shop categories tested in initViewOrderCheck.
		if (vCer != null) {
			_lv.addFooterView(vCer);
		}
	}
	final long getTimeResume() {
		return _timeResume;
	}
	final void setTimeResume(long now) {
		_timeResume = now;
	}
	private long _timeResume = System.currentTimeMillis();
	@Override
	void rqGetOrders(final PullToRefreshListView prlv) {
		NetBbg.getBbgUi(new NetBbg.GetBbg(){
          @Override
          public StringBuilder urlPathAndData() {
              return new StringBuilder(_url).append(_snMax);
          }
          @Override
          public void response(JSONObject jo) {
                  if(NetBbg.isSuc(jo)){
				// With no list yet and no view to show one, the response is dropped without
				// scheduling another poll, so polling stops here.
				if (_orders == null && prlv == null) {
					return;
				}
				JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
				int len = ja.length();
				final List<WsBasicOrderDO> orders = new ArrayList<WsBasicOrderDO>(len);
				if (len > 0) {
					for (int i = 0; i < len; ++i) {
						MyUtils.addToListSnDesc(orders, new WsBasicOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), OrderStatusNew.ORDER_STATUS_SAW));
					}
					if (_needPrint) {
						printOrderList(_context, _dPrinting, orders);
					}
					// Example: a batch with serials 105, 103, 101 added through addToListSnDesc
					// gives _snMax = 105, so the next URL ends in sn=105.
					_snMax = orders.get(0).getSn();
				}
				// First load adopts the batch as the list; the rice shop then switches the
				// fragment's mode.
				if (_orders == null) {
					_orders = orders;
					showOrders(prlv);
					if (_shop.getId() == ConstRice.SID_RICE) {
						_fg.switchMode();
					}
				} else {
					// For a manual refresh, pending timer messages are removed so only the poll
					// queued below remains, and the refreshing view's context is adopted.
					if (prlv != null) {
						prlv.onRefreshComplete();
						mHandler.removeMessages(0);
						_context = prlv.getContext();
					}
					if(len>0){
						removeCustomersNoOrder(orders);
						_orders.addAll(0, orders);
						mp.start();
						// When a summary adapter exists, each order is added to the line under tab
						// status 6; in stat mode the next poll is queued here because of the early
						// return.
						if (_adapterOrderSum != null) {
							byte tabStatus = getTabStatus();
							for (int i = 0; i < len; ++i) {
								_line.addOrder(tabStatus, orders.get(i));
							}
							if (!_isListMode) {
								_adapterOrderSum.notifyDataSetChanged();
								mHandler.sendEmptyMessageDelayed(0, 6000);
								return;
							}
						}
						_adaOrder.notifyDataSetChanged();
					}else{
						if (prlv != null) {
							// An empty batch only gives feedback on a manual refresh.
							Toast.makeText(_context, R.string.mb01_t_refresh, Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Next poll in 6 seconds.
				mHandler.sendEmptyMessageDelayed(0, 6000);
                  } else {
				// A failed request still queues the next poll after 6 seconds.
				if (prlv != null) {
					prlv.onRefreshComplete();
					mHandler.removeMessages(0);
				}
				mHandler.sendEmptyMessageDelayed(0, 6000);
                  }
          }
          
		});
	}
	/**
	 * Any message starts a timer poll with no list view, which queues the next one, keeping a
	 * 6-second loop.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			rqGetOrders(null);
		}
	};
	/**
	 * A non-zero what prints a cancellation slip for the order in obj; what 0 is ignored.
	 */
	private Handler _handlerSetStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what!=0) {
				OrderPrintUtil.getIns(_context).printCancel(_context, (WsBasicOrderDO)msg.obj);
			}
		}
	};
	/**
	 * Removes the first order with the given id and refreshes the list; does nothing before the
	 * first load.
	 */
	void delOrder(long id) {
		if(_orders!=null){
		List<WsBasicOrderDO> orders = _orders;
		int len = orders.size();
		for (int i = 0; i < len; ++i) {
			if (orders.get(i).getId() == id) {
				orders.remove(i);
				break;
			}
		}
		_adaOrder.notifyDataSetChanged();
		}
	}
	@Override
	int getResidOpt() {
		return R.string.order_opt_accept;
	}
	@Override
	protected DBNetRequest getDbNetRequest() {
		return _dbNetRequest;
	}
}
