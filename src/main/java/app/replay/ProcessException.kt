package app.replay

/** A command that could not be run, or did not end within its time limit. */
class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)
