/*
 * Carries the result of opening a file: Opened holds the session, Failed only a message.
 */
package app.refactor

/** What opening a file on its language server gave: a session, or why there is none. */
sealed interface OpenResult {
    data class Opened(val session: RefactorSession) : OpenResult

    /** The server could not be started; [message] says why, naming it. */
    data class Failed(val message: String) : OpenResult
}
