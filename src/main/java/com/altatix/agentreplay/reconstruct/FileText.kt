package com.altatix.agentreplay.reconstruct

/** What is known about a file's text. */
sealed interface FileText {
    /** The file's text is known. */
    data class Known(val text: String) : FileText
    /** The file does not exist. */
    data object Absent : FileText
    /** The file's text is not known. */
    data object Unknown : FileText
}
