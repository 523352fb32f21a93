package example

import com.altatix.agentreplay.DefaultAgentReplay
import com.altatix.client.request.ReplaySettingsRequest
import java.nio.file.Path
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Follows a project folder: `Example <data folder> <project folder>`. Records what the agents do
 * there (their logs are read from CLAUDE_CONFIG_DIR and CODEX_HOME, as the library does) and
 * prints each live recording and its steps as they arrive, until stopped.
 */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: Example <data folder> <project folder>" }
    val folder = Path.of(args[1]).toAbsolutePath()
    val replay = DefaultAgentReplay.create(Path.of(args[0])) { folder }
    replay.start()
    runBlocking {
        replay.settings(ReplaySettingsRequest(recording = true))
        println("recording ${folder}; stop with Ctrl-C")
        val followed = HashSet<String>()
        replay.live.collect { recordings ->
            for (recording in recordings) {
                println("recording ${recording.id} [${recording.agent}] ${recording.title} (${recording.status})")
                if (followed.add(recording.id)) launch {
                    replay.followSteps(recording.id, 0).collect { (_, step) ->
                        println("  ${recording.id} step ${step.seq} ${step.item.kind}: ${step.item.summary ?: step.item.path ?: ""}")
                    }
                }
            }
        }
    }
}
