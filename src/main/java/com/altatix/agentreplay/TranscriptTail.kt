package com.altatix.agentreplay

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Incremental reader over an append-only file. Each [read] returns the complete
 * lines added since the last call, tracked as a **byte** offset so multi-byte
 * UTF-8 stays intact.
 *
 * Two properties make this safe against a live writer:
 *  • a trailing partial line (no newline yet) is never consumed; the offset is
 *    left at its start and it is re-read on the next poll once the newline arrives;
 *  • a file that shrinks resets the offset to 0 so the next poll re-reads it
 *    from the start.
 */
class TranscriptTail(val file: Path, start: Long = 0L) {

    /** Byte offset of the next unread line. */
    var offset: Long = start
        private set

    /** The same offset under the name [readNewLines] uses. */
    var position: Long
        get() = offset
        private set(value) { offset = value }

    /** One poll's result: the new full lines (with their start offsets), and whether the file shrank. */
    data class Lines(val lines: List<Pair<Long, String>>, val restarted: Boolean)

    /** Returns the complete lines added since the last call (see class doc). */
    fun read(): Lines {
        val size = try {
            Files.size(file)
        } catch (_: Throwable) {
            // A missing or unreadable file yields no lines and leaves the offset unchanged, so the
            // next poll retries from the same place.
            return Lines(emptyList(), false)
        }
        var restarted = false
        /**
         * A file smaller than the offset was truncated or replaced, so reading restarts from byte
         * 0 and the caller is told via restarted.
         */
        if (size < offset) { offset = 0; restarted = true }
        if (size == offset) return Lines(emptyList(), restarted)

        val lines = ArrayList<Pair<Long, String>>()
        FileChannel.open(file, StandardOpenOption.READ).use { ch ->
            ch.position(offset)
            val buf = ByteBuffer.allocate(CHUNK)
            val line = ByteArrayOutputStream()
            // Only moves past a line once its newline is seen, so a partial tail is re-read later.
            var lineStart = offset   // offset where `line` begins (start of next unfinished line)
            var pos = offset         // byte offset of the next byte to read
            while (true) {
                buf.clear()
                if (ch.read(buf) <= 0) break
                buf.flip()
                while (buf.hasRemaining()) {
                    // Lines are decoded only when complete, so a multi-byte character split across
                    // two chunks stays intact.
                    val b = buf.get(); pos++
                    if (b == NEWLINE) {
                        lines.add(lineStart to line.toString(Charsets.UTF_8))
                        // Example: offset 0 and "ab\ncd" give (0,"ab") and leave offset 3.
                        line.reset(); lineStart = pos
                    } else {
                        line.write(b.toInt())
                    }
                }
            }
            // Keep the partial line (written after the last '\n') for the next call.
            offset = lineStart
        }
        return Lines(lines, restarted)
    }

    fun readNewLines(): Lines {
        val channel = runCatching { FileChannel.open(file, StandardOpenOption.READ) }.getOrNull()
            ?: return Lines(emptyList(), restarted = false)
        return channel.use { ch ->
            val size = runCatching { ch.size() }.getOrNull() ?: return Lines(emptyList(), restarted = false)
            val restarted = size < position
            if (restarted) position = 0
            // Nothing appended since the last pass.
            if (size == position) return Lines(emptyList(), restarted)
            val lines = mutableListOf<Pair<Long, String>>()
            ch.position(position)
            val buffer = ByteBuffer.allocate(CHUNK)
            val pending = ByteArrayOutputStream()
            var lineStart = position
            var cursor = position
            // Reads run to EOF, so bytes appended after size was taken are also consumed.
            while (ch.read(buffer.clear()) > 0) {
                buffer.flip()
                while (buffer.hasRemaining()) {
                    val byte = buffer.get()
                    cursor++
                    if (byte == NEWLINE) {
                        // Bytes are decoded only once the whole line is collected, so a multibyte
                        // character split across two buffer reads still decodes. For "ab\ncd" read
                        // from 0, this yields (0, "ab") and position becomes 3.
                        lines += lineStart to pending.toString(Charsets.UTF_8)
                        pending.reset()
                        lineStart = cursor
                    } else {
                        pending.write(byte.toInt())
                    }
                }
            }
            // A trailing partial line is dropped; the next pass re-reads it whole from here.
            position = lineStart
            Lines(lines, restarted)
        }
    }

    private companion object {
        /**
         * Lines longer than one chunk still work because bytes accumulate in the line buffer
         * across reads.
         */
        const val CHUNK = 256 * 1024
        const val NEWLINE: Byte = '\n'.code.toByte()
    }
}
