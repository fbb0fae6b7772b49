/*
 * Uploads locally stored orders to the server in batches. A singleton, created on first use, holds
 * the in-shop and online order stores plus the upload-time store, and it adds an in-shop upload to
 * the upload queue when it is built. uploadOrder picks a store, guards it with a busy flag for
 * that kind of order, collects three JSON lists for the time window, and posts them. Every branch
 * that sets the flag clears it again, either in the response handler or at once when there is
 * nothing to send.
 */
package com.seldevan.mer.buy.goods;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.BugCode;
import com.seldevan.mer.buy.UtilUploadLocData;
import com.vellerix.mer.app.DBTimeUploadOrder;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetUtilBuy {
	
	private ShopBean mShop = ShopBean.getIns();
	private DBOrderShop _dbOrderShop;
	private DBOrderOnline _dbOrderShopOnline;
	private DBTimeUploadOrder _dbTimeUploadOrder;
	private static NetUtilBuy _netUtil;
	
	/**
	 * Builds the instance on the first call only. Later calls return that instance and ignore the
	 * context they pass, so the stores and the queued upload keep the first context.
	 */
	public static NetUtilBuy getInstance(Context mContext) {
		if (_netUtil == null) {
			_netUtil = new NetUtilBuy(mContext);
		}
		return _netUtil;
	}
	
	private NetUtilBuy(final Context mContext) {
		_dbOrderShop = DBOrderShop.getInstance(mContext);
		_dbOrderShopOnline = DBOrderOnline.getInstance(mContext);
		_dbTimeUploadOrder = DBTimeUploadOrder.getIns(mContext);
		
		// The queued request always reports that it needs an upload. When run, it uploads in-shop
		// orders and passes no callback handler.
		UtilUploadLocData.addToUploadQueue(new UtilUploadLocData.UploadRequest() {
			
			@Override
			public void upload() {
				uploadOrder(mContext, true, null);
			}
			
			@Override
			public boolean needUpload() {
				return true;
			}
		});
	}
	
	/**
	 * One busy flag per order kind. A second call for the same kind returns at once while its post
	 * is pending, but in-shop and online uploads can run at the same time.
	 */
	private boolean _isUploadingShop;
	private boolean _isUploadingOnline;

	void uploadOrder(final Context mContext, final boolean isShop, final Handler mHandler) {
		if (NetBbg.isConnected(mContext)) {
			final DBOrder dbOrder;
			if (isShop) {
				if (_isUploadingShop) {
					return;
				} else {
					_isUploadingShop = true;
				}
				dbOrder = _dbOrderShop;
			} else {
				if (_isUploadingOnline) {
					return;
				} else {
					_isUploadingOnline = true;
				}
				dbOrder = _dbOrderShopOnline;
			}
			String sid = Long.toString(mShop.getIdloc());
			final byte ot = dbOrder.getOrderType();
			// times[0] and times[1] bound the rows that the three queries below collect for this
			// order type. The same pair decides the uncheck flag and the bug log further down.
			final long[] times = _dbTimeUploadOrder.getTimesAndSetTimeStart(ot);
			final JSONArray listOrder = dbOrder.getUploadData(sid, times);
			final JSONArray listOrderSet = dbOrder.getUploadDataSet(sid, times);
			final JSONArray listOrderSetOgs = dbOrder.getUploadSetOgs(sid, times);
			// A post is made when at least one of the three lists is non-null. A null list is left
			// out of the map rather than sent empty.
			if (listOrder != null || listOrderSet != null || listOrderSetOgs != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("worker", mShop.getUid());
				map.put("wuid", mShop.getUid());
				map.put("udid", mShop.getUdid());
				map.put("sid", mShop.getId());
				if (listOrder != null) {
					map.put("list", listOrder);
				}
				if (listOrderSet != null) {
					map.put("listSet", listOrderSet);
				}
				if (listOrderSetOgs != null) {
					map.put("listSetOgs", listOrderSetOgs);
				}
				map.put("isShop", isShop);
				// uncheck is true only when both bounds are equal. Unequal bounds also log a bug
				// record with both values and the shop id; for example, begin=100 and end=250 send
				// uncheck=false and add a log entry.
				map.put("uncheck", times[0] == times[1]);
				if (times[0] != times[1]) {
					MyUtils.addBugInfo(getClass(), BugCode.UPLOAD_DATA_ERROR_TIME, new StringBuilder()
							.append("begin=").append(times[0])
							.append("-end=").append(times[1])
							.append("-fk=").append(mShop.getId()));
				}
				final DBOrder order = dbOrder;
				NetBbg.postBbgUi("loc/batchAddOs", map, true, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// On a 200 reply with a success flag, the upload time is marked finished
						// and the server's data array is passed to setOids with the sent order
						// list. The caller's handler, if there is one, gets message 0 only on this
						// path.
						if (NetBbg.isCode200(msg)) {
							JSONObject jo = (JSONObject) msg.obj;
							if (NetBbg.isSuc(jo)) {
								_dbTimeUploadOrder.setTimeFinish(ot);
								
								order.setOids(listOrder, BbgJSONUtil.getJSONArray(jo, "data"));
								
								if (mHandler != null) {
									mHandler.sendEmptyMessage(0);
								}
							} else {
								Toast.makeText(mContext, "上传订单数据失败，请联系示例商城处理", Toast.LENGTH_SHORT).show();
							}
						} else {
							// On the non-200 path, msg.obj is read as the HTTP response, and its
							// code, message and body text are gathered into a bug record.
							Toast.makeText(mContext, R.string.t_no_net, Toast.LENGTH_SHORT).show();
							Response response = (Response) msg.obj;
							StringBuilder sbCont = new StringBuilder();
							sbCont.append("response=").append(response);
							if (response != null) {
								sbCont.append(";code=").append(response.code()).append(";message=").append(response.message());
								ResponseBody body = response.body();
								if (body != null) {
									try {
										sbCont.append(";body=").append(body.string());
									} catch (IOException e1) {
										e1.printStackTrace();
										sbCont.append("-139-").append(e1.getMessage());
									} catch (Exception e2) {
										e2.printStackTrace();
										sbCont.append("-142-").append(e2.getMessage());
									}
								}
							}
							MyUtils.addBugInfo(getClass(), BugCode.UPLOAD_DATA_ERROR_RESULT, sbCont);
						}
						// Runs after every reply, success or failure, so that the next upload of
						// this kind can start.
						resetUploading(isShop);
					};
				});
			} else {
				// With nothing to send, the flag is cleared and the time window is closed without
				// a request. The caller's handler is not notified.
				resetUploading(isShop);
				_dbTimeUploadOrder.setTimeFinish(ot);
			}
		}
	}

	private void resetUploading(boolean isShop) {
		if (isShop) {
			_isUploadingShop = false;
		} else {
			_isUploadingOnline = false;
		}
	}
	
}
