package com.altatix.client.request

/** A change to the open folder's replay settings; a null field leaves that setting as it is. */
data class ReplaySettingsRequest(
    val recording: Boolean? = null,
    val alwaysConnect: Boolean? = null,
)
