/*
 * Stand-in for the JPush Flutter plugin's event receiver (the push SDK and its plugin are not
 * served here). The push service's broadcasts carry the notification in the extras
 * "notificationId" (int), "notificationExtras" (JSON text) and "notificationType" (int), names of
 * this stand-in's own.
 */
package com.jiguang.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.NotificationMessage;

public class JPushEventReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    private static final String TAG = "JPushEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationId = intent.getIntExtra("notificationId", 0);
        message.notificationExtras = intent.getStringExtra("notificationExtras");
        message.notificationType = intent.getIntExtra("notificationType", 0);
        if (ACTION_RECEIVED.equals(intent.getAction())) {
            onNotifyMessageArrived(context, message);
        } else if (ACTION_OPENED.equals(intent.getAction())) {
            onNotifyMessageOpened(context, message);
        }
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.d(TAG, "notification arrived: " + message.notificationId);
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.d(TAG, "notification opened: " + message.notificationId);
    }
}
