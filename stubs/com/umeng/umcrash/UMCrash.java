/*
 * Stand-in for Umeng's crash reporter (APM): the reporting service's server can't be had here.
 * The reporter exists once UMConfigure.init started it with a key; configuration, version and
 * custom info are kept, and custom logs go to logcat as the service would receive them.
 */
package com.umeng.umcrash;

import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UMCrash {
    private static final String TAG = "UMCrash";
    private static final Map<String, String> customInfo = new ConcurrentHashMap<>();
    private static volatile Object reporter;
    private static volatile Bundle config = new Bundle();
    private static volatile String appVersion;

    private UMCrash() {
    }

    /** Called by UMConfigure.init with a non-blank key. */
    public static void startReporter(String key, String channel) {
        if (reporter == null) {
            reporter = key + "/" + channel;
        }
    }

    public static Object getReporter() {
        return reporter;
    }

    public static void initConfig(Bundle bundle) {
        config = new Bundle(bundle);
    }

    public static void setAppVersion(String version, String subVersion, String buildId) {
        appVersion = version + "/" + subVersion;
    }

    public static void addCustomInfo(String key, String value) {
        customInfo.put(key, value);
    }

    public static void generateCustomLog(String log, String type) {
        Log.e(TAG, type + " " + appVersion + " " + customInfo + "\n" + log);
    }
}
