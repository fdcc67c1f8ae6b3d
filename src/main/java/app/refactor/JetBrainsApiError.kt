package app.refactor

/**
 * A refused file read or write, with its HTTP [statusCode]: 404 for a file that is not there.
 */
class JetBrainsApiError(
    val statusCode: Int,
    override val message: String,
) : RuntimeException(message)
