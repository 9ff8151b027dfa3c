/*
 * Checks the application's start-up work under Robolectric. This covers the run marker
 * current-run.json in the no-backup directory, a crash monitor made only in the main process, and
 * early crash-reporter setup when consent is already stored. It also covers marker states driven
 * by the activity lifecycle. The last test writes markers by hand and restarts the monitor to
 * check how failures are counted across runs of one build.
 */
package com.tallelio.flutter_mio

import android.content.Context
import android.content.ContextWrapper
import com.umeng.umcrash.UMCrash
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The test application is the app's own class, so its onCreate has already run when each test
     * begins.
     */
    private val app = RuntimeEnvironment.getApplication() as MioApplication
    private fun runFile(name: String) = File(app.noBackupFilesDir, name)
    private fun state() = JSONObject(runFile("current-run.json").readText()).getString("state")

    @Test
    fun mainProcessStartRunsTheMonitor() {
        // CrashCaptureTest covers the handler: Robolectric restores the default handler after
        // each test, while the process-wide install runs once.
        assertNotNull(CrashLogHandler.pendingContext)
        // This is the marker as the application start left it, before any activity exists.
        val marker = JSONObject(runFile("current-run.json").readText())
        assertEquals(app.monitor!!.runId, marker.getString("runId"))
        assertEquals("1.0.0+1", marker.getString("build"))
        assertEquals("unshown", marker.getString("state"))
    }

    @Test
    fun otherProcessesSkipStart() {
        // A second application object is attached by reflection to the same base context, because
        // attachBaseContext is protected.
        val other = MioApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(other, app.baseContext)
        // A process name with a suffix marks a non-main process, so onCreate must leave the
        // monitor null.
        ShadowApplication.setProcessName("${app.packageName}:push")
        other.onCreate()
        assertNull(other.monitor)
    }

    @Test
    fun consentAtStartInitializesUmengEarly() {
        // Nothing has set up the reporter before consent is stored.
        assertNull(UMCrash.getReporter())
        // Consent is read from the preferences file and key prefix that Flutter's
        // shared_preferences plugin writes, so the native side sees Dart's choice.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.has_agreed_privacy_policy", true).commit()
        // A fresh monitor's start reads the stored consent and sets up the reporter right away.
        CrashMonitor(app).start()
        assertNotNull(UMCrash.getReporter())
    }

    @Test
    fun activityLifecycleMovesTheRunMarker() {
        // With create only, the marker stays at starting until start and resume run.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals("starting", state())
        activity.start().resume()
        assertEquals("active", state())
        activity.pause()
        assertEquals("inactive", state())
        activity.stop()
        assertEquals("background", state())
    }

    @Test
    fun earlyFailuresCountRunsOfThisBuildThatDrewNoFrame() {
        // Writes a marker left by an earlier run of the same build that was still starting, then
        // starts a new monitor, which moves that marker to previous-run.json.
        fun restartAfter(frame: Boolean, failures: Int): CrashMonitor {
            runFile("current-run.json").writeText(JSONObject().put("build", "1.0.0+1").put("boot", "-1")
                .put("state", "starting").put("frame", frame).put("failures", failures).toString())
            return CrashMonitor(app).apply { start() }
        }
        val failing = restartAfter(frame = false, failures = 2)
        // The earlier run drew no frame, so its count of 2 is kept and the new run counts 3.
        assertEquals(2, JSONObject(runFile("previous-run.json").readText()).getInt("failures"))
        assertEquals(3, JSONObject(runFile("current-run.json").readText()).getInt("failures"))
        // From three on, pending events and log retrieval stop.
        assertEquals(false, failing.ask("pendingAllowed"))
        assertEquals(false, (failing.ask("retrievalConfig") as Map<*, *>)["enabled"])
        // When the earlier run drew a frame, the new run's count goes back to 0.
        restartAfter(frame = true, failures = 2)
        assertEquals(0, JSONObject(runFile("current-run.json").readText()).getInt("failures"))
    }
}
