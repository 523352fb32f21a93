package com.altatix.agentreplay.store

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Gzipped JSONL logs of raw message lines, one file per recording under [folder].
 */
class RawLog(private val folder: Path) {

    /**
     * Appends [lines] to the gzipped log of [recordingId]. Gzip members can be appended, so
     * each call adds an independently-closed member and earlier reads remain valid.
     */
    fun append(recordingId: String, lines: List<String>) {
        // Returning early avoids appending an empty gzip member.
        if (lines.isEmpty()) return

        Files.createDirectories(folder)
        // Each line is written with a trailing newline, so a line that itself contains a newline
        // reads back as several lines.
        GZIPOutputStream(
            Files.newOutputStream(file(recordingId), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        ).use { gzip ->
            lines.forEach { gzip.write((it + "\n").toByteArray(Charsets.UTF_8)) }
        }
    }

    /** All raw lines logged for [recordingId], in the order they were appended. */
    fun lines(recordingId: String): List<String> {
        val file = file(recordingId)
        if (!Files.isRegularFile(file)) return emptyList()

        // GZIPInputStream reads concatenated members in sequence, so every appended batch comes
        // back as one stream.
        return GZIPInputStream(Files.newInputStream(file)).reader(Charsets.UTF_8).buffered().use { it.readLines() }
    }

    /** Removes the log for [recordingId], if any. */
    fun delete(recordingId: String) {
        Files.deleteIfExists(file(recordingId))
    }

    private fun file(recordingId: String): Path = folder.resolve("$recordingId.jsonl.gz")
}
