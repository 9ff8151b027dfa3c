package gms

import android.os.Parcel
import com.google.android.gms.common.ConnectionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionResultCreatorTest {
    /** Writes a safe-parcel object: each field an id and a writer; extended headers throughout. */
    private fun parcel(vararg fields: Pair<Int, (Parcel) -> Unit>, bodyExtra: Int = 0): Parcel {
        val parcel = Parcel.obtain()
        fun field(id: Int, body: () -> Unit) {
            parcel.writeInt(0xFFFF0000.toInt() or id)
            val sizeAt = parcel.dataPosition()
            parcel.writeInt(0)
            val start = parcel.dataPosition()
            body()
            val end = parcel.dataPosition()
            parcel.setDataPosition(sizeAt)
            parcel.writeInt(end - start)
            parcel.setDataPosition(end)
        }
        field(0x4F45) { fields.forEach { (id, write) -> field(id) { write(parcel) } } }
        repeat(bodyExtra) { parcel.writeInt(0) }
        parcel.setDataPosition(0)
        return parcel
    }

    private fun read(parcel: Parcel) = ConnectionResultCreator().createFromParcel(parcel) as ConnectionResult

    @Test
    fun readsFieldsInAnyOrderAndSkipsUnknownOnes() {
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
}
