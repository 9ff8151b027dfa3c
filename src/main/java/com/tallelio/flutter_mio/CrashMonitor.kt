/*
 * Tracks each app run in a small JSON marker file and connects crash reporting to a Flutter method
 * channel. start() moves the last run's marker to previous-run.json, counts consecutive early
 * failures of the same build and boot, opens the current marker, registers for activity callbacks
 * and tags the process state summary with runId. Activity callbacks and channel calls then change
 * the shared marker through state() and writeMarker(). handle() checks every crash, log and
 * identity call against consent, the flags, the manifest disable list and the early-failure count.
 * On the first frame, the previous marker is matched against the system's historical exit records
 * to report how the last run ended.
 */
package com.tallelio.flutter_mio

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import com.umeng.commonsdk.UMConfigure
import com.umeng.logsdk.ULogManager
import com.umeng.umcrash.UMCrash

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal class CrashMonitor(private val app: Application): Application.ActivityLifecycleCallbacks {
    /**
     * A random id for this process, stored in the marker, in the crash SDK's custom info and in
     * the process state summary, so the next run can find this run's exit record.
     */
    val runId = UUID.randomUUID().toString()
    private val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * If the stored flags cannot be parsed, this is an empty object, so every flag lookup in
     * enabled() falls back to true.
     */
    private val flags = runCatching { JSONObject(prefs.getString("flutter.crash_flags", "{}")!!) }.getOrNull() ?: JSONObject()
    private val info = app.packageManager.getPackageInfo(app.packageName, 0)
    private val metadata = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
    /**
     * A comma-separated manifest list of feature names that enabled() treats as off, whatever the
     * flags say.
     */
    private val disabled = metadata.getString("MIO_APM_DISABLE").orEmpty().split(',')
    private val channel = metadata.getString("MIO_CHANNEL") ?: "OFFICIAL"
    /**
     * The build label as versionName+versionCode, for example "1.4.0+27"; it is compared with
     * stored markers to tell runs of this build from runs of other builds.
     */
    private val version = "${info.versionName}+${info.versionCode}"
    private val previous = File(app.noBackupFilesDir, "previous-run.json")
    /**
     * The run marker persisted to current-run.json; the boot count lets the next start tell a
     * relaunch in the same boot from one after a reboot, and it is -1 when the setting is
     * unavailable.
     */
    private val marker = JSONObject().apply {
        put("runId", runId)
        put("build", version)
        put("start", System.currentTimeMillis())
        put("boot", Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1).toString())
        put("install", info.lastUpdateTime)
        put("frame", false)
        // loggedIn comes from the last stored sessionState value; failing that, it is false only
        // when neither auth preference exists, and it is left absent when one of them does.
        if (prefs.contains("mio.run.authenticated")) {
            put("loggedIn", prefs.getBoolean("mio.run.authenticated", false))
        } else if (!prefs.contains("flutter.auth_installation_marker_v1") && !prefs.contains("flutter.access_token")) {
            put("loggedIn", false)
        }
    }
    /**
     * The handle to current-run.json; it stays null when detection is off or opening failed, and
     * then writeMarker() writes nothing.
     */
    private var file: RandomAccessFile? = null
    private var retrievalId = ""
    private var configured = false
    private var initialized = false
    /**
     * Consecutive earlier runs of this build and boot that died before the first frame, capped at
     * 10; at 3 or more most reporting turns off, and at 4 or more early initialization is skipped.
     */
    private var earlyFailures = 0
    /**
     * Dart exceptions persisted for later upload in this process; handle() stops at 3.
     */
    private var pendingCount = 0
    /**
     * visible counts started activities that have not stopped, and active counts resumed ones that
     * have not paused; together they decide the marker state.
     */
    private var visible = 0
    private var active = 0

    /**
     * A missing flag means on, so only the manifest list or an explicit false can turn a feature
     * off.
     */
    private fun enabled(name: String) =
        name !in disabled && flags.optBoolean(name, true)

    private fun consent() =
        prefs.getBoolean("flutter.has_agreed_privacy_policy", false)

    private fun key() =
        metadata.getString("UMENG_APPKEY").orEmpty()

    /**
     * Being initialized alone is not enough; the crash reporter must also exist.
     */
    private fun ready() =
        initialized && UMCrash.getReporter() != null

    /**
     * Returns "" if getprop cannot start or, on API 26+, does not finish within 300 ms; otherwise
     * it returns the first output line, trimmed and cut to 96 characters, and the process is
     * destroyed in every case.
     */
    private fun productProperty(name: String): String {
        val process = try {
            ProcessBuilder("/system/bin/getprop", name).start()
        } catch (_: IOException) {
            return ""
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !process.waitFor(300, TimeUnit.MILLISECONDS)) return ""
            return process.inputStream.bufferedReader().use {
                it.readLine().orEmpty().trim().take(96)
            }
        } finally {
            process.destroy()
        }
    }

    /**
     * On API 31+ the SoC model is used unless it is blank or "unknown"; otherwise the board
     * platform property is used. Some manufacturers get extra system fields from vendor
     * properties, and return@buildMap leaves only the chipset fields when none are found.
     */
    private fun deviceHardware() = buildMap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            Build.SOC_MODEL.isNotBlank() && !Build.SOC_MODEL.equals("unknown", true)) {
            put("chipset", Build.SOC_MODEL)
            put("chipsetSource", "Build.SOC_MODEL")
            put("chipManufacturer", Build.SOC_MANUFACTURER)
        } else {
            productProperty("ro.board.platform").takeIf { it.isNotBlank() }?.let {
                put("chipset", it)
                put("chipsetSource", "ro.board.platform")
            }
        }

        // Locale.ROOT keeps the match independent of the device language.
        when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
            "xiaomi", "poco", "redmi" -> {
                val os = productProperty("ro.mi.os.version.name")
                // The older UI property is read only when the newer OS property is blank. For
                // example, os "1.0" gives the first system name with version "1.0", while os ""
                // and ui "V14" give the second name with "V14".
                val ui = if (os.isBlank()) productProperty("ro.miui.ui.version.name") else ""
                if (os.isBlank() && ui.isBlank()) return@buildMap
                put("systemName", if (os.isNotBlank()) "HyperOS" else "MIUI")
                put("systemVersion", os.ifBlank { ui })
            }
            "huawei", "honor" -> {
                put("marketingModel", productProperty("ro.config.marketing_name"))
                val harmony = productProperty("hw_sc.build.platform.version")
                // The value must be 2 to 4 dot-separated numbers: "4.0.0" matches, but "4" or ""
                // fall through to the older property, which counts only with its required prefix,
                // and that prefix is stripped.
                if (Regex("[0-9]+(?:\\.[0-9]+){1,3}").matches(harmony)) {
                    put("systemName", "HarmonyOS")
                    put("systemVersion", harmony)
                } else {
                    val emui = productProperty("ro.build.version.emui")
                    if (emui.startsWith("EmotionUI_")) {
                        put("systemName", "EMUI")
                        put("systemVersion", emui.removePrefix("EmotionUI_"))
                    }
                }
            }
        }
    }

    /**
     * Needs consent and a non-blank app key. The SDK is set up once, but runId is re-attached on
     * every call that finds the reporter ready, and the result is whether the reporter exists.
     */
    private fun initialize(): Boolean {
        if (!consent() || key().isBlank()) return false
        if (!initialized) {
            configureApm()
            UMConfigure.init(app, key(), channel, UMConfigure.DEVICE_TYPE_PHONE, null)
            initialized = true
        }
        if (ready()) {
            UMCrash.addCustomInfo("runId", runId)
        }
        return ready()
    }

    private fun configureApm() {
        // Guarded because start() may already have configured the SDK before initialize() calls
        // this again.
        if (configured) return
        // Only ASCII letters and digits of the device id are kept for the log user id
        val deviceId = (prefs.getString("flutter.device_id", "") ?: "")
            .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
            .take(128)
        // Kept so the identity call can return the same filtered id as logRetrievalId.
        retrievalId = deviceId
        UMCrash.initConfig(Bundle().apply {
            putBoolean("enableJavaLog", true)
            putBoolean("enableNativeLog", true)
            putBoolean("enableANRLog", true)
            // Code logging stays off after 3 early failures, even when retrieval is enabled.
            putBoolean("enableCodeLog", enabled("retrieval") && earlyFailures < 3)
            putBoolean("enableMemLog", enabled("memory"))
            if (deviceId.isNotEmpty()) {
                putString("log_user_id", deviceId)
            }
        })
        UMCrash.setAppVersion(version, info.versionCode.toString(), null)
        configured = true
    }

    /**
     * A context is offered only when native reporting cannot take the event yet: with consent,
     * before the reporter is ready, with pending enabled and fewer than 3 early failures. start()
     * also hands this to CrashLogHandler, and handle() overwrites the default eventId.
     */
    private fun pendingContext() =
        if (!consent() || ready() || !enabled("pending") || earlyFailures >= 3) null
        else JSONObject()
            .put("runId", runId)
            .put("eventId", "$runId-native")
            .put("build", version)
            .put("channel", channel)
            .put("start", marker.getLong("start"))

    /**
     * Writes the whole marker from offset 0 and then truncates to the new length, so a shorter
     * JSON leaves no stale tail; an IOException is only logged.
     */
    private fun writeMarker() = try {
        val value = marker.toString().toByteArray(StandardCharsets.UTF_8)
        file?.run {
            seek(0)
            write(value)
            setLength(value.size.toLong())
        }
        Unit
    } catch (_: IOException) {
        Log.w(TAG, "Run marker unavailable")
    }

    private fun state(next: String) {
        // "normal" is final: after normalExit, lifecycle changes are ignored, and repeating the
        // current state writes nothing.
        if (marker.optString("state") == "normal" || marker.optString("state") == next) return
        marker.put("state", next).put("changed", System.currentTimeMillis())
        writeMarker()
    }

    /**
     * Each branch answers result exactly once; deviceHardware and firstFrame answer from a
     * background thread.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) = when (call.method) {
        "initialize" -> result.success(initialize())
        "consent" -> result.success(consent())
        "runId" -> result.success(runId)
        "pendingAllowed" -> result.success(consent() && enabled("pending") && earlyFailures < 3)
        "exception" -> {
            // true only when the reporter can take the report right now.
            val native = consent() && ready() && earlyFailures < 3 && enabled("dartReport")
            val kind = call.argument<String>("kind").orEmpty()
            // Otherwise Dart-kind exceptions are saved to disk, at most 3 per process, so a fourth
            // one is dropped.
            if (!native && kind.startsWith("dart_") && enabled("dartReport") && pendingCount < 3) {
                pendingContext()?.also {
                    pendingCount++
                    val timestamp = System.currentTimeMillis()
                    // substringAfter returns the whole summary when it has no "eventId=" text.
                    it.put("eventId", call.argument<String>("summary")?.substringAfter("eventId="))
                        .put("name", kind)
                        .put("summary", call.argument<Any>("summary"))
                        .put("stack", call.argument<Any>("stack"))
                        .put("ts", timestamp)
                    CrashLogHandler.persistPending(
                        CrashLogHandler.defaultLogsDir(app),
                        it,
                        "$timestamp-$pendingCount",
                    )
                }
            }
            if (native) {
                UMCrash.generateCustomLog(
                    "${call.argument<Any>("summary")}\n${call.argument<Any>("stack")}",
                    call.argument("kind"),
                )
            }
            result.success(native)
        }
        "retrievalConfig" -> {
            val detail = flags.optJSONObject("detail")
            val until = detail?.optLong("until") ?: 0L
            // The detail window is live only for the same build and model, and only when until
            // lies from 1 to 604,800,000 ms (seven days) ahead; otherwise until is reported as 0.
            val live = detail?.optString("build") == version &&
                detail.optString("model") == Build.MODEL &&
                until - System.currentTimeMillis() in 1..604_800_000 &&
                enabled("detail")
            result.success(mapOf(
                "enabled" to (enabled("retrieval") && earlyFailures < 3 && consent()),
                "until" to if (live) until else 0L,
            ))
        }
        "logBatch" -> {
            // Takes at most 20 entries, skips non-strings and cuts each entry to 1,024 characters.
            if (enabled("retrieval") && earlyFailures < 3 && consent() && ready()) {
                (call.arguments as? List<*>)
                    ?.take(20)?.forEach {
                        (it as? String)?.let { text ->
                            ULogManager.i("mio", text.take(1_024))
                        }
                    }
            }
            result.success(null)
        }
        "identity" -> {
            // The key includes the app key, so an id cached under another app key is not reused.
            val cacheKey = "mio.umid.${key()}"
            val live = if (consent() && ready()) UMConfigure.getUMIDString(app).orEmpty() else ""
            if (live.isNotEmpty()) {
                prefs.edit().putString(cacheKey, live).apply()
            }
            // Without consent nothing is returned, even if a value is cached; the status is chosen
            // in order live, cached, uninitialized, unassigned.
            val cached = if (consent()) live.ifEmpty { prefs.getString(cacheKey, "").orEmpty() } else ""
            result.success(mapOf(
                "umid" to cached,
                "umidStatus" to when {
                    !consent() -> "unauthorized"
                    live.isNotEmpty() -> "live"
                    cached.isNotEmpty() -> "cached"
                    !ready() -> "uninitialized"
                    else -> "unassigned"
                },
                "logRetrievalId" to if (consent()) retrievalId else "",
            ))
        }
        "deviceHardware" -> Thread {
            try {
                val value = deviceHardware()
                result.success(value)
            } catch (e: Exception) {
                result.error("device_info", e.javaClass.simpleName, null)
            }
        }.start()
        "sessionState" -> {
            (call.arguments as? Boolean)?.let { loggedIn ->
                if (!prefs.contains("mio.run.authenticated") ||
                    prefs.getBoolean("mio.run.authenticated", false) != loggedIn
                ) {
                    // Written only when the value changes, and the marker is updated too, so an
                    // unfinished run still records its session state.
                    prefs.edit().putBoolean("mio.run.authenticated", loggedIn).apply()
                }
                if (marker.opt("loggedIn") != loggedIn) {
                    marker.put("loggedIn", loggedIn)
                    writeMarker()
                }
            }
            result.success(null)
        }
        "prompt" -> result.success(enabled("prompt") && enabled("detection"))
        "firstFrame" -> {
            // With frame set, the next start() will not count this run as an early failure.
            marker.put("frame", true)
            writeMarker()
            // A snapshot taken on the calling thread before the background work starts.
            val current = marker.toString()
            Thread {
                result.success(runCatching {
                    val lastRun = if (enabled("detection") &&
                        previous.length() in 1..1_024
                    ) {
                        JSONObject(previous.readText())
                    } else {
                        null
                    }
                    // The previous run's id was stored as its process state summary
                    val exit = if (lastRun != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Searches up to 16 recent exit records for the one whose state summary
                        // equals the previous runId, which start() stored through
                        // setProcessStateSummary.
                        manager.getHistoricalProcessExitReasons(app.packageName, 0, 16)
                            .firstOrNull {
                                it.processName == app.packageName &&
                                    it.processStateSummary?.let(::String) == lastRun.optString("runId")
                            }
                    } else {
                        null
                    }
                    mapOf(
                        "previous" to lastRun?.toString(),
                        "current" to current,
                        "evidence" to if (
                            earlyFailures < 3 &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            exit != null &&
                            lastRun?.optString("state") in listOf("active", "starting", "inactive")
                        ) {
                            ExitEvidence.read(
                                exit,
                                enabled("anrTrace"),
                                enabled("tombstone"),
                            )
                        } else {
                            null
                        },
                        "status" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) exit?.status else null,
                        "exitTime" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) exit?.timestamp else null,
                        "reason" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) exit?.reason else null,
                        "debug" to (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
                    )
                }.getOrElse {
                    Log.w(TAG, "Exit facts unavailable")
                    emptyMap()
                })
            }.start()
        }
        "normalExit" -> {
            state("normal")
            result.success(null)
        }
        else -> result.notImplemented()
    }

    /**
     * With one activity, the states go starting, active, inactive, background across created,
     * resumed, paused and stopped.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (visible == 0) state("starting")
    }

    override fun onActivityStarted(activity: Activity) {
        visible++
        if (active == 0) state("starting")
    }

    override fun onActivityResumed(activity: Activity) {
        active++
        state("active")
    }

    override fun onActivityPaused(activity: Activity) {
        active--
        if (active == 0) state("inactive")
    }

    override fun onActivityStopped(activity: Activity) {
        visible--
        if (visible == 0) state("background")
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    /**
     * The order matters: the old marker is moved before it is read, and the file is opened before
     * the first state() call, so "unshown" reaches disk.
     */
    fun start() {
        val current = File(app.noBackupFilesDir, "current-run.json")
        // If the rename fails, the old previous file is deleted, so an older run is not mistaken
        // for the last one.
        if (current.exists() && !current.renameTo(previous)) previous.delete()
        // A previous run of the same build and boot that never drew a frame counts as an early failure
        runCatching {
            val last = if (previous.length() in 1..1_024) JSONObject(previous.readText()) else null
            // For example, a previous marker with failures 2, the same build and boot, state
            // "starting" and frame false gives 3. A missing frame key counts as drawn.
            if (
                last?.optString("build") == version &&
                last.optString("boot") == marker.optString("boot") &&
                last.optString("state") in listOf("active", "starting") &&
                !last.optBoolean("frame", true)
            ) earlyFailures = (last.optInt("failures") + 1).coerceAtMost(10)
        }
        marker.put("failures", earlyFailures)
        if (enabled("detection")) {
            try {
                file = RandomAccessFile(current, "rw")
            } catch (_: IOException) {
                Log.w(TAG, "Run marker unavailable")
            }
        }
        // Written before the callbacks are registered, so the first activity changes it to
        // starting.
        state("unshown")
        app.registerActivityLifecycleCallbacks(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                manager.setProcessStateSummary(runId.toByteArray(StandardCharsets.UTF_8))
            }.onFailure {
                Log.w(TAG, "Process state summary unavailable")
            }
        }
        // preInit runs whenever a key exists, but the APM is configured only with consent.
        if (key().isNotBlank()) {
            if (consent()) configureApm()
            UMConfigure.preInit(app, key(), channel)
        }
        CrashLogHandler.pendingContext = ::pendingContext
        // Early initialization is skipped once 4 or more early failures are counted.
        if (enabled("earlyInit") && earlyFailures < 4) initialize()
    }

    private companion object { const val TAG = "CrashMonitor" }
}
