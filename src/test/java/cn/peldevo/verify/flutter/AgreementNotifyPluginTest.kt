/*
 * Drives the agreement notice through MainActivity's engine under Robolectric, finding dialog
 * views by their text and clicking them. It checks that a call stays pending until a button is
 * pressed, and that a second call during the notice fails with already_showing. It also checks
 * that a link opens a separate web dialog whose close button leaves the notice up, and that an
 * engine with no activity fails with no_activity.
 */
package cn.peldevo.verify.flutter

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.tallelio.flutter_mio.DartError
import com.tallelio.flutter_mio.MainActivity
import com.tallelio.flutter_mio.call
import com.tallelio.flutter_mio.send
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AgreementNotifyPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The returned value completes when the plugin answers and is read later with isDone and
     * getNow.
     */
    private fun show() = activity.get().flutterEngine.dartExecutor.send(AgreementNotifyPlugin.CHANNEL, "showAgreementNotify")

    /** The first view, depth first, that matches. */
    private fun View.find(match: (View) -> Boolean): View? = when {
        match(this) -> this
        // Children are searched in index order and each subtree is searched fully before the next,
        // so an earlier sibling's match wins.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
        else -> null
    }

    /**
     * Matches by prefix, so a long body text can be found by its opening words.
     */
    private fun Dialog.text(text: String) =
        window!!.decorView.find { it is TextView && it.text.toString().startsWith(text) } as TextView

    /** The first image in the notice is its title. */
    private fun Dialog.titleImage() = window!!.decorView.find { it is ImageView } as ImageView

    /** The buttons are frames around their labels. */
    private fun Dialog.press(label: String) = (text(label).parent as View).performClick()

    /** Leaving the activity dismisses a notice left open. */
    @After
    fun leave() {
        // Destroying the activity detaches the plugin, and detaching dismisses the notice.
        activity.pause().stop().destroy()
        assertFalse(AuthAgreementNotifyDialog.isShowing())
    }

    @Test
    fun agreeAndDisagreeCloseTheNoticeAndAnswerDart() {
        val agreed = show()
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        val title = (notice.titleImage().drawable as BitmapDrawable).bitmap
        assertEquals(588 to 48, title.width to title.height)
        // The second call is answered at once, so getNow already sees the error while the first
        // call is still pending.
        assertEquals("already_showing", (show().getNow(null) as DartError).code)
        assertFalse(agreed.isDone)
        // Pressing agree answers the first call with true and closes the notice, which frees the
        // way for the next show.
        notice.press("同意并继续")
        assertEquals(true, agreed.getNow(null))
        assertFalse(notice.isShowing)
        val disagreed = show()
        ShadowDialog.getLatestDialog().press("不同意")
        assertEquals(false, disagreed.getNow(null))
    }

    @Test
    fun aLinkOpensTheWebDialogWhoseCloseButtonClosesIt() {
        show()
        val notice = ShadowDialog.getLatestDialog()
        val body = notice.text("我们非常重视")
        (body.text as Spanned).getSpans(0, body.text.length, ClickableSpan::class.java)[1].onClick(body)
        val web = ShadowDialog.getLatestDialog()
        assertNotSame(notice, web)
        assertEquals("隐私政策", web.text("隐私政策").text.toString())
        // The close label is itself clickable, so it is clicked directly instead of through its
        // parent the way press does it.
        web.text("关闭").performClick()
        assertFalse(web.isShowing)
        assertTrue(notice.isShowing)
    }

    @Test
    fun withoutAnActivityTheCallIsAnError() {
        // A bare engine with the plugin added and no activity ever attached.
        val engine = FlutterEngine().apply { plugins.add(AgreementNotifyPlugin()) }
        assertEquals("no_activity",
            (engine.dartExecutor.call(AgreementNotifyPlugin.CHANNEL, "showAgreementNotify") as DartError).code)
    }
}
