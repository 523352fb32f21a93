package com.altatix.agentreplay.reconstruct

/**
 * One hunk: its old and new line ranges and its lines.
 */
data class Hunk(
    val oldStart: Int,
    val oldLines: Int,
    val newStart: Int,
    val newLines: Int,
    val lines: List<String>,
)
