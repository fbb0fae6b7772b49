/*
 * Sends an order's status change to the server and, on success, moves the order between the
 * in-memory tab lists. A change to the handed-out status first checks the order's goods: a good
 * with a high tag opens a production-day dialog that reruns the whole check on success. Goods
 * flagged with tag bit 2 are gathered into a confirmation dialog before sending. One request map
 * is reused for every call, with its editor key kept current across logins. init must run first;
 * it creates the shared instance and stores the context used for failure toasts.
 */
package com.seldevan.ws.basic.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NetUtil implements OrderStatusNew {
	private Context _context;
	/**
	 * Shared by every request: "editor" is set at construction and on login, and the other keys
	 * are overwritten per call; the same map object goes to onNoNet.
	 */
	private Map<String, Object> _mapSetStatus = new HashMap<String, Object>();
	private List<Map<String, Object>> _listNoNet = new ArrayList<Map<String, Object>>();
	
	private ShopBean _shop = ShopBean.getIns();
	private NetUtil() {
		_mapSetStatus.put("editor", _shop.getUid());
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_mapSetStatus.put("editor", _shop.getUid());
			}
		});
	}
	

	void rqSetStatus(final Context mContext, final ISupplier supplier, final WsBasicOrderDO order,
			final int statusEnd, boolean showDialog, boolean notifyOrderList, OnSetStatusCallback callback) {
		if (statusEnd == ORDER_STATUS_SHOP_HAND_OUT) {
			WsBasicOgDO[] ogs = order.getOgs();
			StringBuilder sb = new StringBuilder();
			final String comma = mContext.getString(R.string.comma); 
			for (int i = 0, len = ogs.length; i < len; ++i) {
				final byte tag = ogs[i].getTag();
				// tag is a signed byte, so only 0x40 to 0x7F pass; only the first such good opens
				// the dialog, and the check then starts again from the first good.
				if (tag >= (byte)0x40) {
					showDialogSetProdDay(mContext, supplier, order, statusEnd, ogs[i], showDialog, notifyOrderList, callback);
					return;
				}
				// Names of goods with bit 2 are joined with a trailing comma before the dialog
				// appends its message; goods A (tag 2) and B (tag 0) give "A," plus the message.
				if (MyUtils.and(tag, (byte) 2)) {
					sb.append(ogs[i].getName()).append(comma);
				}
			}
			if (sb.length() > 0) {
				showDialogImmMake(mContext, supplier, order, statusEnd, sb, showDialog, notifyOrderList, callback);
				return;
			}
		}
		exeSetStatus(mContext, supplier, order, statusEnd, showDialog, notifyOrderList, callback);
	}

	private void showDialogSetProdDay(final Context mContext, final ISupplier supplier, final WsBasicOrderDO order,
			final int statusEnd, final WsBasicOgDO og, final boolean showDialog, final boolean notifyOrderList, final OnSetStatusCallback callback) {
		// Without a supplier, the shop itself supplies the dialog's data.
		new DialogSetProdDay(mContext, og, supplier == null ? ShopBean.getIns() : supplier, new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				rqSetStatus(mContext, supplier, order, statusEnd, showDialog, notifyOrderList, callback);
			}
		});
	}

	private void showDialogImmMake(final Context mContext, final ISupplier supplier, final WsBasicOrderDO order,
			final int statusEnd, StringBuilder goodsNames, final boolean showDialog, final boolean notifyOrderList, final OnSetStatusCallback callback) {
		new AlertDialog.Builder(mContext).setTitle(com.vellerix.mer.R.string.dialog_alert)
		.setMessage(goodsNames.append(mContext.getString(com.vellerix.mer.R.string.order_dm_make_imm)))
		.setNegativeButton(com.vellerix.mer.R.string.cancel, null).setPositiveButton(com.vellerix.mer.R.string.order_dbt_make_imm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exeSetStatus(mContext, supplier, order, statusEnd, showDialog, notifyOrderList, callback);
			}
		}).create().show();
	}

	private void exeSetStatus(final Context mContext, final ISupplier supplier, final WsBasicOrderDO order, 
			final int statusEnd, boolean showDialog, final boolean notifyOrderList, final OnSetStatusCallback callback) {
		// The progress dialog exists only when showDialog is set and is dismissed on any response.
		final DialogProgressBbg dialogSetStatus = showDialog ?
				new DialogProgressBbg(mContext, com.vellerix.mer.R.string.requesting) : null;
		NetBbg.postBbgUi(new NetBbg.PostBbg(){
          @Override
          public String urlPath() {
              return "supply/setOrderStatus";
          }
          @Override
          public Map<String, Object> request() {
        	  // statusPre is the order's status before this change; rqT comes from the supplier if
        	  // one is given, otherwise from the shop.
        	  final Map<String, Object> map = _mapSetStatus;
       	   map.put("rqT", (supplier != null ? supplier : _shop).getType());
       	   map.put("id", order.getId());
       	   map.put("statusPre", order.getStatus());
       	   map.put("status", statusEnd);
       	   return map;
          }
          @Override
          public void response(JSONObject jo) {
        	  if (dialogSetStatus != null) dialogSetStatus.dismiss();
              if(NetBbg.isSuc(jo)){
	           // The source list is picked by the previous status; only the forward step (saw to
	           // accepted, accepted to handed out, handed out to arrived) adds the order to the
	           // next tab, and any other target just removes it.
	           if(notifyOrderList){
					switch(order.getStatus()){
					case ORDER_STATUS_SAW:
					LogicOrderNew.getIns(mContext).delOrder(order.getId());
					if(statusEnd == ORDER_STATUS_SHOP_ACCEPT){
						LogicWsOrder.getInsAccept().addOrder(order);
					}
					break;
					case ORDER_STATUS_SHOP_ACCEPT:
						LogicWsOrder.getInsAccept().delOrder(order.getId());
						if(statusEnd == ORDER_STATUS_SHOP_HAND_OUT){
							LogicWsOrder.getInsHandout().addOrder(order);
						}
						break;
					case ORDER_STATUS_SHOP_HAND_OUT:
						LogicWsOrder.getInsHandout().delOrder(order.getId());
						if(statusEnd == ORDER_STATUS_COUR_ARRIVE){
							LogicWsOrder.getInsArrive().addOrder(order);
						}
						break;
					default:
						handleStatOrder();
					}
	               }
	               // The order's new status comes from the response data, defaulting to 0 when
	               // absent.
	               order.setStatus(BbgJSONUtil.getByte(BbgJSONUtil.getJSONObject(jo, "data"), "status", (byte)0));
	               callback.onSuc();
	           }else{
	        	   // A response with a code is a server rejection; code 911 carries the order's
	        	   // current status in data, which is stored before onFail. A response without a
	        	   // code goes to onNoNet.
	        	   if (jo.has("code")) {
	        		   int code = BbgJSONUtil.getInt(jo, "code", 0);
	        		   switch (code){
						case 911:
							order.setStatus((byte) BbgJSONUtil.getInt(jo, "data", 0));
							break;
						default:
							break;
					}
	        		   Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
	        		   callback.onFail(order, BbgJSONUtil.getInt(jo, "code", 0), BbgJSONUtil.getString(jo, "msg"));
	        	   } else {
	        		   callback.onNoNet("supply/setOrderStatus", _mapSetStatus);
	        	   }
	           }
          }
		});
	}
	private void handleStatOrder(){

	}
	 /**
	  * onSuc runs after the lists are updated and the order's status is set; onFail gets the
	  * server code and message.
	  */
	 interface OnSetStatusCallback {
		void onSuc();
		void onFail(WsBasicOrderDO order, int code, CharSequence msg);
		void onNoNet(String url, Map<String, Object> map);
	}
	private static NetUtil ins;
	/**
	 * Creates the instance once, but replaces the stored context on every call.
	 */
	static NetUtil init(Context context) {
		if (ins == null) {
			ins = new NetUtil();
		}
		ins._context = context;
		return ins;
	}
	/**
	 * Returns null until init has run.
	 */
	static NetUtil getIns() {
		return ins;
	}
}
