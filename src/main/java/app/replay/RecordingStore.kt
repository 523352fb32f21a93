package app.replay

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The recorded trace of a session: one gzip-compressed JSON-lines file per
 * recording under [root]. Each append writes a new gzip member to the end of
 * the file, so the growing file still decompresses as a whole on [readLines].
 */
class RecordingStore(private val root: Path) {
    /** Append [lines] (one JSON document each, in order) to [recordingId]'s file. */
    fun appendLines(recordingId: String, lines: List<String>) {
        // Skipping empty input avoids appending an empty gzip member.
        if (lines.isEmpty()) return
        val file = resolvePath(recordingId)
        // The root directory may not exist before the first append.
        Files.createDirectories(file.parent)
        Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND).use { output ->
            GZIPOutputStream(output).use { gzip ->
                for (line in lines) {
                    // Each line ends in a newline, so separate members still join into whole
                    // lines.
                    gzip.write("$line\n".toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    /** Every stored document in order; empty when nothing was recorded yet. */
    fun readLines(recordingId: String): List<String> {
        val file = resolvePath(recordingId)
        // A missing file reads as an empty recording instead of failing.
        if (!Files.isRegularFile(file)) return emptyList()

        return Files.newInputStream(file).use { input ->
            BufferedReader(InputStreamReader(GZIPInputStream(input), Charsets.UTF_8), 8192).use { reader ->
                reader.readLines()
            }
        }
    }

    fun delete(recordingId: String) {
        Files.deleteIfExists(resolvePath(recordingId))
    }

    // Reject anything that could escape the store.
    private fun resolvePath(recordingId: String): Path {
        // Rejects separators, "..", and NUL so the id names one file directly in root.
        require(recordingId.isNotBlank() && '/' !in recordingId && '\\' !in recordingId && ".." !in recordingId && '\u0000' !in recordingId) {
            "Invalid recording id: $recordingId"
        }
        val normalizedRoot = root.toAbsolutePath().normalize()
        val resolved = normalizedRoot.resolve("$recordingId.jsonl.gz").normalize()
        // Second guard after normalizing: the file must sit directly inside root.
        require(resolved.parent == normalizedRoot) { "Raw log path escapes store: $recordingId" }
        return resolved
    }
}
