package app.refactor

import com.altatix.refactor.rename.RenameJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Resolves the path of the file that defines [renameJob]'s symbol, which stays in any rename scope. */
internal class RenameNameResolver(
    val renameRunner: RenameRunner,
    val renameJob: RenameJob,
) {
    suspend fun resolve(): String = coroutineScope { fetchDefinitionPath(this) }
}

/**
 * The definition path is whatever findDefinitionPath returns for this job; with none, the target's own path.
 */
private suspend fun RenameNameResolver.fetchDefinitionPath(scope: CoroutineScope): String =
    renameRunner.getService().findDefinitionPath(renameJob) ?: renameJob.target.path
