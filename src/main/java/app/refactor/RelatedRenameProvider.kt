/*
 * Lets a provider say whether it handles a RenameJob and, if so, find the renames related to it.
 */
package app.refactor

import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.related.RelatedRename
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface RelatedRenameProvider {
    fun canRename(job: RenameJob): Boolean

    suspend fun findRelated(job: RenameJob): List<RelatedRename>

    /**
     * Emits a single list, computed only when collected.
     */
    fun relatedRenames(job: RenameJob): Flow<List<RelatedRename>> = flow {
        emit(findRelated(job))
    }
}
