/*
 * Calls each crash-monitor method over MainActivity's channel and checks the answer along with its
 * effects on shared preferences, the run marker, pending crash files and the log. Consent is the
 * has_agreed_privacy_policy flag in Flutter's preferences. Several methods answer differently
 * before and after consent and before and after initialize. Some checks build a second
 * CrashMonitor directly to see how a monitor that has not initialized answers from the same stored
 * data.
 */
package com.tallelio.flutter_mio

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import com.umeng.umcrash.UMCrash
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/** The crash-monitor channel as Dart calls it, through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class CrashMonitorChannelTest {
    private val app = RuntimeEnvironment.getApplication() as MioApplication
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val markerFile = File(app.noBackupFilesDir, "current-run.json")
    private val logs = CrashLogHandler.defaultLogsDir(app)

    /**
     * The answer comes back synchronously: the reply value, a DartError for an error reply, or
     * NotImplemented.
     */
    private fun call(method: String, arguments: Any? = null) =
        activity.get().flutterEngine.dartExecutor.call(MainActivity.CRASH_MONITOR_CHANNEL, method, arguments)

    private fun consent() = prefs.edit().putBoolean("flutter.has_agreed_privacy_policy", true).commit()
    private fun marker() = JSONObject(markerFile.readText())
    private fun pendingFiles() = logs.list().orEmpty().filter { it.startsWith("crash-pending-") }

    @Test
    fun answersTheSimpleCallsAndNotImplementedOtherwise() {
        // The run id is the one held by the application's monitor, the monitor the channel routes
        // to.
        assertEquals(app.monitor!!.runId, call("runId"))
        // Before consent, consent, initialize and pendingAllowed all answer false.
        assertEquals(false, call("consent"))
        assertEquals(false, call("initialize"))
        assertEquals(false, call("pendingAllowed"))
        consent()
        assertEquals(true, call("consent"))
        assertEquals(true, call("pendingAllowed"))
        assertEquals(true, call("prompt"))
        // After consent, retrieval is enabled and its until value is 0.
        assertEquals(mapOf("enabled" to true, "until" to 0L), call("retrievalConfig"))
        assertEquals(true, call("initialize"))
        // A method the monitor doesn't know gets not-implemented rather than an error.
        assertSame(NotImplemented, call("restart"))
    }

    @Test
    fun initializeNeedsAnAppKey() {
        consent()
        // Removing UMENG_APPKEY from the app's manifest meta-data leaves initialize answering
        // false even with consent.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("UMENG_APPKEY")
        assertEquals(false, CrashMonitor(app).ask("initialize"))
    }

    @Test
    fun dartExceptionsArePendingUntilTheReporterIsReady() {
        consent()
        val event = mapOf("kind" to "dart_error", "summary" to "StateError eventId=e-1", "stack" to "#0 main")
        // Before initialize each exception answers false.
        repeat(4) { assertEquals(false, call("exception", event)) }
        assertEquals(false, call("exception", event + ("kind" to "flutter_error")))
        val pending = pendingFiles()
        // The five events sent before initialize leave three pending files.
        assertEquals(3, pending.size)
        // The first file in name order has its eventId taken from the summary's eventId= text and
        // its name taken from the event kind.
        val first = JSONObject(File(logs, pending.sorted().first()).readText())
        assertEquals("e-1", first.getString("eventId"))
        assertEquals("dart_error", first.getString("name"))
        // After initialize the same event answers true and adds no pending file.
        assertEquals(true, call("initialize"))
        assertEquals(true, call("exception", event))
        assertEquals(3, pendingFiles().size)
        // The reporter logs the summary and the stack joined by a newline under the UMCrash tag.
        assertTrue(ShadowLog.getLogsForTag("UMCrash").single().msg.endsWith("StateError eventId=e-1\n#0 main"))
    }

    @Test
    fun logBatchGoesToULogOnlyWhenConsentedAndReady() {
        // Twenty-five short lines plus one line of 2000 characters.
        val lines = List(25) { "line $it" } + "x".repeat(2_000)
        call("logBatch", lines)
        assertEquals(0, ShadowLog.getLogsForTag("mio").size)
        consent()
        call("initialize")
        // Sent after consent and initialize, with a long line placed first.
        call("logBatch", listOf("x".repeat(2_000)) + lines)
        val logged = ShadowLog.getLogsForTag("mio").map { it.msg }
        assertEquals(20, logged.size)
        assertEquals(1_024, logged.first().length)
        assertEquals("line 18", logged.last())
    }

    @Test
    fun identityIsLiveCachedOrSaysWhyNot() {
        // umidStatus explains a missing live id: unauthorized before consent, uninitialized before
        // initialize.
        assertEquals("unauthorized", (call("identity") as Map<*, *>)["umidStatus"])
        consent()
        assertEquals("uninitialized", (call("identity") as Map<*, *>)["umidStatus"])
        call("initialize")
        val live = call("identity") as Map<*, *>
        assertEquals("live", live["umidStatus"])
        // Once initialized, the live id is non-empty.
        assertNotEquals("", live["umid"])
        // A monitor that isn't ready yet answers the id cached under the same key.
        assertEquals(mapOf("umid" to live["umid"], "umidStatus" to "cached", "logRetrievalId" to ""),
            CrashMonitor(app).ask("identity"))
    }

    @Test
    fun deviceHardwareIsAnsweredFromAWorkerThread() {
        // The chip values are set on Robolectric's Build, so the answer names Build.SOC_MODEL as
        // its source.
        ShadowBuild.setSystemOnChipModel("SM8650")
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        assertEquals(mapOf("chipset" to "SM8650", "chipsetSource" to "Build.SOC_MODEL", "chipManufacturer" to "QTI"),
            call("deviceHardware"))
        assertNotEquals(Looper.getMainLooper().thread, answeredOn)
    }

    @Test
    fun sessionStateIsStoredAndRewritesTheMarkerOnlyOnAChange() {
        // The logged-in flag is written both to preferences under mio.run.authenticated and to the
        // marker.
        call("sessionState", true)
        assertEquals(true, prefs.getBoolean("mio.run.authenticated", false))
        assertEquals(true, marker().getBoolean("loggedIn"))
        // Overwriting the marker with {} shows whether the next call writes it again.
        markerFile.writeText("{}")
        // Repeating the same value leaves the file untouched.
        call("sessionState", true)
        assertEquals("{}", markerFile.readText())
        // A changed value rewrites the marker.
        call("sessionState", false)
        assertEquals(false, marker().getBoolean("loggedIn"))
    }

    @Test
    fun firstFrameAnswersThePreviousRunAndItsExitEvidence() {
        // The earlier run was left active, with run-1 as its id.
        File(app.noBackupFilesDir, "previous-run.json").writeText("""{"runId":"run-1","state":"active"}""")
        val trace = "\"main\" prio=5 tid=1 Blocked\n  at com.example.Feed.load(Feed.java:42)\n"
        // The exit record carries run-1 as its process state summary, the same id as the earlier
        // marker, plus a thread dump.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(6)
                .setProcessStateSummary("run-1".toByteArray()).setTimestamp(1_000L)
                .setTraceInputStream(trace.byteInputStream()).build())
        // firstFrame returns both markers as JSON strings and marks the current run as having
        // drawn a frame.
        val answer = call("firstFrame") as Map<*, *>
        assertEquals("run-1", JSONObject(answer["previous"] as String).getString("runId"))
        assertEquals(true, JSONObject(answer["current"] as String).getBoolean("frame"))
        assertEquals(true, marker().getBoolean("frame"))
        // The evidence is the dump's at line with its indent removed, and the reason and time are
        // passed through as given.
        assertEquals("at com.example.Feed.load(Feed.java:42)", answer["evidence"])
        assertEquals(6, answer["reason"])
        assertEquals(1_000L, answer["exitTime"])
    }

    @Test
    fun normalExitIsTheFinalState() {
        // normalExit sets the marker state to normal.
        call("normalExit")
        assertEquals("normal", marker().getString("state"))
        // Lifecycle moves after normalExit don't overwrite normal, unlike the inactive and
        // background states that AppStartTest sees.
        activity.pause().stop()
        assertEquals("normal", marker().getString("state"))
    }
}
