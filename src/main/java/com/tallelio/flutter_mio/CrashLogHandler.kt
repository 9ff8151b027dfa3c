package com.tallelio.flutter_mio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.system.exitProcess

// Captures uncaught Android crashes into crash-pending-<id>.json files in the
// Flutter logs directory, so a native crash is drained by the same machinery
// that drains Dart-side crashes.
object CrashLogHandler {

    // Hard cap on the Throwable cause chain we walk — defends against a
    // pathological/cyclic cause chain spending forever on the crashing thread.
    private const val MAX_CAUSE_DEPTH = 8
    /**
     * Shared budget for the whole cause chain, counting both "at" lines and "Caused by"
     * separators.
     */
    private const val MAX_FRAMES = 60

    @Volatile private var logsDirectory: String = ""
    @Volatile private var installed = false
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    // Supplies the captured context object written with each crash. It runs
    // on the crashing thread, so it has to stay minimal and synchronous.
    @Volatile
    internal var pendingContext: (() -> JSONObject?)? = null

    fun defaultLogsDir(context: Context): File =
        File(context.filesDir.parentFile ?: context.filesDir, "app_flutter/logs")

    @Synchronized
    fun install(context: Context, logsDirectory: String? = null) {
        val dir = logsDirectory?.takeIf { it.isNotEmpty() }
            ?: defaultLogsDir(context).absolutePath
        // The directory is refreshed and created on every call, but the handler below is chained
        // only once.
        this.logsDirectory = dir
        File(dir).mkdirs()
        if (installed) return
        installed = true

        // Captured before replacing it so the earlier handler still runs after the crash file is
        // written.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            writeCrash(e)
            val previous = previousHandler
            if (previous != null) {
                previous.uncaughtException(thread, e)
            } else {
                exitProcess(1)
            }
        }
    }

    private fun writeCrash(e: Throwable) {
        val dir = logsDirectory
        if (dir.isEmpty()) return
        val nowMillis = System.currentTimeMillis()
        try {
            // With no supplier, or a supplier returning null, no crash file is written.
            val context = pendingContext?.invoke() ?: return
            val frames = mutableListOf<String>()
            var throwable: Throwable? = e
            var depth = 0
            while (throwable != null && depth < MAX_CAUSE_DEPTH && frames.size < MAX_FRAMES) {
                if (frames.isNotEmpty()) frames.add("Caused by: ${throwable.javaClass.name}")
                // Example: 50 top frames plus one separator leave 9 slots for the next cause.
                val remaining = MAX_FRAMES - frames.size
                throwable.stackTrace.take(remaining).forEach { frames.add("at $it") }
                throwable = throwable.cause
                depth += 1
            }
            context.put("platform", "android")
            context.put("kind", "exception")
            context.put("name", e.javaClass.name)
            context.put("stack", JSONArray(frames))
            context.put("ts", nowMillis)
            persistPending(File(dir), context, nowMillis.toString())
        } catch (_: Exception) {
            // never let capturing throw from inside a crash handler — the
            // process is already dying, re-throwing here would only mask the
            // original `e` from reaching `previousHandler`'s own handling
        }
    }

    // Temp write + rename; the temp file is removed if the rename fails.
    @Throws(IOException::class)
    internal fun persistPending(dir: File, payload: JSONObject, suffix: String) {
        val temp = File(dir, ".pending-$suffix.tmp")
        FileOutputStream(temp).use { it.write(payload.toString().toByteArray(StandardCharsets.UTF_8)) }
        // The final name appears only after the full payload is on disk, so readers never see a
        // partial file.
        if (!temp.renameTo(File(dir, "crash-pending-$suffix.json"))) temp.delete()
    }
}
