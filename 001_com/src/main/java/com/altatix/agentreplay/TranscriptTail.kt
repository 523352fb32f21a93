package com.altatix.agentreplay

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Incremental tail of a log file. [position] is the byte offset of the first unconsumed line: only
 * complete, newline-terminated lines are returned, so a line a writer has not finished is left for
 * the next pass. A file that shrinks below [position] is read again from 0 and flagged as restarted.
 */
internal class TranscriptTail(val file: Path, start: Long = 0) {
    var position: Long = start
        private set

    data class Lines(val lines: List<Pair<Long, String>>, val restarted: Boolean)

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
            val buffer = ByteBuffer.allocate(256 * 1024)
            val pending = ByteArrayOutputStream()
            var lineStart = position
            var cursor = position
            // Reads run to EOF, so bytes appended after size was taken are also consumed.
            while (ch.read(buffer.clear()) > 0) {
                buffer.flip()
                while (buffer.hasRemaining()) {
                    val byte = buffer.get()
                    cursor++
                    if (byte == '\n'.code.toByte()) {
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
}
