/*
 * Runs under Robolectric. push broadcasts to the app's own package and idles the main looper so
 * the receiver has run before any check. index reads the remembered map from native notification
 * id to business id, and post puts a tagged notification with extras into NotificationManager. The
 * tests check that map, the activity start, and what the PushNotificationClearer calls cancel and
 * count.
 */
package com.tallelio.flutter_mio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /** The push service's broadcast, as the JPush stand-in reads it. */
    private fun push(action: String, id: Int, extras: String, type: Int = 0) {
        app.sendBroadcast(Intent("cn.jpush.android.intent.NOTIFICATION_$action").setPackage(app.packageName)
            .putExtra("notificationId", id).putExtra("notificationExtras", extras).putExtra("notificationType", type))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun index() = JSONObject(app.getSharedPreferences("system_notification_index", 0)
        .getString("native_to_business_id", "{}")!!)

    private fun bundle(vararg extras: Pair<String, Any>) = Bundle().apply {
        // Nested Bundles stay Bundles so lookups can descend into them; every other value is
        // stored as its string form.
        extras.forEach { (key, value) -> if (value is Bundle) putBundle(key, value) else putString(key, "$value") }
    }

    private fun post(id: Int, tag: String? = null, vararg extras: Pair<String, Any>) =
        notifications.notify(tag, id, Notification.Builder(app, "push")
            .setSmallIcon(android.R.drawable.stat_notify_chat).setExtras(bundle(*extras)).build())

    private fun active() = notifications.activeNotifications.map { it.id }.sorted()

    @Test
    fun receiverRemembersIdsAndOpensTheAppUnlessTypeOne() {
        // The business id is found under notificationId, as noticeId inside data given as JSON
        // text, or as noticeId inside data given as an object.
        push("RECEIVED", 7, """{"notificationId":"n-7"}""")
        assertEquals("n-7", index().getString("7"))
        push("OPENED", 8, """{"data":"{\"noticeId\":\"n-8\"}"}""")
        assertEquals("n-8", index().getString("8"))
        push("RECEIVED", 10, """{"data":{"noticeId":"n-10"}}""")
        assertEquals("n-10", index().getString("10"))
        // The four broadcasts queue one activity start, for MainActivity, and the type 1 open adds
        // none.
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
        push("OPENED", 9, "{}", type = 1)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun clearChatNotificationsCancelsTheSessionsChats() {
        post(1, "chat", "type" to "chat_message", "sessionId" to "s-1")
        post(2, null, "data" to bundle("payload" to bundle("conversationId" to "s-1")))
        post(3, null, "type" to "CHAT", "sessionId" to "s-2")
        post(4, null, "type" to "SYSTEM", "sessionId" to "s-1")
        // The padded id still matches s-1, so 1 (chat type) and 2 (nested conversationId) are
        // cancelled. 3 is another session and 4 is a SYSTEM notice.
        assertEquals(2, PushNotificationClearer.INSTANCE.clearChatNotifications(app, " s-1 "))
        assertEquals(listOf(3, 4), active())
        // A blank session id cancels nothing.
        assertEquals(0, PushNotificationClearer.INSTANCE.clearChatNotifications(app, "  "))
    }

    @Test
    fun clearSystemNotificationFallsBackToRememberedIdsOnlyWithoutAnAttachedId() {
        push("RECEIVED", 11, """{"notificationId":"n-1"}""")
        push("RECEIVED", 12, """{"notificationId":"n-1"}""")
        push("RECEIVED", 13, """{"notificationId":"n-3"}""")
        post(10, "system", "notificationId" to "n-1")
        post(11)
        post(12, null, "notificationId" to "n-2")
        post(14, null, "type" to "CHAT", "notificationId" to "n-1")
        // 10 goes by its attached n-1, and 11, with nothing attached, goes by its remembered n-1.
        // 12 carries n-2 and stays even though the map says n-1, and 14 is a chat.
        assertEquals(2, PushNotificationClearer.INSTANCE.clearSystemNotification(app, "n-1"))
        assertEquals(listOf(12, 14), active())
        // Both n-1 entries leave the map, 12's included, while 13's n-3 is kept.
        assertFalse(index().has("11") || index().has("12"))
        assertEquals("n-3", index().getString("13"))
    }
}
