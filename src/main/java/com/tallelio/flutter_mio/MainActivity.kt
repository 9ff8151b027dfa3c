/*
 * Registers the keyboard and agreement plugins on the app's Flutter engine and routes the
 * crash-monitor channel to the application's monitor, answering not-implemented when there is no
 * monitor.
 */
package com.tallelio.flutter_mio

import app.keyboard.KeyboardPlugin
import cn.peldevo.verify.flutter.AgreementNotifyPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The superclass's engine setup runs before these plugins are added.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(KeyboardPlugin())
        flutterEngine.plugins.add(AgreementNotifyPlugin())
        // Each call reads the monitor from the application when the call arrives, so the handler
        // never holds a monitor of its own.
        MethodChannel(flutterEngine.dartExecutor, CRASH_MONITOR_CHANNEL).setMethodCallHandler { call, result ->
            // The monitor is null outside the main process or when its startup failed.
            (application as MioApplication).monitor?.handle(call, result) ?: result.notImplemented()
        }
    }

    companion object {
        const val CRASH_MONITOR_CHANNEL = "com.tallelio.flutter_mio/crash_monitor"
    }
}
