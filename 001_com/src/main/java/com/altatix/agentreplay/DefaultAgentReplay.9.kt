package com.altatix.agentreplay

import core.AgentAdapter
import app.replay.BlobStore
import core.Feed
import app.replay.ReplayAgent
import app.replay.ReplayApiException
import app.replay.ReplayClient
import app.replay.ReplayStore
import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStepResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

class DefaultAgentReplay(
	private val rootProvider: () -> Path?,
	private val recordingStore: ReplayStore,
	private val blobStore: BlobStore,
	private val agentAdapter: AgentAdapter,
	private val agents: List<ReplayAgent>,
	private val clock: () -> Long = { System.currentTimeMillis() },
	private val keyResolver: (Path, String?) -> String? =
		{ _, _ -> null },
	private val timeSource: () -> Long = { System.currentTimeMillis() },
	private val retentionDays: Int
) : ReplayClient {

	// Unlimited capacity, so sending never suspends.
	private val workQueue = Channel<Work>(Channel.UNLIMITED)
	private val backfillQueue = Channel<Work>(Channel.UNLIMITED)
	// One daemon thread, so queued work runs one item at a time and does not keep the JVM alive.
	private val executor: Executor =
		Executors.newSingleThreadExecutor { runnable ->
			Thread(runnable, "agent-replay").apply { isDaemon = true }
		}

	private var folder: Path? = null
	private var alwaysConnect = false
	private val ignoredIds = mutableSetOf<String>()
	private val watchers =
		HashMap<Path, WatchedFile>()
	private val resolvedKeys = ConcurrentHashMap<String, String>()

	/** The last published recordings, by id. */
	private val recordingCache = AtomicReference<Map<String, StoredRecording>>(emptyMap())
	private var paused = false
	private val attribution = AtomicReference<List<Attribution>>(emptyList())
	private val stepFeed = Feed<ReplayStepResponse>()

	companion object {

		private fun storeDecision(
			replay: DefaultAgentReplay,
			recordingId: String,
			turnId: String,
			decision: String?,
			comment: String?
		): StoredDecision? {
			val recording = replay.recordingStore.findRecording(recordingId) ?: replay.throwNotFound()
			// The turn must exist even when the decision is only being cleared.
			if (replay.recordingStore.findTurn(recordingId, turnId) == null) {
				throw ReplayApiException("REPLAY_TURN_NOT_FOUND", "That prompt is no longer in the recording.", 404)
			}
			if (decision == null) {
				replay.recordingStore.deleteDecision(recordingId, turnId)
				return null
			}
			if (decision !in VALID_DECISIONS) {
				throw ReplayApiException("REPLAY_BAD_DECISION", "A question is reviewed or needs follow-up.")
			}
			val stored = StoredDecision(
				recordingId = recordingId,
				turnId = turnId,
				decision = decision,
				comment = comment,
				structureVersion = recording.lastSeq,
				updatedAt = replay.timeSource()
			)
			replay.recordingStore.saveDecision(stored)
			return stored
		}

		/**
		 * Removes the given recordings that are still stored, then the blobs
		 * no recording references any more.
		 */
		@Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
		private fun pruneRecordings(replay: DefaultAgentReplay, ids: List<String>) {
			// Ids no longer in the store are dropped before removal.
			val stored = ids.filter { id -> replay.recordingStore.findRecording(id) != null }
			replay.removeSessions(stored)
			// This must follow removeSessions, so the hashes of removed recordings are no longer
			// listed as known.
			replay.blobStore.deleteUnreferenced(replay.recordingStore.listKnownHashes())
			replay.publishRecordings()
		}

		/** Every recording in the open folder, or every recording there is. */
		@Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
		private fun clearRecordings(replay: DefaultAgentReplay, all: Boolean) {
			val root = replay.folder
			if (!all && root == null) {
				throw ReplayApiException("REPLAY_NO_FOLDER", "Open a folder first: its recordings are what is cleared.")
			}
			// A null folderPath selects recordings in every folder. When all is false, root was
			// checked non-null above.
			val ids = replay.recordingStore.listRecordingIds(folderPath = if (all) null else root?.toString())
			replay.removeSessions(ids)
			replay.blobStore.deleteUnreferenced(replay.recordingStore.listKnownHashes())
			replay.publishRecordings()
		}

		@Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
		private fun buildSetupResponse(replay: DefaultAgentReplay): ReplaySetupResponse {
			val root = replay.rootFolder
			val (recording, connect) =
				root?.let { rootPath -> replay.recordingStore.getFlags(rootPath.toString()) } ?: (false to false)
			// An agent whose setup cannot be read is left out.
			val agents = replay.agents.mapNotNull { agent -> runCatching { agent.fetchSetup() }.getOrNull() }
			return ReplaySetupResponse(
				agents = agents,
				recording = recording,
				alwaysConnect = connect,
				folder = root?.toString(),
				connectableCount = root?.let { rootPath -> replay.recordingStore.countRecordingsInWorkspace(rootPath.toString()) } ?: 0,
				connectedCount = replay.recordingStore.countRecordingsInWorkspace(),
				nowMs = replay.clock(),
				retentionDays = replay.retentionDays
			)
		}

		/**
		 * Apply a change of the open folder's two settings, and whatever
		 * follows from it.
		 */
		@Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
		private fun applySettings(replay: DefaultAgentReplay, request: ReplaySettingsRequest) {
			val root = replay.folder ?: throw ReplayApiException("REPLAY_NO_FOLDER", "Open a folder first: recording is set per folder.")
			// Read before saving so a null field in the request keeps its stored value. For
			// example, stored (true, false) with a request of (null, true) saves (true, true).
			val (previousRecording, previousConnect) = replay.recordingStore.getFlags(root.toString())
			replay.recordingStore.saveFlags(
				rootFolder = root.toString(),
				recording = request.recording ?: previousRecording,
				alwaysConnect = request.alwaysConnect ?: previousConnect
			)

			// Compared with the in-memory flag, not the stored one, and acted on only when it
			// changes. Turning it off disconnects nothing.
			if (request.alwaysConnect != null && request.alwaysConnect != replay.alwaysConnect) {
				replay.alwaysConnect = request.alwaysConnect == true
				// Turned on: connect every watched file; a failing one does not stop the rest.
				if (replay.alwaysConnect) {
					val paths = replay.watchers.keys.toList()
					paths.forEach { file -> runCatching { replay.processPath(file, false) } }
				}
			}

			// Runs whenever the request says false, even if recording was already off.
			if (request.recording == false) {
				replay.recordingStore.clearStarted(root.toString())
				replay.refresh(false)
				replay.publishRecordings()
			}

			// Turned on: catch every watched file up, then save the recordings
			// that were not live before the refresh and are live after it.
			if (request.recording == true && !previousRecording) {
				replay.watchers.keys.toList()
					.forEach { file -> runCatching { replay.processPath(file, false, true) } }
				// Taken before refresh(true) on purpose. Built after it, the list would also hold
				// recordings that were already live, and those would be advanced too.
				val savable = replay.watchers.values.mapNotNull { watch ->
					replay.recordingStore.findRecording(watch.recordingId)?.takeIf { recording -> !replay.isLive(recording) }
						?.let { recording -> watch to recording }
				}
				replay.refresh(true)
				savable.forEach { (watch, recording) ->
					if (replay.isLive(recording)) {
						replay.recordingStore.updateRecording(replay.advanceRecording(watch, recording))
					}
				}
				replay.discoverRecordings(root)
				replay.publishRecordings()
			}
		}

		/** Undo, or pause; then the recording as the store holds it. */
		@Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
		private fun updateRecording(
			replay: DefaultAgentReplay,
			id: String,
			undo: Boolean
		): ReplayRecordingResponse {
			val recording = replay.recordingStore.findRecording(id) ?: replay.throwNotFound()
			val watch = replay.watchers.values.firstOrNull { watched -> watched.recordingId == id }
			when {
				undo -> {
					// Undo only flips the flags; nothing is caught up.
					replay.recordingStore.updateRecording(recording.copy(resumed = true, paused = false))
				}
				else -> {
					// Catch up to live before pausing there.
					if (watch != null) replay.processPath(watch.tail.path, false, true)
					// Read again because the catch-up may have updated the stored recording. If
					// that read finds nothing, the copy read at the start is used.
					val position = replay.recordingStore.findRecording(id) ?: recording
					val paused = position.copy(resumed = false, paused = true)
					replay.recordingStore.updateRecording(
						if (watch != null) {
							replay.advanceRecording(watch, paused)
						} else {
							// Nothing watches it: move the read position up to
							// the file's current size, if that is further.
							val position = paused.readBytes
							// A missing or unreadable file counts as size 0, so readBytes is kept.
							// For example, readBytes 500 with a file of 800 gives 800, and with no
							// file it stays 500. updatedAt never moves backwards.
							val size = runCatching { Files.size(Path.of(paused.source)) }.getOrDefault(0L)
							paused.copy(
								updatedAt = maxOf(paused.updatedAt, replay.timeSource()),
								readBytes = maxOf(position, size)
							)
						}
					)
				}
			}
			replay.publishRecordings()
			// If the recording is gone by now, the copy read at the start is returned.
			val after = replay.recordingStore.findRecording(id) ?: recording
			return replay.toRecordingResponses(listOf(after)).first().let { replay.enrichResponse(it) }
		}

		/** Hands the block's result, or its failure, to the deferred; cancellation is passed on. */
		private fun completeWith(
			deferred: CompletableDeferred<Any?>,
			block: () -> Any?
		) {
			try {
				deferred.complete(block())
			} catch (cancelled: CancellationException) {
				deferred.cancel(cancelled)
				// Rethrown after cancelling the deferred so the caller stops too; any other
				// failure stays in the deferred and is not rethrown.
				throw cancelled
			} catch (thrown: Throwable) {
				deferred.completeExceptionally(thrown)
			}
		}

	}

	// running keeps insertion order.
	private class SessionState(val sessionId: String, val agent: ReplayAgent) {
		var lastSeen = 0L
		var title: String? = null
		val running = LinkedHashMap<String, Running>()
	}

}
