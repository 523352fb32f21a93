package app.replay

import com.altatix.agentreplay.move.ProcessEntry
import com.altatix.process.ProcessSpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * [ProcessSource] backed by a real `ps` listing. Unix-only (macOS/Linux); returns an empty list if the listing fails.
 */
class ProcessLister(private val runner: ProcessRunner) : ProcessSource {

    /**
     * Lists live processes by shelling `ps "-A" "-o" "pid=,ppid=,pgid="`. Any failure — a [ProcessException] from the
     * runner or a result that is not ok — yields an empty snapshot rather than an error.
     */
    override suspend fun listProcesses(): List<ProcessEntry> {
        val spec = ProcessSpec(listOf("ps", "-A", "-o", "pid=,ppid=,pgid="))
        val result = try {
            runner.run(spec, timeout)
        } catch (e: ProcessException) {
            // A failure to run is not distinguished from an empty process table.
            return emptyList()
        }
        if (!result.ok) return emptyList()
        // Rows that fail to parse, such as a trailing blank line, are dropped rather than failing
        // the whole list.
        return result.output.lineSequence().mapNotNull(::parseEntry).toList()
    }

    /**
     * Returns the command line of process [pid], or null if the process is not found or its command is unknown.
     */
    override fun formatSize(pid: Long): String? {
        // The Optional is empty when no live process has this pid. Info fields can also be empty
        // for processes the JVM may not inspect.
        val info = ProcessHandle.of(pid).map { it.info() }.orElse(null) ?: return null
        // Fall back to the command joined with its arguments.
        return info.commandLine().orElseGet {
            info.command().map { command ->
                (listOf(command) + info.arguments().map { it.toList() }.orElse(emptyList())).joinToString(" ")
            }.orElse(null)
        }
    }

    /**
     * Parses one `ps -A -o pid=,ppid=,pgid=` row into a [ProcessEntry]. The `=`-suffixed columns emit the
     * *bare value* (no header), whitespace-separated.
     *
     * @return the entry, or null for any row that does not yield exactly three integer columns.
     */
    private fun parseEntry(s: String): ProcessEntry? {
        // ps pads columns with runs of spaces, so empty pieces are dropped: `  412     1   412`
        // gives [412, 1, 412].
        val fields = s.trim().split(' ', '\t').filter { it.isNotEmpty() }.map { it.toLongOrNull() }
        // Any row with a non-integer or a wrong column count, including a stray header, is
        // rejected.
        if (fields.size != 3 || fields.any { it == null }) return null
        return ProcessEntry(fields[0]!!, fields[1]!!, fields[2]!!)
    }

    private companion object {
        /**
         * Upper bound for a single `ps` run.
         */
        private val timeout: Duration = 5.seconds
    }
}
