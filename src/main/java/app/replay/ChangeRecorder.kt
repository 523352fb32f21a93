package app.replay

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.reconstruct.CommitLine
import com.altatix.agentreplay.reconstruct.FileText
import com.altatix.agentreplay.reconstruct.ReportedChange
import java.nio.file.Path

/**
 * Rebuilds a session's file versions from what its transcript shows: whole-file reads, edits,
 * and the changes Bash calls report. It keeps what it knows of each file's text, so a reported
 * diff can be turned into the text before and after.
 */
class ChangeRecorder(
    private val root: Path?,
    private val commits: LineSource,
) {
    private val files = HashMap<Path, FileText>()

    private fun known(path: Path): FileText = files[path] ?: FileText.Unknown

    /**
     * A whole-file read. It gives a version only when it shows a text other than the one known,
     * since the file then changed out of sight.
     */
    fun recordRead(path: Path, text: String, stepId: String, at: Long): List<ReplayRead> {
        val file = path.normalize()
        val before = known(file)
        files[file] = FileText.Known(text)
        return when {
            before is FileText.Known && before.text != text -> listOf(ReplayRead.Edit(file, stepId, at, before.text, true, text))
            before is FileText.Absent -> listOf(ReplayRead.Edit(file, stepId, at, null, true, text))
            else -> emptyList()
        }
    }

    /** An edit whose result told the text after; a before the result left out is taken from what is known. */
    fun recordChange(path: Path, stepId: String, at: Long, before: String?, beforeKnown: Boolean, after: String?): List<ReplayRead> {
        val file = path.normalize()
        val known = known(file)
        files[file] = after?.let { FileText.Known(it) } ?: FileText.Unknown
        if (beforeKnown || known is FileText.Unknown) return listOf(ReplayRead.Edit(file, stepId, at, before, beforeKnown, after))
        return listOf(ReplayRead.Edit(file, stepId, at, (known as? FileText.Known)?.text, true, after))
    }

    /**
     * A Bash call: each reported change gives a version, its text after rebuilt from the text
     * known before; commits the output names are read back for the files known. A run that did
     * not finish may go on changing files, so after it nothing is known any more.
     */
    fun recordCommand(
        stepId: String,
        command: String,
        cwd: Path?,
        at: Long,
        unfinished: Boolean,
        changes: List<ReportedChange>,
        output: String,
    ): List<ReplayRead> {
        val out = changes.map { change -> reported(change, cwd, stepId, at) }.toMutableList()
        // Commit lines are looked for only in what a git command printed.
        if ("git" in command) {
            for (commit in CommitLine.parseLines(output)) {
                for ((file, before) in files.entries.toList()) {
                    val text = commits.text(commit.id, file) ?: continue
                    files[file] = FileText.Known(text)
                    // A file checked out anew (a revert, a cherry-pick) changed; a committed one did not.
                    when {
                        before is FileText.Known && before.text != text -> out += ReplayRead.Edit(file, stepId, at, before.text, true, text)
                        before is FileText.Absent -> out += ReplayRead.Edit(file, stepId, at, null, true, text)
                    }
                }
            }
        }
        if (unfinished) files.replaceAll { _, _ -> FileText.Unknown }
        return out
    }

    private fun reported(change: ReportedChange, cwd: Path?, stepId: String, at: Long): ReplayRead.Edit {
        val file = (cwd ?: root)?.resolve(change.path)?.normalize() ?: change.path.normalize()
        val known = known(file)
        if (change.deleted) {
            files[file] = FileText.Absent
            return ReplayRead.Edit(file, stepId, at, (known as? FileText.Known)?.text, known !is FileText.Unknown, deleted = true)
        }
        // A created file starts empty; otherwise the hunks apply to the known text, if any.
        val before = if (change.created) "" else (known as? FileText.Known)?.text
        val after = before?.let { text -> change.hunks?.let { PatchApplier.applyPatch(text, it) } }
        files[file] = after?.let { FileText.Known(it) } ?: FileText.Unknown
        return if (change.created) {
            ReplayRead.Edit(file, stepId, at, null, true, after)
        } else {
            ReplayRead.Edit(file, stepId, at, before, before != null, after)
        }
    }
}
