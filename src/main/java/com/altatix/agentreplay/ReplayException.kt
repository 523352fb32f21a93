package com.altatix.agentreplay

// A replay failure carrying an error code and a status, 400 unless given.
class ReplayException(
    code: String,
    message: String,
    val status: Int = 400,
) : RuntimeException(message) {
    val code: String = code

    /**
     * Overrides Throwable.message as non-null, so readers need no null check.
     */
    override val message: String = message
}
