package app.replay

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs a command with a time limit and reports whether it ended well and what it printed. */
class ProcessRunner {
    /** The end of a run: [ok] when the command exited with 0, and its standard output. */
    class Result(val ok: Boolean, val output: String)

    /**
     * Runs [spec] and waits up to [timeout] for it to end. Throws [ProcessException] when the
     * command cannot be started or outlives [timeout]; either way no process is left running.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): Result = runInterruptible(Dispatchers.IO) {
        val process = try {
            ProcessBuilder(spec.command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            throw ProcessException("Could not run ${spec.command.firstOrNull()}", e)
        }
        try {
            // The output is read beside the wait, so a full pipe cannot hold the command up.
            val output = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().decodeToString() }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessException("${spec.command.firstOrNull()} did not end within $timeout")
            }
            Result(process.exitValue() == 0, output.get())
        } finally {
            process.destroyForcibly()
        }
    }
}
