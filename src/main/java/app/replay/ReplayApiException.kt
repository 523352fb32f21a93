package app.replay

/**
 * Error carrying a code, a message and a status code.
 *
 * @param code     error code
 * @param message  description of the error
 * @param statusCode status code, 400 unless given
 */
class ReplayApiException(
    val code: String,
    override val message: String,
    val statusCode: Int = 400,
) : RuntimeException(message)
