/*
 * A RefactorException shows its status code and message, and any other error shows its class's
 * simple name and message.
 */
package app.refactor

/** Turns an error into the one line a task's log shows. */
object ErrorReports {
    fun describe(error: Throwable): String = when (error) {
        is RefactorException -> "${error.statusCode} ${error.message}"
        else -> "${error::class.simpleName}: ${error.message}"
    }
}
