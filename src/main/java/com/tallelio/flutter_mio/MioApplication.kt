package com.tallelio.flutter_mio

import android.app.Application
import android.os.Build
import android.util.Log
import io.flutter.app.FlutterApplication
import java.io.File

// Installs the native uncaught-exception capture handler as early as possible
// in the host process, before any activity is created.
class MioApplication : FlutterApplication() {
    internal var monitor: CrashMonitor? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Only the main app process installs the handler and the monitor.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Before API 28 the name is the first NUL-terminated entry of the process command
            // line.
            File("/proc/self/cmdline").useLines { it.firstOrNull()?.substringBefore('\u0000') }
        }
        // Secondary processes share this Application class but get neither the handler nor the
        // monitor.
        if (processName != packageName) return
        CrashLogHandler.install(this)
        // A monitor startup failure is logged, not rethrown, and leaves monitor null.
        runCatching { CrashMonitor(this).also { it.start(); monitor = it } }
            .onFailure { Log.w("CrashMonitor", "Startup diagnostics unavailable") }
    }
}
