package com.altatix.agentreplay

import app.replay.AgentContext
import app.replay.BlobStore
import app.replay.GitRepository
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.ReplayClient
import app.replay.ReplayReader
import app.replay.ReplayStore
import app.replay.SourceFactory
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayStepResponse
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Storage size, clock and enabled flag are functions, so each use reads a fresh value.
 */
class DefaultAgentReplay(
    private val rootProvider: () -> Path,
    private val store: ReplayStore,
    private val blobs: BlobStore,
    private val recordings: RecordingStore,
    private val sources: List<SessionSource>,
    private val storageBytes: () -> Long,
    private val readFile: (Path, String) -> String? = { root, file -> readAtHead(root, file) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val enabled: () -> Boolean = { true },
) : ReplayClient {

    private var alive = false
    private val labels = ConcurrentHashMap<String, String>()
    private var lastScanAt = 0L
    private var recordingOn = false
    private val attributions = AtomicReference<List<Attribution>>(emptyList())
    private var closed = false

    private class ActiveSession(val id: String, val agent: ReplayAgent) {
        var lastAt: Long = 0L
        var current: String? = null
        /**
         * Insertion order is kept, so running entries iterate oldest first.
         */
        val running = LinkedHashMap<String, Running>()
    }

    private data class Attribution(
        val agent: String,
        val name: String,
        val lastAt: Long,
        val editing: Set<String>,
        val commanding: Boolean,
    )

    companion object {
        // Closing marker step carrying a notice text.
        fun endStep(message: String): ReplayStepResponse =
            ReplayStepResponse(
                -1L,
                0L,
                AgentItemResponse(
                    id = "end",
                    sessionId = "",
                    kind = "notice",
                    text = message,
                    timestamp = 0L,
                ),
            )

        // Content of a file at the repository's current head, or null when there is none.
        fun readAtHead(root: Path, file: String): String? =
            runCatching {
                // Any failure to open the repository, resolve head or read the file yields null
                // rather than throwing, as does a folder with no repository or no head commit.
                GitRepository.open(root)?.use { repo ->
                    repo.head()?.let { revision -> repo.read(revision, file) }
                }
            }.getOrNull()

        /**
         * The database file sits beside the replay folder, not inside it, which is why the storage
         * total adds it and its side files separately.
         */
        fun create(dataDir: Path, context: AgentContext, rootProvider: () -> Path): DefaultAgentReplay {
            val replayDir = dataDir.resolve("replay")
            val databaseFile = dataDir.resolve("replay.db")
            val store = ReplayStore.open(databaseFile)
            val blobs = BlobStore(replayDir.resolve("blobs"))
            val recordings = RecordingStore(replayDir.resolve("raw"))
            return DefaultAgentReplay(
                rootProvider,
                store,
                blobs,
                recordings,
                SourceFactory.create(context),
                {
                    // The replay folder plus the database and its WAL/SHM side files.
                    directorySize(replayDir) +
                        listOf(databaseFile, Path.of("$databaseFile-wal"), Path.of("$databaseFile-shm"))
                            .sumOf { file -> runCatching { Files.size(file) }.getOrDefault(0L) }
                },
            )
        }

        private fun directorySize(dir: Path): Long {
            // A missing or non-directory path counts as zero bytes.
            if (!Files.isDirectory(dir)) return 0L
            var total = 0L
            // A walk error stops the walk, but the bytes counted up to that point are still
            // returned, so the result can be an undercount rather than a failure.
            runCatching {
                Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // Only regular entries reach visitFile, so directory entries add nothing;
                        // symbolic links are not followed and count at their own attribute size.
                        total += attrs.size()
                        return FileVisitResult.CONTINUE
                    }
                })
            }
            return total
        }
    }

    private class Tailed(
        val agent: ReplayAgent,
        val sessionId: String,
        val tail: TranscriptTail,
        var reader: ReplayReader,
        var position: Long,
        val ids: HashMap<String, String> = HashMap(),
    ) {
        var lastLine: String? = null
        var announced = false
        var title: String? = null
        var model: String? = null
        var active = false
        var startedAt = 0L
        var updatedAt = 0L
        val times = HashMap<String, Long>()
        var done = false
    }

    private data class Running(val id: String, val category: String, val path: String?)

    private data class Seen(
        val folder: Path?,
        val recordingOn: Boolean,
        val drivers: Map<String, Map<String, SessionDriver>>,
    )

    // NotKept carries only a byte size, no text.
    private sealed interface Text {
        data class Kept(val text: String) : Text

        data object Gone : Text

        data class NotKept(val size: Long) : Text
    }
}
