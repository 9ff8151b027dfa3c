/*
 * Checks that the store launcher opens this app's details page in the store tied to a channel
 * name. Activity checks are on, so only activities registered in the package manager can start.
 * Channel names are trimmed and matched regardless of case. The launcher returns false when the
 * channel's store isn't installed, and for playstore.
 */
package com.tallelio.flutter_mio

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStoreLauncherTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Only installed stores can start. */
    @Before
    fun checkActivities() = shadowOf(app).checkActivities(true)

    /**
     * Registers an activity in the given package that handles VIEW intents with the given data
     * scheme.
     */
    private fun installStore(pkg: String, scheme: String) {
        val store = ComponentName(pkg, "$pkg.Details")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun opensThisAppsDetailsPageInTheChannelsStore() {
        installStore("com.xiaomi.market", "market")
        // A padded, lowercase channel name still selects the store.
        assertTrue(AppStoreLauncher.INSTANCE.open(app, " xiaomi "))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.xiaomi.market", intent.`package`)
        assertEquals("market://details?id=com.tallelio.flutter_mio", intent.dataString)
    }

    @Test
    fun triesTheNextCandidateAndFailsForUnknownChannels() {
        // The launch fails before the store is installed, and then the same channel in upper case
        // succeeds.
        assertFalse(AppStoreLauncher.INSTANCE.open(app, "oppo"))
        installStore("com.oppo.market", "market")
        assertTrue(AppStoreLauncher.INSTANCE.open(app, "OPPO"))
        assertEquals("com.oppo.market", shadowOf(app).nextStartedActivity.`package`)
        // playstore gives false even while a market-scheme store is installed.
        assertFalse(AppStoreLauncher.INSTANCE.open(app, "playstore"))
    }
}
