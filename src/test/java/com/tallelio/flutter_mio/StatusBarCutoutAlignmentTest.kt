/*
 * Checks StatusBarCutoutAlignment.read, which gives an adjusted cutout rectangle or null. systemUi
 * installs a SystemUI package whose resources answer three named dimensions, and the tests vary
 * the manufacturer and the cutout bounds.
 */
package com.tallelio.flutter_mio

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class StatusBarCutoutAlignmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val view = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
    private val cornerNotch = listOf(Rect(10, 0, 90, 80))

    private fun read(bounds: List<Rect> = cornerNotch) = StatusBarCutoutAlignment.INSTANCE.read(app, view, bounds)

    /** SystemUI installed with its notch dimensions. */
    private fun systemUi() {
        val dimens = listOf("notch_width" to 80, "notch_height" to 81, "notch_hole_type_status_bar_padding_top" to 30)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.systemui" })
        ShadowPackageManager.resources["com.android.systemui"] =
            object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                // Names map to 1-based ids, and an unknown name gives 0, Android's not-found id;
                // getDimensionPixelSize reads the value back by that id.
                override fun getIdentifier(name: String, type: String, pkg: String) =
                    dimens.indexOfFirst { it.first == name } + 1

                override fun getDimensionPixelSize(id: Int) = dimens[id - 1].second
            }
    }

    @Test
    fun lowersACornerCutoutOnXiaomiBySystemUiPadding() {
        ShadowBuild.setManufacturer("xiaomi")
        systemUi()
        // Only the top moves, from 0 down to the 30 px status bar padding.
        assertEquals(Rect(10, 30, 90, 80), read())
    }

    @Test
    fun leavesOtherMakersCentredNotchesAndMissingSystemUiAlone() {
        // Without SystemUI the result is null. Once SystemUI is installed, a notch centred on the
        // view's width gives null, and so does another manufacturer.
        ShadowBuild.setManufacturer("Xiaomi")
        assertNull(read())
        systemUi()
        val centre = view.width / 2
        assertNull(read(listOf(Rect(centre - 40, 0, centre + 40, 80))))
        ShadowBuild.setManufacturer("Google")
        assertNull(read())
    }
}
