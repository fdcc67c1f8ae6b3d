/*
 * Wraps a provider and a rename job so that one suspending call returns the related renames the
 * provider finds for that job.
 */
package app.refactor

import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.related.RelatedRename
import kotlinx.coroutines.CoroutineScope

internal class RelatedRenameFetcher(
    private val relatedFinder: RelatedRenameProvider,
    private val renameJob: RenameJob,
) {
    suspend fun fetchRelated(scope: CoroutineScope): List<RelatedRename> =
        relatedFinder.findRelated(renameJob)
}
