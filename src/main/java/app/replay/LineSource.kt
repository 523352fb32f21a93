package app.replay

import java.nio.file.Path

/** Where the reconstruction reads a file's text as a commit holds it. */
fun interface LineSource {
    /** The text of [file] in [commit], or null when it can't be read. */
    fun text(commit: String, file: Path): String?
}
