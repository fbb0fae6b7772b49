/*
 * Listens to the system notification stream and only logs each posted or removed notification; it
 * keeps no state and does nothing with the notification itself.
 */
package com.vellerix.mer.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ServiceLive extends NotificationListenerService {
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.i("ServiceLive", "onNotificationPosted");
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.i("ServiceLive", "onNotificationRemoved");
	}
}
