/*
 * Stand-in for the JPush SDK's notification message (the push SDK is not served here).
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public int notificationId;
    /** The notification's extras as JSON text. */
    public String notificationExtras;
    public int notificationType;
}
