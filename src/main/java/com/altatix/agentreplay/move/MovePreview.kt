package com.altatix.agentreplay.move

/**
 * What is shown about a row before a move: the captured flags and the
 * process identity.
 */
public data class MovePreview(
    val flags: LaunchFlags,
    val process: ProcessIdentity,
    /** Whether the source session ends on its own. */
    val endsAtOnce: Boolean = false,
    /** Optional preview of the background-mode argv; empty when absent. */
    val background: List<String> = emptyList(),
)
