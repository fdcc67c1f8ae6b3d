/*
 * Runs one related rename as an extra step of the main rename, under a semaphore that caps how
 * many of these steps run at once. After taking a permit, it asks the owner for the related
 * contribution. It then passes that contribution to the same step routine the collectors use,
 * along with the same lock, map, holders and sink. Collectors with indices 0 to size-1 take steps
 * 1 to size. A related step with a non-negative relatedIndex therefore lands at size+1 or above,
 * which avoids a clash.
 */
package app.refactor

import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.related.RelatedRename
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

internal class RenameSemaphoreWorker(
    private val semaphore: Semaphore,
    private val contributors: List<RenameContributor>,
    private val relatedIndex: Int,
    private val owner: RelatedRenamer,
    private val renameJob: RenameJob,
    private val relatedRename: RelatedRename,
    private val definitionPath: Deferred<String>,
    private val lockGuard: Mutex,
    private val sortedContributions: java.util.SortedMap<Int, Contribution>,
    private val sawOwn: Ref.BooleanRef,
    private val pending: Ref.IntRef,
    private val earlyUsages: Ref.ObjectRef<Contribution>,
    private val planId: String,
    private val oldName: String,
    private val newName: String,
    private val folder: Path,
    private val sink: ProducerScope<PlanSoFar>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The permit is released on both the normal and the failure path.
        semaphore.acquire()
        try {
            // Places related-rename steps after the contributor slots. With 3 contributors and relatedIndex 0
            // the index is 4.
            val index = 1 + contributors.size + relatedIndex
            // The permit is taken before this call, so the semaphore limits the owner's work as
            // well as the shared step.
            val contribution = owner.contributeRelated(renameJob, relatedRename)
            RenameProducer.runRenameStep(
                definitionPath, lockGuard, sortedContributions, sawOwn,
                pending, earlyUsages, renameJob, planId, oldName, newName,
                folder, owner, sink, index, contribution,
            )
        } finally {
            // The release sits in finally, so a cancellation thrown from either suspending call
            // still returns the permit.
            semaphore.release()
        }
    }
}
