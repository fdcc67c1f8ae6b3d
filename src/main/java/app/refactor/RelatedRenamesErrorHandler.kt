/*
 * Converts a failed related-renames stream's error with the same mapping as rename progress and
 * rethrows it, so the stream ends with that error instead of a final response.
 */
package app.refactor

import com.altatix.client.response.RelatedRenamesResponse
import kotlinx.coroutines.flow.FlowCollector

/** Ends a related-renames stream that failed with the error's status and message. */
internal class RelatedRenamesErrorHandler : suspend (FlowCollector<RelatedRenamesResponse>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<RelatedRenamesResponse>, error: Throwable) {
        throw RenameProgressErrorHandler.toRefactorError(error)
    }
}
