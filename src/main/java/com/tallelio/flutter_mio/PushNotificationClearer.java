/*
 * Cancels active status-bar notifications that belong to a chat session or to a given system
 * notification id, by turning each notification's extras into a map and testing it with a
 * predicate. Ids and types are found by trying several key spellings at the top level and then
 * inside nested extension containers, which may be maps, bundles, JSON objects or JSON text. A
 * small index in shared preferences maps native notification ids to system notification ids.
 * rememberSystemNotification fills it, and clearSystemNotification reads and prunes it, so
 * notifications whose extras lack the id can still be matched. Both index methods are synchronized
 * on the singleton, so their read-modify-write cycles do not interleave.
 */
package com.tallelio.flutter_mio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushNotificationClearer {
    @NotNull
    private static final String TAG = "PushNotificationClearer";
    @NotNull
    private static final String INDEX_PREFS = "system_notification_index";
    @NotNull
    private static final String INDEX_KEY = "native_to_business_id";
    /**
     * Upper bound on index entries; above it, rememberSystemNotification removes whatever key the
     * index iterator yields first until the size fits.
     */
    private static final int MAX_INDEX_SIZE = 256;
    @NotNull
    public static final PushNotificationClearer INSTANCE = new PushNotificationClearer();

    private PushNotificationClearer() {
    }

    /**
     * Returns 0 for a blank session id without touching the notification manager. Otherwise it
     * cancels each active notification classed as chat whose extracted, trimmed session id equals
     * the trimmed argument, and returns how many were cancelled. For example, " s1 " clears a
     * notification whose extras hold sessionId "s1" and type "CHAT".
     */
    public final int clearChatNotifications(@NotNull Context context, @NotNull String sessionId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        final String target = StringsKt.trim(sessionId).toString();
        if (target.length() == 0) {
            return 0;
        }
        return clearMatchingNotifications(
                context,
                (id, userInfo) -> INSTANCE.isChatNotification(userInfo)
                        && Intrinsics.areEqual(INSTANCE.extractSessionId(userInfo), target)
        );
    }

    /**
     * Returns how many notifications were cancelled for the trimmed id, or 0 for blank input. A
     * notification matches only when it is not classed as chat and either carries the target id in
     * its extras, or carries no id while the index maps its native id to the target. A
     * notification carrying a different id is never matched through the index.
     */
    public final synchronized int clearSystemNotification(
            @NotNull Context context,
            @NotNull String notificationId
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(notificationId, "notificationId");
        final String target = StringsKt.trim(notificationId).toString();
        if (target.length() == 0) {
            return 0;
        }
        // The index is read once and captured by the predicate, so lookups during matching see the
        // entries as they were before pruning.
        JSONObject index = readIndex(context);
        // Match by the id carried in the extras, or fall back to the remembered native-id mapping.
        int cleared = clearMatchingNotifications(context, (id, userInfo) -> {
            final String attachedId = INSTANCE.extractSystemNotificationId(userInfo);
            return !INSTANCE.isChatNotification(userInfo) && (
                    Intrinsics.areEqual(attachedId, target) ||
                            attachedId == null && Intrinsics.areEqual(index.optString(String.valueOf(id)), target)
            );
        });
        // After cancelling, every index entry pointing at the target is dropped whether or not its
        // notification was still active, and the index is then written back.
        Iterator<String> keys = index.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
        // Keys are copied into a list first, so entries can be removed inside the loop without
        // iterating the object's live key set.
        for (String key : SequencesKt.toList(SequencesKt.asSequence(keys))) {
            if (Intrinsics.areEqual(index.optString(key), target)) {
                index.remove(key);
            }
        }
        writeIndex(context, index);
        return cleared;
    }

    /**
     * Stores the system notification id found in the raw extras text under the native id,
     * replacing any earlier entry for that native id. Non-positive native ids are ignored
     * entirely. Extras that do not parse to a map, are classed as chat, or carry no id leave the
     * native id unmapped, which also clears a stale mapping. The index is written back even when
     * nothing was added.
     */
    public final synchronized void rememberSystemNotification(
            @NotNull Context context,
            int nativeId,
            @Nullable String extras
    ) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        if (nativeId <= 0) {
            return;
        }
        JSONObject index = readIndex(context);
        index.remove(String.valueOf(nativeId));
        Map<String, Object> userInfo = dictionary(extras);
        String attachedId = userInfo == null ? null : INSTANCE.extractSystemNotificationId(userInfo);
        if (userInfo != null && !isChatNotification(userInfo) && attachedId != null) {
            index.put(String.valueOf(nativeId), attachedId);
        }
        // Drop the oldest entries once the index grows too large.
        while (index.length() > MAX_INDEX_SIZE) {
            index.remove(index.keys().next());
        }
        writeIndex(context, index);
    }

    /**
     * Returns 0 when the notification service is missing, or when listing active notifications
     * throws or yields null. Each notification's extras, or an empty map when it has none, are
     * passed to the predicate with its native id, and matches are cancelled by tag and id. A
     * failing cancel is logged and not counted, and the loop goes on.
     */
    private final int clearMatchingNotifications(
            Context context,
            Function2<? super Integer, ? super Map<String, ? extends Object>, Boolean> matches
    ) {
        Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager manager = systemService instanceof NotificationManager
                ? (NotificationManager) systemService
                : null;
        if (manager == null) {
            return 0;
        }
        StatusBarNotification[] active;
        try {
            active = manager.getActiveNotifications();
        } catch (Throwable throwable) {
            Log.w(TAG, "activeNotifications failed", throwable);
            return 0;
        }
        if (active == null) {
            return 0;
        }
        int cleared = 0;
        for (StatusBarNotification notification : active) {
            Bundle extras = notification.getNotification() == null
                    ? null
                    : notification.getNotification().extras;
            Map<String, Object> userInfo = extras == null
                    ? MapsKt.emptyMap()
                    : INSTANCE.bundleToUserInfo(extras);
            if (!matches.invoke(notification.getId(), userInfo)) {
                continue;
            }
            try {
                manager.cancel(notification.getTag(), notification.getId());
                cleared++;
                Log.i(TAG, "cancelled notification id=" + notification.getId());
            } catch (Throwable throwable) {
                Log.w(TAG, "cancel failed id=" + notification.getId(), throwable);
            }
        }
        return cleared;
    }

    /**
     * Copies only the bundle's top-level entries; nested bundles stay as values and are expanded
     * later through dictionary.
     */
    private final Map<String, Object> bundleToUserInfo(Bundle extras) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : extras.keySet()) {
            result.put(key, extras.get(key));
        }
        return result;
    }

    /**
     * Takes the first non-blank of type, eventType or action, upper-cased with the root locale,
     * and checks it against the three chat types, first at the top level and then in the merged
     * extension map.
     */
    private final boolean isChatNotification(Map<String, ? extends Object> userInfo) {
        String direct = firstText(userInfo, "type", "eventType", "action");
        String directType = direct == null ? null : direct.toUpperCase(Locale.ROOT);
        if (directType != null) {
            switch (directType) {
                case "CHAT":
                case "OPEN_CHAT":
                case "CHAT_MESSAGE":
                    return true;
            }
        }
        // A non-chat top-level type such as "SYSTEM" does not stop this second check, so a chat
        // type nested in an extension still counts.
        String ext = firstText(collectExt(userInfo), "type", "eventType", "action");
        String extType = ext == null ? null : ext.toUpperCase(Locale.ROOT);
        if (extType != null) {
            switch (extType) {
                case "CHAT":
                case "OPEN_CHAT":
                case "CHAT_MESSAGE":
                    return true;
            }
        }
        // Untyped payloads count as chat when they carry a session id but no system notification id.
        return (directType == null || directType.length() == 0)
                && (extType == null || extType.length() == 0)
                && extractSessionId(userInfo) != null
                && extractSystemNotificationId(userInfo) == null;
    }

    /**
     * Tries the four id spellings in order at the top level, then in the merged extension map, so
     * a top-level notificationId wins over a nested one.
     */
    private final String extractSystemNotificationId(Map<String, ? extends Object> userInfo) {
        String direct = firstText(
                userInfo,
                "notificationId",
                "notification_id",
                "notifyId",
                "noticeId"
        );
        if (direct != null) {
            return direct;
        }
        return firstText(
                collectExt(userInfo),
                "notificationId",
                "notification_id",
                "notifyId",
                "noticeId"
        );
    }

    /**
     * Searches three places in turn with the same six key spellings: top-level keys, the merged
     * extension map, and the map made from that merged map's own ext value.
     */
    private final String extractSessionId(Map<String, ? extends Object> userInfo) {
        String direct = firstText(
                userInfo,
                "sessionId",
                "session_id",
                "chatSessionId",
                "conversationId",
                "conversation_id",
                "targetSessionId"
        );
        if (direct != null) {
            return direct;
        }
        Map<String, Object> ext = collectExt(userInfo);
        String nested = firstText(
                ext,
                "sessionId",
                "session_id",
                "chatSessionId",
                "conversationId",
                "conversation_id",
                "targetSessionId"
        );
        if (nested != null) {
            return nested;
        }
        Map<String, Object> extValue = dictionary(ext.get("ext"));
        return extValue == null ? null : INSTANCE.firstText(
                extValue,
                "sessionId",
                "session_id",
                "chatSessionId",
                "conversationId",
                "conversation_id",
                "targetSessionId"
        );
    }

    /**
     * Returns the first value, in key order, whose toString is non-blank after trimming, or null
     * if none. Non-text values count, so an Integer 42 gives "42".
     */
    private final String firstText(Map<String, ? extends Object> userInfo, String... keys) {
        for (String key : keys) {
            Object value = userInfo.get(key);
            String text = value == null ? null : StringsKt.trim(value.toString()).toString();
            if (text != null && text.length() != 0) {
                return text;
            }
        }
        return null;
    }

    /**
     * Merges the containers under the six extension keys into one flat map in list order. Later
     * puts overwrite earlier ones, so a key present in both ext and data ends up with the value
     * from data.
     */
    private final Map<String, Object> collectExt(Map<String, ? extends Object> userInfo) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : CollectionsKt.listOf("ext", "extra", "extras", "data", "payload", "cn.jpush.android.EXTRA")) {
            mergeExt(userInfo.get(key), result);
        }
        return result;
    }

    // Flattens the value and any nested extension containers into the destination map.
    private final void mergeExt(Object value, Map<String, Object> destination) {
        // A value that is not a container returns at once, which ends the recursion. A nested
        // container's entries are merged after its parent's, so they overwrite same-named parent
        // entries.
        Map<String, Object> dictionary = dictionary(value);
        if (dictionary == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
            destination.put(entry.getKey(), entry.getValue());
        }
        for (String key : CollectionsKt.listOf("ext", "extra", "extras", "data", "payload", "cn.jpush.android.EXTRA")) {
            mergeExt(dictionary.get(key), destination);
        }
    }

    /**
     * Accepts a Map, keeping only String keys, a Bundle, a JSON object such as one nested in
     * parsed JSON text, or text that starts with "{" and ends with "}". Anything else, blank text
     * or unparsable JSON yields null.
     */
    private final Map<String, Object> dictionary(Object value) {
        if (value instanceof Map<?, ?>) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                Object item = entry.getValue();
                if (key instanceof String) {
                    result.put((String) key, item);
                }
            }
            return result;
        }
        if (value instanceof Bundle) {
            return bundleToUserInfo((Bundle) value);
        }
        if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) value);
        }
        if (value instanceof String) {
            String text = StringsKt.trim((String) value).toString();
            if (text.length() == 0) {
                return null;
            }
            // Only text wrapped in braces is parsed. The parsed map goes back through dictionary,
            // so the result is built by the Map branch.
            if (StringsKt.startsWith(text, "{", false) && StringsKt.endsWith(text, "}", false)) {
                try {
                    return dictionary(jsonObjectToMap(new JSONObject(text)));
                } catch (Exception ignore) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Converts only the top level; nested JSON objects and arrays stay as org.json values, which
     * dictionary accepts when they are reached as extension containers.
     */
    private final Map<String, Object> jsonObjectToMap(JSONObject json) {
        Map<String, Object> result = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A JSON null reads as absent, not as the text "null".
            result.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return result;
    }

    /**
     * A missing value defaults to an empty object. Text that fails to parse also yields an empty
     * index, so the next write replaces the damaged value.
     */
    private final JSONObject readIndex(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE);
        String text = preferences.getString(INDEX_KEY, "{}");
        if (text == null) {
            text = "{}";
        }
        try {
            return new JSONObject(text);
        } catch (Exception throwable) {
            Log.w(TAG, "invalid notification index", throwable);
            return new JSONObject();
        }
    }

    /**
     * The whole index is stored as one string with apply, which updates the in-memory preferences
     * at once and saves to disk in the background.
     */
    private final void writeIndex(Context context, JSONObject index) {
        context.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(INDEX_KEY, index.toString())
                .apply();
    }
}
