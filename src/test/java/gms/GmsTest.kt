/*
 * Tests the creator that reads a ConnectionResult from a safe parcel, the error dialog fragment,
 * the context GmsInitializer keeps, and the package specs in GmsRequirements. parcel writes what
 * that reader expects: an object header of id 0x4F45 around the fields, with every header in the
 * extended form that carries its size in the next int.
 */
package gms

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.os.Parcel
import com.google.android.gms.common.ConnectionResult
import java.util.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GmsTest {
    /** Writes a safe-parcel object: each field an id and a writer; extended headers throughout. */
    private fun parcel(vararg fields: Pair<Int, (Parcel) -> Unit>): Parcel {
        val parcel = Parcel.obtain()
        fun field(id: Int, body: () -> Unit) {
            // A high half of 0xFFFF marks an extended header, so the size is read from the next
            // int; it is written as 0 here and patched once the body is done.
            parcel.writeInt(0xFFFF0000.toInt() or id)
            val sizeAt = parcel.dataPosition()
            parcel.writeInt(0)
            body()
            val end = parcel.dataPosition()
            parcel.setDataPosition(sizeAt)
            // The size counts only the bytes after the size int: for an int field, end - sizeAt -
            // 4 = 4.
            parcel.writeInt(end - sizeAt - 4)
            parcel.setDataPosition(end)
        }
        field(0x4F45) { fields.forEach { (id, write) -> field(id) { write(parcel) } } }
        // Rewinds so the reader starts at the object header.
        parcel.setDataPosition(0)
        return parcel
    }

    private fun read(parcel: Parcel) = ConnectionResultCreator().createFromParcel(parcel) as ConnectionResult

    @Test
    fun connectionResultIsReadInAnyFieldOrderSkippingUnknownFields() {
        // The fields come out of id order, and 9 must be skipped by its size. With no field for
        // the resolution, the resolution stays null.
        val result = read(parcel(
            4 to { p -> p.writeString("needs update") },
            9 to { p -> p.writeLong(7L) },
            2 to { p -> p.writeInt(2) },
            1 to { p -> p.writeInt(1) },
        ))
        assertEquals(1, result.versionCode)
        assertEquals(2, result.errorCode)
        assertEquals("needs update", result.errorMessage)
        assertNull(result.resolution)
        assertEquals(3, ConnectionResultCreator().newArray(3).size)
    }

    @Test
    fun aBodyThatDoesNotEndWhereItsHeaderSaysIsRefused() {
        val parcel = parcel(1 to { p -> p.writeInt(1) })
        // Position 4 is the object's size int. The body starts at 8, so a size of 8 ends it at 16,
        // but field 1 runs from 8 to 20 and the read overruns the declared end.
        parcel.setDataPosition(4)
        parcel.writeInt(8)
        parcel.setDataPosition(0)
        assertThrows(RuntimeException::class.java) { read(parcel) }
    }

    @Test
    fun errorDialogFragmentShowsTheDialogAndReportsCancel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = AlertDialog.Builder(activity).setMessage("Update Play services").create()
        var cancelled: DialogInterface? = null
        val fragment = ErrorDialogFragment.createForDialogWithListener(dialog) { cancelled = it }
        fragment.show(activity.fragmentManager, "error")
        activity.fragmentManager.executePendingTransactions()
        assertTrue(dialog.isShowing)
        dialog.cancel()
        // Idling the main looper lets the cancel reach the listener before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(dialog, cancelled)
    }

    @Test
    fun errorDialogFragmentRefusesNullAndBuildsItsFallbackOnce() {
        // A null from Java, as a Java caller would pass it past the @NonNull parameter.
        val none = Optional.empty<Dialog>().orElse(null)
        assertEquals("Cannot display null dialog",
            assertThrows(NullPointerException::class.java) { ErrorDialogFragment.createForDialog(none) }.message)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recreated = ErrorDialogFragment()
        recreated.show(activity.fragmentManager, "error")
        activity.fragmentManager.executePendingTransactions()
        // A fragment made without a dialog, as on recreation, builds its fallback once, and
        // onCreateDialog returns that same instance.
        val fallback = recreated.fallbackDialog
        assertSame(fallback, recreated.onCreateDialog(null))
    }

    @Test
    fun gmsInitializerKeepsTheFirstApplicationContext() {
        val app = RuntimeEnvironment.getApplication()
        GmsInitializer(Robolectric.buildActivity(Activity::class.java).get())
        // This wrapper's application context is itself, yet the app from the first call stays.
        GmsInitializer(object : ContextWrapper(app) {
            override fun getApplicationContext() = this
        })
        assertSame(app, GmsUtils.applicationContext)
    }

    @Test
    fun requirementsNamePlayServicesAndPlayStoreWithTheirKeys() {
        val gms = GmsRequirements.gmsCoreSpec
        assertEquals("com.google.android.gms", gms.packageName)
        assertEquals(204200000L, gms.minVersionCode)
        assertEquals(setOf("38918a453d07199354f8b19af05ec6562ced5788", "5815f111f1bceffaae01db8cad6ab6a5a1c34b37"), gms.primaryKeys)
        assertEquals(setOf("24bb24c05e47e0aefa68a58a766179d9b613a600", "4ba689426dc3ff5688e3e7a7a5c8deac0f4bc93b"), gms.secondaryKeys)
        val vending = GmsRequirements.vendingSpec
        assertEquals("com.android.vending", vending.packageName)
        assertEquals(82240000L, vending.minVersionCode)
        // Vending's key sets are the single key values that GmsUtils holds.
        assertEquals(setOf(GmsUtils.primaryKey.value), vending.primaryKeys)
        assertEquals(setOf(GmsUtils.secondaryKey.value), vending.secondaryKeys)
    }
}
