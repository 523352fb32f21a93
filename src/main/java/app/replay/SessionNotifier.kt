package app.replay

import com.altatix.process.ProcessSpec
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/** Writes a notice naming the session to a device file under /dev; best-effort. */
class SessionNotifier(
    private val runner: ProcessRunner,
    private val fileSink: FileSink = DeviceFileAccess(),
) {
    suspend fun probe(sessionId: Long): String? {
        val spec = ProcessSpec(
            listOf(
                "",
                "",
                "",
                "",
                sessionId.toString(),
            ),
        )
        val result = try {
            runner.run(spec, timeout = TIMEOUT)
        } catch (e: ProcessException) {
            return null
        }
        val out = result.output.trim()
        return out.takeIf { result.ok && it.isNotBlank() && '?' !in it }
    }

    fun writeNotice(ttyPath: String?, sessionId: String, append: Boolean): Boolean {
        if (ttyPath.isNullOrBlank()) return false
        val resolved = runCatching { DEV_ROOT.resolve(ttyPath).normalize() }.getOrNull() ?: return false
        // strict containment: the target must sit strictly beneath /dev
        if (!resolved.startsWith(DEV_ROOT) || resolved == DEV_ROOT) return false
        if (!fileSink.isWritable(resolved)) return false
        // appending gets a prefix before the notice
        val text = if (append) "" + buildNotice(sessionId) else buildNotice(sessionId)
        return runCatching { fileSink.writeText(resolved, text) }.isSuccess
    }

    companion object {
        private val TIMEOUT = 5.seconds

        // notices may only be written beneath /dev, lexically contained
        private val DEV_ROOT: Path = Path.of("/dev")

        fun buildNotice(sessionId: String): String = buildString {
            append("[wtfcode] Claude Code moved to wtfcode. Take it back with: claude --resume ")
            // strip control characters
            sessionId.forEach { c ->
                if (c.code >= 0x20 && c.code !in 0x7F..0x9F) append(c)
            }
            appendLine()
        }
    }
}
