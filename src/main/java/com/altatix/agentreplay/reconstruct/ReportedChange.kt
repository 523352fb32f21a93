package com.altatix.agentreplay.reconstruct

import java.nio.file.Path

/** A reported change to one file: whether it was created or deleted, and its hunks if any. */
data class ReportedChange(
    val path: Path,
    val created: Boolean,
    val deleted: Boolean,
    val hunks: List<Hunk>?,
)
