package com.altatix.client.response

/** A change the host app saw in the workspace: the file's path, created/deleted/changed, when, and whether it is a directory. */
data class FileChangeResponse(
    val path: String,
    val kind: String,
    val previousPath: String? = null,
    val at: Long,
    val directory: Boolean,
)
