package com.vellerix.mer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push messages of the push service: a new-order message (its extras JSON holds orderId, type
 * and courId) is handed to the one handler that is set, the running order service, which then
 * fetches the new orders at once.
 */
public final class PushMessageReceiver extends BroadcastReceiver {

	public interface HandlerNewOrder {
		void handlerNewOrder(Long orderId, int orderType, Long orderCourId);
	}

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static HandlerNewOrder _handlerNewOrder;

	public static void setHandlerNewOrder(HandlerNewOrder handler) {
		_handlerNewOrder = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!ACTION_MESSAGE_RECEIVED.equals(action) && !ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			return;
		}
		String extras = intent.getStringExtra(EXTRA_EXTRA);
		Log.d("PushMessageReceiver", action + " " + extras);
		HandlerNewOrder handler = _handlerNewOrder;
		if (handler == null || extras == null) {
			return;
		}
		try {
			JSONObject jo = new JSONObject(extras);
			handler.handlerNewOrder(jo.has("orderId") ? jo.getLong("orderId") : null, jo.optInt("type", 0),
					jo.has("courId") ? jo.getLong("courId") : null);
		} catch (JSONException e) {
			Log.e("PushMessageReceiver", "bad extras: " + extras);
		}
	}
}
