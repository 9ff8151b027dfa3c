/*
 * Checks under Robolectric that IME height changes on an activity window reach Dart over the
 * keyboard channel. A Dart-side handler on the engine records every argument it receives. The
 * tests feed window insets and insets-animation events into a decor view and compare the recorded
 * list. They cover a settled height, an animation that reports only at its end, and a plugin moved
 * to a recreated activity.
 */
package app.keyboard

import android.app.Activity
import android.graphics.Insets
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import com.tallelio.flutter_mio.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val decorView = activity.window.decorView
    private val heightsInDart = mutableListOf<Any?>()

    init {
        // This handler answers each send with success, so the native callback gets a success
        // result.
        activity.flutterEngine.dartExecutor.setDartHandler(FlutterApi.CHANNEL) { call, result ->
            heightsInDart += call.arguments
            result.success(null)
        }
    }

    /**
     * Builds insets whose only IME part is a bottom inset of the given number of pixels.
     */
    private fun ime(bottom: Int) =
        WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom)).build()

    @Test
    fun settledImeHeightReachesDart() {
        decorView.dispatchApplyWindowInsets(ime(840))
        assertEquals(listOf(840f), heightsInDart)
    }

    @Test
    fun heightsDuringAnImeAnimationStayNativeUntilItEnds() {
        // The last argument is the duration in milliseconds.
        val animation = WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250)
        decorView.dispatchWindowInsetsAnimationPrepare(animation)
        // Insets applied while the animation is prepared set the target height of 600 but are not
        // sent yet.
        decorView.dispatchApplyWindowInsets(ime(600))
        decorView.dispatchWindowInsetsAnimationStart(animation, WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 600)))
        // The progress height of 300 is not forwarded. Only the end sends the target of 600.
        decorView.dispatchWindowInsetsAnimationProgress(ime(300), listOf(animation))
        assertEquals(emptyList<Any>(), heightsInDart)
        decorView.dispatchWindowInsetsAnimationEnd(animation)
        assertEquals(listOf(600f), heightsInDart)
    }

    @Test
    fun afterAConfigurationChangeTheNewActivitysImeHeightReachesDart() {
        // This plugin is created separately on the same engine, so a height from the recreated
        // activity can only arrive through the reattach path.
        val plugin = KeyboardPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.flutterEngine.dartExecutor))
        plugin.onAttachedToActivity { activity }
        plugin.onDetachedFromActivityForConfigChanges()
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onReattachedToActivityForConfigChanges { recreated }
        // Receiving 700 in Dart shows that the observer is now on the recreated window.
        recreated.window.decorView.dispatchApplyWindowInsets(ime(700))
        assertEquals(listOf(700f), heightsInDart)
    }
}
