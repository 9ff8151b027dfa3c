/*
 * Push-SDK event receiver that records each notification's id and extras through
 * PushNotificationClearer when it arrives or is opened, then defers to the base class. When a
 * notification is opened and its type is anything other than 1, it also starts the app's launcher
 * activity. Failures at each step are logged and swallowed so one step cannot stop the next.
 */
package com.tallelio.flutter_mio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.NotificationMessage;

import com.jiguang.jpush.JPushEventReceiver;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PushClickReceiver extends JPushEventReceiver {
    @NotNull
    private static final String TAG = "PushClickReceiver";
    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Any exception is logged by class name only, so the super calls that follow still run.
     */
    private final void rememberSystemNotification(Context context, NotificationMessage msg) {
        try {
            PushNotificationClearer.INSTANCE.rememberSystemNotification(
                context,
                msg.notificationId,
                msg.notificationExtras
            );
        } catch (Exception e) {
            Log.w(TAG, "notification index failed: " + e.getClass().getSimpleName());
        }
    }

    @Override
    public void onNotifyMessageArrived(@NotNull Context context, @NotNull NotificationMessage message) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        rememberSystemNotification(context, message);
        super.onNotifyMessageArrived(context, message);
    }

    @Override
    public void onNotifyMessageOpened(@NotNull Context context, @NotNull NotificationMessage message) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        rememberSystemNotification(context, message);
        // A failure in the base handler is logged rather than thrown, so the launch below still
        // happens.
        try {
            super.onNotifyMessageOpened(context, message);
        } catch (Throwable e) {
            Log.e(TAG, "super.onNotifyMessageOpened failed", e);
        }
        int type = message.notificationType;
        if (type != 1) {
            try {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; then nothing is started.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is required to start an activity from a receiver context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    Log.i(TAG, "launch app on notification open, type=" + type);
                }
            } catch (Throwable e2) {
                Log.e(TAG, "launch app on notification open failed", e2);
            }
        }
    }

    /**
     * Empty holder with a private constructor, so the static Companion field is its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
