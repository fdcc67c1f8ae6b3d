package app.refactor

/**
 * A refused refactor request: a status code, the reason, and an optional
 * hint at what to do next.
 */
class RefactorException(
    val statusCode: Int,
    override val message: String,
    val hint: String? = null,
) : RuntimeException(message)
