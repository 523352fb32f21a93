package com.altatix.agentreplay.store

/** Optional facets of a recording listing query used to narrow the result. */
data class RecordingFilter(
    /** Only recordings made by this agent. */
    val agent: String? = null,
    /** Only recordings matching these words. */
    val words: String? = null
)
