/*
 * Asks the rename service for the job's own edits and files them under a usages change group
 * labelled with the symbol name.
 */
package app.refactor

import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** The symbol's own rename, as its language server makes it, for [renameJob]. */
internal class RenameUsagesProvider(
    val renameRunner: RenameRunner,
    val renameJob: RenameJob,
    val symbolName: String,
) {
    /**
     * Suspends until fetchUsages has built the contribution inside a fresh coroutine scope.
     */
    suspend fun provide(): Contribution = coroutineScope { fetchUsages(this) }
}

/**
 * The label embeds symbolName, so a symbol named foo gives "Usages of foo".
 */
private suspend fun RenameUsagesProvider.fetchUsages(scope: CoroutineScope): Contribution =
    renameRunner.getService()
        .contribute(renameJob)
        .inGroup(ChangeGroup(id = ChangeGroup.USAGES, kind = GroupKind.USAGES, label = "Usages of $symbolName"))
