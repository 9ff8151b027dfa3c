/*
 * Checks the process-wide uncaught-exception handler that the app installs at start. Before
 * consent nothing is written. After consent, a crash-pending file holds the run id, the exception
 * name and a trimmed stack. In both cases the handler that was installed earlier receives the
 * exception afterwards.
 */
package com.tallelio.flutter_mio

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    /** The app's first start in this JVM installs the handler, so the class has one test. */
    companion object {
        /** What the host's own handler saw; on a device that handler kills the process. */
        val hostHandled = mutableListOf<Throwable>()

        @BeforeClass
        @JvmStatic
        fun hostHandler() = Thread.setDefaultUncaughtExceptionHandler { _, e -> hostHandled += e }
    }

    private val app = RuntimeEnvironment.getApplication() as MioApplication

    /**
     * Calls the current default handler directly, the way the runtime does for an uncaught
     * exception.
     */
    private fun crash(e: Throwable) =
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)

    private fun pending() = CrashLogHandler.defaultLogsDir(app)
        .listFiles { file -> file.name.matches(Regex("crash-pending-\\d+\\.json")) }.orEmpty()

    @Test
    fun uncaughtExceptionsAreWrittenWithPendingContextThenThePreviousHandlerRuns() {
        val early = RuntimeException("before consent")
        crash(early)
        assertEquals(0, pending().size)
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.has_agreed_privacy_policy", true).commit()
        val crash = RuntimeException("boom", IllegalStateException("cause"))
        // The exception and its cause get 50 frames each, so the chain exceeds the budget.
        crash.stackTrace = Array(50) { StackTraceElement("A", "a$it", "A.kt", it) }
        crash.cause!!.stackTrace = Array(50) { StackTraceElement("B", "b$it", "B.kt", it) }
        crash(crash)
        val json = JSONObject(pending().single().readText())
        assertEquals(app.monitor!!.runId, json.getString("runId"))
        assertEquals("java.lang.RuntimeException", json.getString("name"))
        // One frame budget of 60 for the whole chain, its separator included.
        val stack = json.getJSONArray("stack")
        // The 50 frames of the exception come first, then the Caused by line at index 50, which
        // leaves room for cause frames b0 to b8 at indexes 51 to 59.
        assertEquals(60, stack.length())
        assertEquals("Caused by: java.lang.IllegalStateException", stack.getString(50))
        assertEquals("at B.b8(B.kt:8)", stack.getString(59))
        // The earlier handler got both exceptions, including the one thrown before consent.
        assertEquals(listOf(early, crash), hostHandled)
    }
}
