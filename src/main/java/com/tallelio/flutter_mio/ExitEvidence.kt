/*
 * ExitEvidence turns an ApplicationExitInfo trace into a short text: either main-thread frames
 * from an ANR text dump or signal, thread id and frames from a protobuf tombstone, or else a fixed
 * marker string such as "system_trace_unavailable". Wire reads the protobuf while counting
 * consumed bytes in pos, and every bound check is an absolute offset in that count. readTombstone
 * nests fields calls on one shared Wire, so each handler must either consume its value exactly up
 * to next or return false so fields skips it. Parse and stream errors surface as marker strings,
 * not exceptions.
 */
package com.tallelio.flutter_mio

import android.app.ApplicationExitInfo
import android.os.Build
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

// Extracts a bounded, sanitized main-thread stack from Android exit traces
// (ANR text dumps and native tombstones).
object ExitEvidence {

    /**
     * Byte budget of 2,097,152 (2 MiB) shared by the ANR reader and every Wire bound check.
     */
    private const val limit = 2 * 1024 * 1024

    // Minimal protobuf wire-format reader that tracks the consumed byte count.
    class Wire(val input: InputStream) {
        /**
         * All end offsets are absolute values of this counter, so input must not be read elsewhere
         * without updating it.
         */
        var pos = 0

        /**
         * Decodes a base-128 varint, low 7 bits first, up to 10 bytes: bytes 0x96 0x01 give 0x16 |
         * (1 shl 7) = 150. With eofIsEnd, EOF on the first byte returns -1 as a clean end; EOF
         * later or passing maxPos or limit throws IllegalArgumentException.
         */
        fun number(maxPos: Int, eofIsEnd: Boolean = false): Long {
            var result = 0L
            repeat(10) { index ->
                val value = input.read()
                if (value < 0 && eofIsEnd && index == 0) return -1L
                if (value < 0 || ++pos > maxPos || pos > limit) {
                    require(false)
                }
                result = result or ((value and 0x7f).toLong() shl (index * 7))
                if (value < 0x80) return result
            }
            throw IllegalArgumentException("invalid varint")
        }

        /**
         * Strings over 256 bytes are skipped and read as empty, so a huge field never allocates;
         * readFully throws EOFException on a short stream.
         */
        fun text(end: Int): String {
            val size = end - pos
            if (size > 256) {
                skipTo(end)
                return ""
            }
            val bytes = ByteArray(size)
            DataInputStream(input).readFully(bytes)
            pos = end
            return bytes.decodeToString()
        }

        @Throws(IOException::class)
        fun skipTo(end: Int) {
            require(pos <= end && end < limit + 1)
            while (pos < end) {
                // skip may return 0 without EOF; reading one byte tells a stall from the end, and
                // pos then advances by that byte.
                val skipped = input.skip((end - pos).toLong()).toInt()
                if (skipped == 0 && input.read() < 0) throw EOFException()
                pos += maxOf(skipped, 1)
            }
        }

        /**
         * Reads a length prefix and returns the absolute end, e.g. pos 10 after reading length 5
         * gives 15; the length must fit before end.
         */
        fun bytesEnd(end: Int): Int {
            val size = number(end)
            require(size in 0..(end - pos).toLong())
            return pos + size.toInt()
        }

        /**
         * Calls handle(fieldNumber, wireType, next) for each field; a false return makes fields
         * skip the value itself. In strict mode a clean EOF at a tag ends the loop, while reaching
         * end requires the stream to hold no further byte.
         */
        fun fields(end: Int, strict: Boolean = false, handle: (Int, Int, Int) -> Boolean) {
            while (pos < end) {
                val tag = number(end, strict).toInt()
                if (tag == -1 && strict) return
                require(tag > 0)
                // Tag 0x32 splits into wire type 2 and field number 6.
                val wire = tag and 7
                // A varint's length is unknown in advance, so next is just end and an unhandled
                // varint is consumed by number instead of skipTo.
                val next =
                    if (wire == 0) end
                    else if (wire == 2) bytesEnd(end)
                    else if (wire == 1) pos + 8
                    else if (wire == 5) pos + 4
                    else throw IllegalArgumentException("unsupported wire type")
                require(next <= end)
                if (handle(tag ushr 3, wire, next)) continue
                if (wire == 0) number(end) else skipTo(next)
            }
            require(!strict || input.read() < 0) { "over limit" }
        }
    }

    /**
     * Builds "map+0xoffset build" from field 1 offset, field 6 path cut to its last segment and
     * field 8 hex id; values failing their pattern become empty, and offset 4096 prints as
     * "+0x1000".
     */
    private fun frame(wire: Wire, end: Int): String {
        var offset = 0L
        var map = ""
        var build = ""
        wire.fields(end) { field, kind, next ->
            when {
                field == 1 && kind == 0 -> offset = wire.number(next)
                field == 6 && kind == 2 -> {
                    val value = wire.text(next).substringAfterLast('/')
                    map = if ("[a-zA-Z0-9_.+-]{1,80}".toRegex().matches(value)) value else ""
                }
                field == 8 && kind == 2 -> {
                    val value = wire.text(next)
                    build = if ("[0-9a-fA-F]{1,64}".toRegex().matches(value)) value else ""
                }
                else -> return@fields false
            }
            true
        }
        return "$map+0x${offset.toString(16)} $build"
    }

