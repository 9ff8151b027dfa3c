/*
 * Checks ExitEvidence.read against an ANR text trace and against tombstones built here as protobuf
 * bytes. It compares the evidence string returned and the markers given for cut, oversized,
 * failing or missing input. Each call passes a stream supplier, so that supplier can also throw or
 * give null.
 */
package com.tallelio.flutter_mio

import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExitEvidenceTest {
    /** A protobuf message written by hand: varint and length-delimited fields. */
    private class Proto {
        val out = ByteArrayOutputStream()

        /**
         * Writes seven bits per byte, lowest group first, with the high bit set on every byte but
         * the last: 0x1f40 (8000) becomes 0xC0 0x3E.
         */
        fun varint(value: Long) = apply {
            var rest = value
            while (rest >= 0x80) {
                out.write((rest and 0x7f or 0x80).toInt())
                rest = rest ushr 7
            }
            out.write(rest.toInt())
        }

        fun int(field: Int, value: Long) = varint((field shl 3).toLong()).varint(value)
        fun bytes(field: Int, value: ByteArray) = varint((field shl 3 or 2).toLong()).varint(value.size.toLong()).also { out.write(value) }
        fun text(field: Int, value: String) = bytes(field, value.toByteArray())
        fun msg(field: Int, value: Proto) = bytes(field, value.out.toByteArray())
    }

    /**
     * Laid out as protobuf encodes a map entry: field 1 is the tid, and field 2 is a message that
     * repeats the tid and holds each frame as field 4.
     */
    private fun thread(tid: Long, vararg frames: Proto) =
        Proto().int(1, tid).msg(2, frames.fold(Proto().int(1, tid)) { thread, frame -> thread.msg(4, frame) })

    /** Main thread 42 crashed on signal 11; thread 7 is another one. */
    private val tombstone = Proto().int(6, 42).msg(10, Proto().int(1, 11))
        .msg(16, thread(7, Proto().int(1, 8).text(6, "libother.so")))
        .msg(16, thread(42, Proto().int(1, 0x1f40).text(6, "/system/lib64/libc.so").text(8, "ab12"),
            Proto().int(1, 16).text(6, "/data/app/bad name!.so")))
        .out.toByteArray()

    private fun tombstone(reason: Int, status: Int, bytes: ByteArray = tombstone) =
        ExitEvidence.read(31, reason, status, anr = false, tombstone = true) { bytes.inputStream() }

    @Test
    fun anrTraceKeepsTheMainThreadsFramesAndLockOwner() {
        val trace = """
            |"main" prio=5 tid=1 Blocked
            |  at com.example.Feed.load(Feed.java:42)
            |  - waiting to lock <0x0a> (a java.lang.Object) held by thread 17
            |  at com.example.Clipped.run(Clipped.java:1)${" ".repeat(500)}tail
            |  at com.example.Main.run(Main.java:10)
            |
            |"worker" prio=5 tid=17 Runnable
            |  at com.example.Worker.run(Worker.java:5)
            |""".trimMargin()
        // Only the main thread's frames are kept, and the lock line is cut down to its holder. The
        // line padded past 500 characters is dropped, and the thread after the blank line is not
        // read.
        assertEquals("at com.example.Feed.load(Feed.java:42)\nheld by thread 17\nat com.example.Main.run(Main.java:10)",
            ExitEvidence.read(30, 6, 0, anr = true, tombstone = false) { trace.byteInputStream() })
        assertNull(ExitEvidence.read(30, 6, 0, anr = false, tombstone = true) { trace.byteInputStream() })
    }

    @Test
    fun tombstoneGivesSignalTidAndTheMainThreadsFrames() {
        // A frame's path shrinks to its file name, followed by its field 1 in hex and its field 8.
        // The bad-name frame keeps only +0x10 and an empty field 8, and thread 7 is left out.
        val evidence = "signal=11 tid=42\nlibc.so+0x1f40 ab12\n+0x10 "
        assertEquals(evidence, tombstone(reason = 5, status = 0))
        assertEquals(evidence, tombstone(reason = 2, status = 11))
        // Reason 2 with a status other than the recorded signal 11 gives the mismatch marker;
        // reason 5 passes with status 0.
        assertEquals("system_trace_mismatch", tombstone(reason = 2, status = 6))
    }

    @Test
    fun brokenOrMissingStreamsGiveMarkers() {
        val invalid = "system_trace_invalid_or_over_limit"
        assertEquals(invalid, tombstone(5, 0, tombstone.copyOf(tombstone.size - 3)))
        // A field 2 claiming 3 MiB (3 shl 20 bytes) with no body behind it gives the same marker
        // as the stream cut three bytes short.
        assertEquals(invalid, tombstone(5, 0, Proto().varint(2 shl 3 or 2).varint(3L shl 20).out.toByteArray()))
        assertEquals(invalid, ExitEvidence.read(31, 5, 0, anr = false, tombstone = true) { throw IOException("gone") })
        assertEquals("system_trace_unavailable", ExitEvidence.read(31, 5, 0, anr = false, tombstone = true) { null })
    }
}
