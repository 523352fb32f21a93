/*
 * Checks three pieces of change reconstruction. ChangeRecorder turns a command's reported changes
 * into Edit events, tracking what it knows of each file's text across steps. PatchApplier applies
 * a hunk to text or returns null when it does not fit. CommitLine finds "[branch hash] subject"
 * lines in command output.
 */
package app.replay

import com.altatix.agentreplay.reader.ReplayRead.Edit
import com.altatix.agentreplay.reconstruct.CommitLine
import com.altatix.agentreplay.reconstruct.Hunk
import com.altatix.agentreplay.reconstruct.ReportedChange
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ReconstructTest {
    private val w = Path.of("/w")
    private val a = Path.of("/w/a")

    private fun change(path: String, vararg lines: String, created: Boolean = false, deleted: Boolean = false) =
        ReportedChange(Path.of(path), created, deleted, if (deleted) null else listOf(Hunk(if (created) 0 else 1, lines.count { it[0] != '+' }, 1, lines.count { it[0] != '-' }, lines.toList())))

    @Test fun changeRecorderRules() {
        // The line source knows one file at one commit: /w/a at abc1234 holds "two\n".
        val recorder = ChangeRecorder(w, LineSource { commit, file -> if (commit == "abc1234" && file == a) "two\n" else null })
        fun bash(step: String, change: ReportedChange) = recorder.recordCommand(step, "sed -i", w, 0, false, listOf(change), "")
        // An unknown file: neither side is known.
        assertEquals(listOf(Edit(a, "s1", 0, null, false, null)), bash("s1", change("a", "-x", "+y")))
        // A created, then a deleted file.
        assertEquals(listOf(Edit(Path.of("/w/n"), "s2", 0, null, true, "hi\n")), bash("s2", change("n", "+hi", created = true)))
        // The creation recorded a before that is known but null, so the deletion that follows
        // knows "hi\n" as its before.
        assertEquals(listOf(Edit(Path.of("/w/n"), "s3", 0, "hi\n", true, deleted = true)), bash("s3", change("n", deleted = true)))
        // Hunks that do not apply leave the text after unknown, and the next change's before too.
        recorder.recordRead(a, "one\n", "r1", 0)
        // After a read of "one\n", a hunk removing "other" fails to apply. The before stays known
        // but the after becomes null, so s5's before is unknown even though its "-one" would have
        // matched.
        assertEquals(listOf(Edit(a, "s4", 0, "one\n", true, null)), bash("s4", change("a", "-other", "+x")))
        assertEquals(listOf(Edit(a, "s5", 0, null, false, null)), bash("s5", change("a", "-one", "+x")))
        // A commit the output names is read back; the file checked out anew changed.
        recorder.recordRead(a, "one\n", "r2", 0)
        // A fresh read makes the before known again. The commit named in the output is then read
        // back through the line source to give the after.
        assertEquals(listOf(Edit(a, "s6", 0, "one\n", true, "two\n")), recorder.recordCommand("s6", "git revert HEAD", w, 0, false, emptyList(), "[main abc1234] Revert"))
    }

    @Test fun patchApplierRules() {
        fun apply(text: String, vararg lines: String) = PatchApplier.applyPatch(text, listOf(Hunk(1, 2, 1, 2, lines.toList())))
        // The removed line "x" does not match "b", so applying fails with null.
        assertNull(apply("a\nb\n", " a", "-x", "+c"))
        // Hunk lines keep their '\r', and the result keeps the CRLF endings.
        assertEquals("a\r\nc\r\n", apply("a\r\nb\r\n", " a\r", "-b\r", "+c\r"))
        // The marker follows "-b", so only the old text lacked a final newline; the added "c" gets
        // one.
        assertEquals("a\nc\n", apply("a\nb", " a", "-b", "\\ No newline at end of file", "+c"))
    }

    @Test fun commitLinesAreParsed() {
        val text = "[main 1a2b3c4] Fix\r\nnoise\n[detached HEAD abcdef0] Two words\n[main zzz] Not hex"
        // The trailing '\r' is dropped from "Fix", and a branch of two words is accepted. "zzz" is
        // refused as not hex, and the noise line is skipped.
        assertEquals(listOf(CommitLine("1a2b3c4", "Fix"), CommitLine("abcdef0", "Two words")), CommitLine.parseLines(text))
        assertEquals(emptyList(), CommitLine.parseLines(null))
    }
}
