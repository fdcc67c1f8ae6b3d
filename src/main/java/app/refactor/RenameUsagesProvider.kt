package app.refactor

import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import kotlinx.coroutines.CoroutineScope

/**
 * Usages always land in one group with the fixed id "usages", titled by symbolName.
 */
private suspend fun RenameUsagesProvider.fetchUsages(decodeResult: CoroutineScope): Contribution =
    renameRunner.getService()
        .contribute(renameJob)
        .inGroup(ChangeGroup(id = "usages", kind = GroupKind.USAGES, title = "Usages of $symbolName"))
