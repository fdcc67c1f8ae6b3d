/*
 * Funnels every piece of a running rename through one call, so all of them work on the same lock,
 * contribution slots, flags, pending count and early-usage holder.
 */
package app.refactor

import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import java.nio.file.Path
import java.util.SortedMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex

/**
 * The rename flow's one shared step, which every piece calls: each stores a contribution in its
 * slot and publishes the fuller plan through [RelatedRenamer.runRename].
 */
internal object RenameProducer {
    /**
     * Forwards the arguments by position to runRename, so its parameter order must be matched
     * here. The Ref boxes are shared mutable state, so an update made by one step is seen by the
     * next.
     */
    suspend fun runRenameStep(
        definitionPath: Deferred<String>,
        lock: Mutex,
        contributions: SortedMap<Int, Contribution>,
        sawOwn: Ref.BooleanRef,
        pending: Ref.IntRef,
        earlyUsages: Ref.ObjectRef<Contribution>,
        job: RenameJob,
        planId: String,
        oldName: String,
        name: String,
        folder: Path,
        renamer: RelatedRenamer,
        scope: ProducerScope<PlanSoFar>,
        index: Int?,
        result: Contribution?,
        addedPending: Int = 0,
    ) = renamer.runRename(
        definitionPath, lock, contributions, sawOwn, pending, earlyUsages, job, planId, oldName, name, folder, scope,
        index, result, addedPending,
    )
}
