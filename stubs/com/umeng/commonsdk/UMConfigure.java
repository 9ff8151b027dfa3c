/*
 * Stand-in for Umeng's common SDK: the reporting service and its server can't be had here.
 * preInit and init record the key and channel; init with a non-blank key starts the crash
 * reporter and makes the device's id (UMID) once, kept in the app's preferences.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.umcrash.UMCrash;

import java.util.UUID;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static final String PREFS = "umeng_stand_in";
    private static final String UMID = "umid";
    private static volatile String appKey;
    private static volatile String channel;
    private static volatile boolean initialized;

    private UMConfigure() {
    }

    public static void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
    }

    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        preInit(context, key, channelName);
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(UMID)) {
            prefs.edit().putString(UMID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        initialized = true;
        UMCrash.startReporter(key, channelName);
    }

    public static String getUMIDString(Context context) {
        if (!initialized) {
            return "";
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(UMID, "");
    }
}
