package com.altatix.agentreplay.move

/**
 * The outcome of a move: whether it completed, whether it was forced,
 * and the process and flags it concerned.
 */
public data class MoveOutcome(
    val moved: Boolean,
    val forced: Boolean,
    val process: ProcessIdentity,
    val flags: LaunchFlags,
    /** Background-mode argv. */
    val background: List<String>,
    val tty: String?,
    val backgroundAlive: Boolean = false,
    val killed: Boolean = false,
)
