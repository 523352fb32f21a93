package com.altatix.agentreplay

import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.RawLog
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.git.GitRepository
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

public class DefaultAgentReplay : AgentReplay {

	private val root: () -> Path
	private val store: ReplayStore
	private var folder: Path? = null
	private val history: AtomicReference<Map<String, StoredRecording>>

	@Volatile private var linked: (String, String) -> String?

	private class Active(val recordingId: String, val source: AgentLogSource) {
		var lastAt: Long = 0L
		var turnId: String? = null
		// LinkedHashMap keeps entries in insertion order.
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
		/** The closing notice of a replay, carrying why it ended. */
		fun end(reason: String): ReplayStepResponse =
			ReplayStepResponse(
				-1L, 0L,
				AgentItemResponse(id = "end", label = "", type = "notice", detail = reason, timestamp = 0L)
			)

		/** Contents of [path] at HEAD of the repository holding [folder]; null when there is none or git fails. */
		fun gitHead(folder: Path, path: String): String? =
			runCatching {
				// use closes the repository on every path, including when head or text throws.
				GitRepository.find(folder)?.use { repo ->
					repo.head()?.let { repo.text(it, path) }
				}
			}.getOrNull()

		fun create(dataDir: Path, root: () -> Path): DefaultAgentReplay {
			val home = dataDir.resolve("replay")
			// The database sits beside the replay folder rather than inside it, so its size is
			// added separately from size(home).
			val db = dataDir.resolve("replay.db")
			val store = ReplayStore.open(db)
			return DefaultAgentReplay(
				root, store, BlobStore(home.resolve("blobs")), RawLog(home.resolve("raw")),
				// Disk footprint: the replay folder plus the database and its WAL/SHM side files.
				diskUsage = {
					size(home) + listOf(db, Path.of("$db-wal"), Path.of("$db-shm")).sumOf {
						// A missing or unreadable file counts as zero, so absent WAL or SHM side
						// files never fail the whole total.
						runCatching { Files.size(it) }.getOrDefault(0L)
					}
				},
			)
		}

		private fun size(folder: Path): Long =
			if (!Files.isDirectory(folder)) {
				0L
			} else {
				// The walk stream holds open directory handles, and use closes them.
				Files.walk(folder).use { files ->
					files.filter { Files.isRegularFile(it) }
						.mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
						.sum()
				}
			}
	}

	private class Followed(
		val source: AgentLogSource,
		val recordingId: String,
		val tail: TranscriptTail,
		var reader: TranscriptReader,
		var recordedTo: Long,
		val places: HashMap<String, String> = HashMap(),
	) {
		var lastWhere: String? = null
		var history: Boolean = false
		var title: String? = null
		var aiTitle: Boolean = false
		var at: Long = 0L
		var lastSeq: Long = 0L
		val seqs = HashMap<String, Long>()
		var headed: Boolean = false
	}
}