    /**
     * Matches indented "at Class.method(File:line)" lines; lockOwner pulls the thread number from
     * lock-wait lines.
     */
    private val frameText = Regex("""^\s+at ([\w.$<>]+)\(([\w.$: -]{0,96})\)\s*$""")
    private val lockOwner = Regex("""held by thread (\d{1,8})""")

    /**
     * A line starting with a quote opens a thread section and sets main only for the section named
     * "main". Lines over 512 characters are marked clipped and ignored; at most 60 entries of 120
     * characters are kept.
     */
    @Throws(IOException::class)
    private fun readAnr(stream: InputStream): String {
        val out = mutableListOf<String>()
        val line = StringBuilder()
        var used = 0
        var main = false
        var clip = false
        while (true) {
            val value = stream.read()
            if (value >= 0) {
                if (++used > limit) return "system_trace_over_limit"
            }
            if (value == '\n'.code || value < 0) {
                val text = line.toString()
                if (text.startsWith('"')) {
                    main = text.startsWith("\"main\" ")
                }
                if (main && !clip && out.size < 60) {
                    frameText.matchEntire(text)?.let { out += it.value.trim().take(120) }
                    if (text.contains("waiting to lock")) {
                        lockOwner.find(text)?.let { out += it.value }
                    }
                }
                if (value < 0) return out.joinToString("\n").ifBlank {
                        "system_stack_unavailable"
                    }
                line.setLength(0)
                clip = false
            } else if (line.length < 512) line.append(value.toChar())
            else clip = true
        }
    }

    /**
     * Field 6 gives the main thread id, field 10's field 1 the signal, and each field 16 a thread
     * with tid and frames. A thread's frames are kept only if its tid equals mainThread, so a
     * thread read before field 6 is dropped.
     */
    private fun readTombstone(stream: InputStream, statusSignal: Int?): String {
        val wire = Wire(stream)
        var signal = 0L
        var mainThread = 0L
        var frames = emptyList<String>()
        wire.fields(limit, strict = true) { field, kind, next ->
            when {
                field == 6 && kind == 0 -> mainThread = wire.number(next)
                field == 10 && kind == 2 -> {
                    wire.fields(next) { child, childKind, childNext ->
                        if (child == 1 && childKind == 0) {
                            signal = wire.number(childNext)
                            true
                        } else false
                    }
                }
                field == 16 && kind == 2 -> {
                    var tid = 0L
                    val current = mutableListOf<String>()
                    wire.fields(next) { child, childKind, childNext ->
                        when {
                            child == 1 && childKind == 0 -> tid = wire.number(childNext)
                            child == 2 && childKind == 2 &&
                                (tid == 0L || mainThread == tid) -> {
                                wire.fields(childNext) { frameField, frameKind, frameNext ->
                                    if (frameField == 4 && frameKind == 2 && current.size < 60) {
                                        current += frame(wire, frameNext)
                                        true
                                    } else false
                                }
                            }
                            else -> return@fields false
                        }
                        true
                    }
                    if (mainThread != 0L && mainThread == tid) frames = current
                }
                else -> return@fields false
            }
            true
        }
        // A supplied status must be positive and equal the parsed signal, with a positive main
        // tid; otherwise the mismatch marker is returned.
        if (statusSignal != null && (statusSignal <= 0 ||
            statusSignal.toLong() != signal || mainThread <= 0)) return "system_trace_mismatch"
        val body = frames.joinToString("\n").ifBlank { "system_stack_unavailable" }
        return "signal=$signal tid=$mainThread\n$body".take(8000)
    }

    /**
     * Returns null below API 30, where ApplicationExitInfo does not exist.
     */
    fun read(exit: ApplicationExitInfo, anr: Boolean, tombstone: Boolean): String? {
        val api = Build.VERSION.SDK_INT
        if (api < Build.VERSION_CODES.R) return null
        return read(api, exit.reason, exit.status, anr, tombstone) { exit.traceInputStream }
    }

    internal fun read(
        api: Int,
        reason: Int,
        status: Int,
        anr: Boolean,
        tombstone: Boolean,
        open: () -> InputStream?,
    ): String? {
        // An ANR leaves a text dump (API 30+); a native crash or a signal leaves a tombstone
        // (API 31+).
        val readAnr = api >= Build.VERSION_CODES.R && reason == ApplicationExitInfo.REASON_ANR && anr
        val crash = reason == ApplicationExitInfo.REASON_SIGNALED
        // Tombstones need API 31, the tombstone flag, and a signaled or native-crash exit;
        // otherwise null and open is never called.
        if (!readAnr && !(api >= Build.VERSION_CODES.S && tombstone &&
                (crash || reason == ApplicationExitInfo.REASON_CRASH_NATIVE))) return null
        // A throwing open gives the invalid marker; a null stream gives
        // "system_trace_unavailable".
        val raw = try {
            open()
        } catch (_: Exception) {
            return "system_trace_invalid_or_over_limit"
        } ?: return "system_trace_unavailable"
        // Both readers read one byte at a time, so the stream is buffered unless it already is.
        val input = (raw as? BufferedInputStream) ?: BufferedInputStream(raw)
        return try {
            // The status serves as the expected signal only for signaled exits; use closes the
            // stream even when parsing throws.
            input.use { if (readAnr) readAnr(it) else readTombstone(it, status.takeIf { crash }) }
        } catch (_: Exception) {
            "system_trace_invalid_or_over_limit"
        }
    }
}
