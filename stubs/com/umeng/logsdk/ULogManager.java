/*
 * Stand-in for Umeng's log retrieval SDK (no served artifact holds it): lines go to logcat as the
 * service would receive them.
 */
package com.umeng.logsdk;

import android.util.Log;

public final class ULogManager {
    private ULogManager() {
    }

    public static void i(String tag, String text) {
        Log.i(tag, text);
    }
}
