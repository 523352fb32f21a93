package com.altatix.agentreplay

import com.altatix.agentreplay.reader.Diffs
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredVersion
import com.altatix.client.response.FileChangeResponse
import java.nio.file.Files
import java.nio.file.Path

class DefaultAgentReplay internal constructor(
  private val store: ReplayStore,
  private val blobs: BlobStore,
  private val headText: (Path, String) -> String?,
  private val now: () -> Long,
  private val active: HashMap<String, Active>,
) : AgentReplay {

  /** Workspace root, or null when none is set. */
  private var folder: Path? = null

  // --- file changes ---

  private fun onChanges(changes: List<FileChangeResponse>) {
    val root = folder ?: return
    for (change in changes) {
      if (change.directory || change.path.isBlank()) continue
      val state = pick(change.path) ?: continue
      var r = store.recording(state.recordingId) ?: continue
      if (!kept(r)) continue
      val abs = root.resolve(change.path).normalize()
      val after = if (change.kind == "deleted" || !Files.exists(abs)) Text.Gone else disk(abs)
      // Attribute the change to a running edit of the same path, else to any running command, else
      // to no step.
      val last = state.running.values.firstOrNull {
        it.category == "edit" && it.path == change.path
      } ?: state.running.values.firstOrNull { it.category == "command" }
      val before = r.lastSeq
      // A non-positive change time falls back to the current clock.
      r = version(
        r,
        state,
        change.path,
        change.at.takeIf { it > 0 } ?: now(),
        last?.id,
        after,
        null,
        change.kind == "created",
      ) { headText(root, change.path) }
      // lastSeq only advances when a new version was inserted, so repeats and amendments skip the
      // save and the publish.
      if (r.lastSeq != before) {
        store.update(r.copy(updatedAt = maxOf(r.updatedAt, now())))
        publishLater()
      }
    }
  }

  private fun pick(path: String): Active? {
    val at = now()
    // A session counts as live while it has running steps or was active within the last 20000 ms.
    // It is chosen by a running edit of this path, then by any running command, then by the latest
    // activity.
    val live = active.values.filter { it.running.isNotEmpty() || at - it.lastAt <= 20000L }
    return live.firstOrNull { s -> s.running.values.any { it.category == "edit" && it.path == path } }
      ?: live.firstOrNull { s -> s.running.values.any { it.category == "command" } }
      ?: live.maxByOrNull { it.lastAt }
  }

  // Reads a file's text; files over 4 MiB, unreadable files and files with a NUL byte
  // in their first 8000 bytes are recorded by size only.
  private fun disk(file: Path): Text {
    if (!Files.isRegularFile(file)) return Text.Gone
    val size = runCatching { Files.size(file) }.getOrDefault(0L)
    if (size > 4194304L) return Text.NotKept(size)
    val bytes = runCatching { Files.readAllBytes(file) }.getOrNull() ?: return Text.NotKept(size)
    if (bytes.take(8000).any { it == 0.toByte() }) return Text.NotKept(size)
    return Text.Kept(String(bytes, Charsets.UTF_8))
  }

  /**
   * The per-file change log for one file: orders the file's events and stores the
   * kept before/after sides plus the delta.
   *
   * @param head returns the file's baseline text; invoked only when no earlier version
   *   exists and the before text is not already known.
   */
  private fun version(
    r: StoredRecording,
    state: Active,
    path: String,
    at: Long,
    stepId: String?,
    after: Text,
    logBefore: String?,
    knownBefore: Boolean,
    head: () -> String?,
  ): StoredRecording {
    val existing = store.version(r.id, path)
    val kept = after as? Text.Kept
    val afterHash = kept?.let { blobs.put(it.text) }

    if (existing != null) {
      // A repeat is a second delete or an identical kept after text. A size-only after has no hash
      // and never counts as a repeat.
      val noop = if (after is Text.Gone) existing.kind == "delete"
      else afterHash != null && existing.afterHash == afterHash
      if (noop) {
        // A repeat adds no sequence number. It only fills in a missing step id or upgrades an
        // unknown before side.
        if ((existing.stepId == null && stepId != null) || (!existing.beforeKnown && knownBefore)) {
          val now0 = existing.copy(stepId = existing.stepId ?: stepId)
          val merged =
            if (!existing.beforeKnown && knownBefore) {
              val (_, added, removed) = Diffs.lines(logBefore, (after as? Text.Kept)?.text)
              now0.copy(
                kind = if (logBefore == null) "add" else "update",
                beforeBlob = logBefore?.let { blobs.put(it) },
                beforeKnown = true,
                added = added,
                removed = removed,
              )
            } else now0
          store.amend(merged)
        }
        return r
      }
    }

    val before: String?
    val beforeKnown: Boolean
    when {
      existing != null -> {
        // With an earlier version, the before side is its after text. After a delete it is known
        // to be absent.
        before = existing.afterHash?.let { blobs.get(it) }
        beforeKnown = existing.kind == "delete" || existing.afterHash != null
      }
      knownBefore -> { before = logBefore; beforeKnown = true }
      else -> {
        val h = head()
        if (h != null) { before = h; beforeKnown = true } else { before = null; beforeKnown = false }
      }
    }

    // Nothing tracked yet and the file is absent both before and after: drop it.
    if (existing == null && after is Text.Gone && beforeKnown && before == null) return r

    val kind =
      when {
        after is Text.Gone -> "delete"
        beforeKnown && before == null -> "add"
        else -> "update"
      }
    // Line counts need both sides. An unknown before or a size-only after records zero added and
    // removed.
    val (_, added, removed) =
      if (beforeKnown && after !is Text.NotKept) Diffs.lines(before, (after as? Text.Kept)?.text)
      else Triple("", 0, 0)

    val seq = r.lastSeq + 1
    store.insertVersion(
      StoredVersion(
        recordingId = r.id,
        seq = seq,
        at = at,
        path = path,
        kind = kind,
        stepId = stepId,
        beforeBlob = before?.let { blobs.put(it) },
        beforeKnown = beforeKnown,
        afterHash = afterHash,
        afterSize = (after as? Text.NotKept)?.size,
        added = added,
        removed = removed,
      )
    )
    // The turn's lastSeq only moves forward.
    state.turnId?.let { tid ->
      store.turn(r.id, tid)?.let { t -> store.saveTurn(t.copy(lastSeq = maxOf(t.lastSeq, seq))) }
    }
    // updatedAt never moves backwards, even for a back-dated change.
    return r.copy(updatedAt = maxOf(r.updatedAt, at), lastSeq = seq)
  }
}
