/*
 * Feeds the order list screen for either in-shop or online orders; the constructor picks the kind
 * once. queryLoc reads the local store. queryAll first uploads pending local orders when the store
 * says a sync is needed, then fetches the same time range from the server, shows it and writes it
 * back to the local store. Both paths end in updateOrderList, which refreshes the adapter and
 * totals the valid and cancelled orders. initAdapterOrder must run before any query, because
 * updateOrderList uses the adapter it creates.
 */
package com.seldevan.mer.buy.goods;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.mer.buy.BeanOrderBase;
import com.seldevan.mer.buy.OnQueryListenerBase;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBTimeUploadOrder;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnQueryListenerInshop extends OnQueryListenerBase {
	
	private Activity _context;
	private List<BeanOrderBaseWithGoods> _listOrder = new ArrayList<BeanOrderBaseWithGoods>();
	private AdapterOrder _adapter;
	private ShopBean _shop = ShopBean.getIns();
	private DBOrder _dbOrder;
	private boolean _isInshop;

	public OnQueryListenerInshop(Activity mContext, boolean isInshop) {
		_context = mContext;
		_isInshop = isInshop;
		_dbOrder = isInshop ? DBOrderShop.getInstance(mContext)
				: DBOrderOnline.getInstance(mContext);
	}
	
	@Override
	protected BaseAdapter initAdapterOrder() {
		_adapter = new AdapterOrder(_context, _listOrder, _isInshop);
		return _adapter;
	}
	
	@Override
	public void queryLoc(long timeBegin, long timeEnd) {
		updateOrderList(_dbOrder.getOrderList(_shop.getIdloc(), timeBegin, timeEnd));
	}
	
	private void updateOrderList(List<BeanOrderBaseWithGoods> listOrder) {
		_listOrder.clear();
		_listOrder.addAll(listOrder);
		_adapter.notifyDataSetChanged();
		
		// Every status other than cancelled counts as valid. For example, totals 300 and 500 with
		// the second one cancelled give one valid order summing 300 and one cancelled order
		// summing 500.
		int countValid = 0, sumValid = 0, countCancel = 0, sumCancel = 0;
		int len = listOrder.size();
		for (int i = 0; i < len; i++) {
			BeanOrderBase order = listOrder.get(i);
			if (order.getStatus() != OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
				countValid++;// 非作废状态的
				sumValid += order.getTotal();
			} else {
				countCancel++;
				sumCancel += order.getTotal();
			}
		}
		showTotal(countValid, sumValid, countCancel, sumCancel);
	}
	
	@Override
	public void queryAll(final long timeBegin, final long timeEnd) {
		// The handler runs only after a successful upload. If the device is offline, an upload of
		// this kind is already running, there is nothing to send, or the post fails, this path
		// never queries the server.
		if (_dbOrder.neddSync(Long.toString(_shop.getIdloc()))) {
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					queryServer(timeBegin, timeEnd);
				}
			};
			NetUtilBuy.getInstance(_context).uploadOrder(_context, _isInshop, mHandler);
		} else {
			queryServer(timeBegin, timeEnd);
		}
	}
	
	private void queryServer(final long timeBegin, final long timeEnd) {
		// The progress dialog is dismissed whatever the result, but only once a reply arrives.
		final DialogProgressBbg dg = new DialogProgressBbg(_context, R.string.loading);
		NetBbg.getBbgUi(new StringBuilder("loc/getOrdesShop")
				.append("?sid=").append(_shop.getId())
				.append("&isInshop=").append(_isInshop)
				.append("&timeBegin=").append(timeBegin)
				.append("&timeEnd=").append(timeEnd), false, new Handler() {
			
					@Override
					public void handleMessage(Message msg) {
						if (NetBbg.isSuc(msg)) {
							// On success the upload time for this order type is marked finished.
							// The list is then rebuilt from the data array, shown, and stored
							// locally in that order.
							DBTimeUploadOrder.getIns(_context).setTimeFinish(_dbOrder.getOrderType());
							List<BeanOrderBaseWithGoods> listOrder = getOrderList(BbgJSONUtil.getJSONArray((JSONObject)msg.obj, "data"));
							 
							updateOrderList(listOrder);
							
							_dbOrder.batchInsertOrUpdateFromServer(_shop.getIdloc(), listOrder);
						}
						dg.dismiss();
					};
					
					private List<BeanOrderBaseWithGoods> getOrderList(JSONArray array) {
						int length = array.length();
						List<BeanOrderBaseWithGoods> orderList = new ArrayList<BeanOrderBaseWithGoods>(length);
						// Each JSON element becomes a BeanOrderShop or a BeanOrderOnline, to match
						// the kind fixed in the constructor.
						if (_isInshop) {
							for (int i = 0; i < length; i++) {
								orderList.add(new BeanOrderShop(BbgJSONUtil.getJSONObjectAt(array, i)));
							}
						} else {
							for (int i = 0; i < length; i++) {
								orderList.add(new BeanOrderOnline(BbgJSONUtil.getJSONObjectAt(array, i)));
							}
						}
						return orderList;
					}
		});
	}
}
