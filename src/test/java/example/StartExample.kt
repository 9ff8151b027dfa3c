package example

import android.graphics.Insets
import android.view.WindowInsets
import com.tallelio.flutter_mio.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app from its manifest under Robolectric (MioApplication, then MainActivity with its
 * engine and plugins) and plays the Dart side of its channels. Run it with the README's start
 * command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor

        // Dart's side of the keyboard plugin: it receives each settled IME height.
        dart.setDartHandler("app.keyboard.FlutterApi") { call, result ->
            println("keyboard plugin -> Dart: ${call.method}(${call.arguments})")
            result.success(null)
        }

        fun crashMonitor(method: String): Any? {
            val answer = CompletableFuture<Any?>()
            dart.callNative(MainActivity.CRASH_MONITOR_CHANNEL, MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) { answer.complete(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer.complete("error $errorCode: $errorMessage")
                }
                override fun notImplemented() { answer.complete("not implemented") }
            })
            return answer.get(10, TimeUnit.SECONDS)
        }
        println("runId: ${crashMonitor("runId")}")
        println("consent: ${crashMonitor("consent")}")
        println("firstFrame: ${crashMonitor("firstFrame")}")

        val imeHeight = 840
        println("applying an IME bottom inset of $imeHeight px")
        activity.window.decorView.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeHeight)).build()
        )

        println("run marker: ${File(app.noBackupFilesDir, "current-run.json").readText()}")
    }
}
