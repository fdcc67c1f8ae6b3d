package app.refactor

import app.refactor.RenameProducer.runRenameStep
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.related.KnownRelated
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import java.nio.file.Path
import java.util.SortedMap
import kotlin.jvm.internal.Ref

/**
 * Shares the lock, sortedResults and the sawOwn, pending and earlyUsages refs with runRenameStep
 * and every worker, so all of them update the same state.
 */
internal class RelatedRenameCollector(
    private val knownRelateds: List<KnownRelated>?,
    private val finders: List<RelatedRenameProvider>,
    private val renamer: RelatedRenamer,
    private val ownRename: Deferred<Contribution>,
    private val renameJob: RenameJob,
    private val renameOptions: RenameOptions,
    private val definitionPath: Deferred<String>,
    private val lock: Mutex,
    private val sortedResults: SortedMap<Int, Contribution>,
    private val sawOwn: Ref.BooleanRef,
    private val pending: Ref.IntRef,
    private val earlyUsages: Ref.ObjectRef<Contribution>,
    private val planId: String,
    private val oldName: String,
    private val newName: String,
    private val folder: Path,
    private val producer: ProducerScope<PlanSoFar>,
    private val contributors: List<RenameContributor>,
) {

    /**
     * A non-null but empty knownRelateds gives no related renames, because the finders run only
     * when it is null. Returns once the workers are launched and does not wait for them.
     */
    internal suspend fun launchRelated(scope: CoroutineScope) {
        // Collect related renames: from the known relateds when given,
        // otherwise from every RelatedRenameProvider in parallel.
        val raw = knownRelateds?.mapNotNull { renamer.anchorKnown(renameJob, it) }
            ?: finders.map { source -> scope.async { RelatedRenameFetcher(source, renameJob).fetchRelated(this) } }.awaitAll()
                .flatten()

        // Drop the related renames listed as skipped in the options, keep only the rest.
        val relatedRenames = raw.filter { it.key !in renameOptions.skipped }

        // Awaited only after the related renames are collected, since the merge needs both.
        val own = ownRename.await()
        val related = renamer.remainingRelated(relatedRenames, own)
        // Report the step together with the number of related renames.
        val relatedCount = related.size
        // Reports the merged count before any worker starts.
        runRenameStep(definitionPath, lock, sortedResults, sawOwn, pending, earlyUsages, renameJob, planId,
            oldName, newName, folder, renamer, producer, null, null, relatedCount)

        // Launch one job per related rename; the semaphore lets at most four run at a time.
        val applySlots = Semaphore(4)
        // The semaphore is made on each call, so the limit of four holds within one run, not
        // across collectors.
        related.forEachIndexed { i, r ->
            scope.launch {
                RenameSemaphoreWorker(
                    applySlots, contributors, i, renamer, renameJob, r, definitionPath, lock, sortedResults, sawOwn,
                    pending, earlyUsages, planId, oldName, newName, folder, producer,
                )(this)
            }
        }
    }
}
