/*
 * Maps a failed rename-progress stream's error to a RefactorException and rethrows it, and the
 * related-renames stream uses the same mapping.
 */
package app.refactor

import com.altatix.client.response.RenameProgressResponse
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/** Ends a rename-progress stream that failed with the error's status and message. */
internal class RenameProgressErrorHandler : suspend (FlowCollector<RenameProgressResponse>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<RenameProgressResponse>, error: Throwable) {
        throw toRefactorError(error)
    }

    /**
     * For example, IllegalStateException("boom") becomes status 500 with "boom", and one with no
     * message uses its toString, such as "java.lang.IllegalStateException". Passing
     * CancellationException through keeps coroutine cancellation working.
     */
    companion object {
        /**
         * The error as the status and message the stream ends with: a refusal keeps its own, a
         * refused file read its status, anything else is 500. A cancellation stays one.
         */
        fun toRefactorError(error: Throwable): Throwable = when (error) {
            is RefactorException, is CancellationException -> error
            is JetBrainsApiError -> RefactorException(error.statusCode, error.message)
            else -> RefactorException(500, error.message ?: error.toString())
        }
    }
}
