package app.refactor

import kotlinx.coroutines.CoroutineScope

/**
 * The name is whatever findDefinitionPath returns for this job.
 */
private suspend fun RenameNameResolver.fetchName(decodeResult: CoroutineScope): String =
    renameRunner.getService().findDefinitionPath(renameJob)
