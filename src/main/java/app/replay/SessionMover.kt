package app.replay

import com.altatix.agentreplay.move.LaunchFlags
import com.altatix.agentreplay.move.MoveOutcome
import com.altatix.agentreplay.move.MovePreview
import com.altatix.agentreplay.move.ProcessIdentity
import com.altatix.agentreplay.source.ClaudeSessionFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

/**
 * Moves a Claude Code session out of the terminal that holds it: asks (or forces) that Claude Code
 * to exit and reports what was stopped.
 */
class SessionMover(
  private val homeDir: Path,
  private val claudeCheck: (ProcessHandle) -> Boolean,
  private val terminal: SessionNotifier,
  private val processes: ProcessSource,
  /**
   * Resolves a pid to a process handle, or null when there is none.
   */
  private val processLookup: (Long) -> ProcessHandle? = { ProcessHandle.of(it).orElse(null) },
  private val exitTimeout: Duration = DEFAULT_EXIT_TIMEOUT,
  private val confirmTimeout: Duration = DEFAULT_CONFIRM_TIMEOUT,
) : MoveService {
  override suspend fun previewMove(sessionId: String): MovePreview {
    val (live, flags, identity) =
      runInterruptible(Dispatchers.IO) { snapshotForPreview(sessionId) }
    val shell = live.status == "shell"
    // Other processes in the group are described only when a shell command is in the foreground;
    // otherwise the list is empty.
    val others =
      if (shell) ProcessGroupDescriber(processes).describeOtherProcesses(live.session.pid) else emptyList()
    return MovePreview(flags = flags, process = identity, endsAtOnce = shell, background = others)
  }

  override suspend fun moveAndLaunch(
    sessionId: String,
    force: Boolean,
    identity: ProcessIdentity?,
    confirm: ((LaunchFlags, Boolean) -> Boolean)?,
  ): MoveOutcome {
    // Re-read the session as it is now; with an identity, it must still be the same process.
    val (file, snapIdentity, flags) =
      runInterruptible(Dispatchers.IO) { snapshotForMove(sessionId, identity) }
    val shell = file.status == "shell"
    if (confirm != null) {
      // The caller confirms the launch flags before anything is stopped; a refusal stops nothing.
      val allowed = runInterruptible(Dispatchers.IO) { confirm(flags, shell) }
      if (!allowed) {
        throw moveError("MOVE_PREVIEW_STALE", "How Claude Code was started changed since you were shown it. Look at what it will carry over, then confirm again.")
      }
    }
    // Read what is running before anything is stopped.
    val command = terminal.probe(file.pid)
    val others = ProcessGroupDescriber(processes).describeOtherProcesses(file.pid)
    // The caller's identity wins over the fresh snapshot, so the stop is checked against the
    // process the caller was shown. Without one, the snapshot's identity still catches pid reuse
    // before the stop.
    val resolvedIdentity = identity ?: snapIdentity
    val stopTarget =
      runInterruptible(Dispatchers.IO) {
        verifyLiveSession(file, sessionId, requireIdle = true, identity = resolvedIdentity)
      }
    val nowShell = stopTarget.status == "shell"
    // The confirm callback was given the earlier shell flag, and the shell state also decides
    // between forcible and normal stop. A change means the confirmation no longer matches what
    // would happen.
    if (nowShell != shell) {
      throw moveError("MOVE_PREVIEW_STALE", "What the terminal is doing changed since you were shown the move. Look at it again, then confirm.")
    }
    // A forced quit needs the identity of the process it is aimed at.
    if (force && identity == null) {
      throw moveError("MOVE_CHANGED", "Force quit is only for the Claude Code that did not exit when asked. Ask it to exit again first.")
    }
    // A forced quit, or a terminal running a shell command, is stopped forcibly; otherwise the
    // process is asked to exit normally.
    if (force || nowShell) stopTarget.process.destroyForcibly() else stopTarget.process.destroy()
    // Wait up to exitTimeout for the process to exit.
    val exited = withTimeoutOrNull(exitTimeout) { stopTarget.process.onExit().await() } != null
    return MoveOutcome(
      moved = exited,
      forced = force,
      process = snapIdentity,
      flags = flags,
      background = others,
      tty = command,
      backgroundAlive = nowShell,
      killed = force || nowShell,
    )
  }

  /**
   * Has the notifier write the notice for [sessionId] to the terminal at [ttyPath], bounded by
   * [confirmTimeout]. Returns whether it landed; a timeout counts as not landed.
   */
  override suspend fun moveFile(ttyPath: String, sessionId: String, append: Boolean): Boolean =
    withTimeoutOrNull(confirmTimeout) {
      // runInterruptible lets the timeout interrupt a blocking write. A plain blocking call would
      // run past confirmTimeout before withTimeoutOrNull could return.
      runInterruptible(Dispatchers.IO) { terminal.writeNotice(ttyPath, sessionId, append) }
    } ?: false

  /**
   * The live session, its launch flags and its process identity, for a preview.
   */
  private fun snapshotForPreview(sessionId: String): Triple<LiveSession, LaunchFlags, ProcessIdentity> {
    // A preview does not require an idle status.
    val live = verifyLiveSession(findOpenSession(sessionId).session, sessionId, requireIdle = false)
    // Arguments the OS does not report reach the parser as null argv.
    return Triple(live, launchFlagsOf(live.process, live.session), identityOf(live.process))
  }

  private fun snapshotForMove(
    sessionId: String,
    identity: ProcessIdentity?,
  ): Triple<ClaudeSessionFile, ProcessIdentity, LaunchFlags> {
    val resolved = findOpenSession(sessionId, identity)
    val current = identityOf(resolved.process)
    // findOpenSession falls back to other candidates when none matches the identity, so this check
    // is what refuses a different process holding the session.
    if (identity != null && !identity.sameAs(current)) {
      throw moveError("MOVE_CHANGED", "The terminal now has another Claude Code open for this session, so nothing was stopped.")
    }
    return Triple(resolved.session, current, launchFlagsOf(resolved.process, resolved.session))
  }

  /** A session file and the live process that holds it. */
  private class ResolvedSession(val session: ClaudeSessionFile, val process: ProcessHandle)

  /** A verified live session and its process. */
  private class LiveSession(val process: ProcessHandle, val session: ClaudeSessionFile) {
    val status: String? get() = session.status
  }

  /**
   * Re-reads the session's file and accepts it only when it still names [sessionId] on a live,
   * interactive cli process that looks like Claude Code. With [requireIdle], the status must also
   * be idle or shell.
   */
  private fun verifyLiveSession(
    file: ClaudeSessionFile,
    sessionId: String,
    requireIdle: Boolean,
    /**
     * When set, the process must still have this identity.
     */
    identity: ProcessIdentity? = null,
  ): LiveSession {
    // Re-read the file rather than trusting the caller's copy.
    val current =
      ClaudeSessionFile.readFile(sessionsDir().resolve("${file.pid}.json"))
        ?: throw moveError("MOVE_NOT_OPEN", "Claude Code is not open in a terminal with this session any more.")
    // A pid with no handle and a dead process are both treated as not open.
    val process =
      processLookup(current.pid)?.takeIf { it.isAlive }
        ?: throw moveError("MOVE_NOT_OPEN", "Claude Code is not open in a terminal with this session any more.")
    // The file named after the old pid can be rewritten by another process. Its pid must match
    // before anything is stopped.
    if (current.pid != file.pid) {
      throw moveError("MOVE_CHANGED", "The terminal now has another Claude Code open for this session, so nothing was stopped.")
    }
    // The same pid may now belong to another process.
    if (identity != null && !identity.sameAs(identityOf(process))) {
      throw moveError("MOVE_CHANGED", "The terminal now has another Claude Code open for this session, so nothing was stopped.")
    }
    if (current.sessionId != sessionId) {
      throw moveError("MOVE_CHANGED", "The terminal now has another session open, so nothing was stopped.")
    }
    if (current.entrypoint != "cli" || current.kind != "interactive") {
      throw moveError("MOVE_NOT_TERMINAL", "This session is not open in a terminal Claude Code of yours (an editor or a background session holds it), so it cannot be moved.")
    }
    if (!claudeCheck(process)) {
      throw moveError("MOVE_NOT_CLAUDE", "The process that has this session open does not look like Claude Code any more, so nothing was stopped.")
    }
    // This check also runs for a forced move, so a machine without normal termination refuses
    // every move.
    if (!process.supportsNormalTermination()) {
      throw moveError("MOVE_UNSUPPORTED", "This machine cannot ask a process to exit normally.")
    }
    // A missing status and any status not listed below are both refused. Only "idle" and "shell"
    // let a stop go ahead.
    if (requireIdle) {
      val status = current.status ?: throw moveError("MOVE_UNKNOWN_STATUS", "Claude Code did not say what it is doing, so nothing was stopped.")
      // Busy or waiting refuses the move; idle and shell allow it.
      when (status) {
        "idle" -> Unit
        "shell" -> Unit
        "busy", "waiting" -> throw moveError("MOVE_WORKING", "Claude Code is working again in your terminal. It moves when it is done.")
        else -> throw moveError("MOVE_UNKNOWN_STATUS", "Claude Code did not say what it is doing, so nothing was stopped.")
      }
    }
    return LiveSession(process, current)
  }

  /** The process's pid and start time in epoch milliseconds, or null when the OS does not report it. */
  private fun identityOf(handle: ProcessHandle): ProcessIdentity = ProcessIdentity(
    pid = handle.pid(),
    startedAt = handle.info().startInstant().map { it.toEpochMilli() }.orElse(null),
  )

  /** Launch flags parsed from the process's arguments and the session's working directory. */
  private fun launchFlagsOf(handle: ProcessHandle, file: ClaudeSessionFile): LaunchFlags =
    LaunchArgParser.parse(
      args = handle.info().arguments().map { it.toList() }.orElse(null),
      cwd = file.cwd,
    )

  /**
   * The open Claude Code for this session. With [identity], a candidate with that process identity
   * whose file still names its pid is preferred. Otherwise, or when none matches, an interactive
   * cli holder named by its own pid file that looks like Claude Code is picked, else the first
   * candidate.
   */
  private fun findOpenSession(sessionId: String, identity: ProcessIdentity? = null): ResolvedSession {
    // A missing sessions directory means no session is open, not an I/O failure.
    if (!Files.isDirectory(sessionsDir())) throw moveError("MOVE_NOT_OPEN", "Claude Code is not open in a terminal with this session any more.")
    // Each candidate's file is read once, and its process is looked up from that same reading.
    val candidates =
      Files.list(sessionsDir()).use { stream ->
        stream
          .filter(::isJsonFile)
          .sorted()
          .toList()
          .mapNotNull { path ->
            val parsed = ClaudeSessionFile.readFile(path) ?: return@mapNotNull null
            if (parsed.sessionId != sessionId) return@mapNotNull null
            val proc = processLookup(parsed.pid) ?: return@mapNotNull null
            if (!proc.isAlive) return@mapNotNull null
            Triple(path, parsed, proc)
          }
      }
    if (candidates.isEmpty()) {
      throw moveError("MOVE_NOT_OPEN", "Claude Code is not open in a terminal with this session any more.")
    }
    val open =
      identity?.let { wanted ->
        candidates.firstOrNull { (_, file, proc) ->
          wanted.sameAs(identityOf(proc)) && isSameSession(file, sessionsDir().resolve("${file.pid}.json"))
        }
      }
        ?: candidates.firstOrNull { (path, file, proc) ->
          path.name == "${file.pid}.json" && file.entrypoint == "cli" && file.kind == "interactive" && claudeCheck(proc)
        }
        ?: candidates.first()
    return ResolvedSession(open.second, open.third)
  }

  /**
   * Whether the file at [path] still names [file]'s pid.
   */
  private fun isSameSession(file: ClaudeSessionFile, path: Path): Boolean {
    // An unreadable or vanished file counts as not the same session.
    val now = ClaudeSessionFile.readFile(path) ?: return false
    return now.pid == file.pid
  }

  // The suffix check is case-sensitive, so "X.JSON" is ignored.
  private fun isJsonFile(path: Path): Boolean = path.name.endsWith(".json")

  private fun sessionsDir(): Path = homeDir.resolve("sessions")

  // Every move error is reported with HTTP status 409.
  private fun moveError(
    code: String,
    message: String,
  ): ReplayApiException = ReplayApiException(code, message, 409)

  companion object {
    private val DEFAULT_EXIT_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)
    private val DEFAULT_CONFIRM_TIMEOUT = 2.toDuration(DurationUnit.SECONDS)
  }
}
