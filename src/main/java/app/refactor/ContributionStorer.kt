/*
 * Collects usages for the job and records the result in the shared usage-contribution holder under
 * the mutex. It then runs the shared rename step, unless the own-rename flag is set. This class
 * uses the same mutex, flag, pending count and contributions map as the other callers of
 * `runRenameStep`, so all of them see each other's updates through the shared `Ref` objects.
 */
package app.refactor

import app.refactor.RenameProducer.runRenameStep
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import java.nio.file.Path
import java.util.SortedMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores the collected usage contribution unless the own rename is already
 * in, then advances the plan.
 */
internal class ContributionStorer(
    private val usageCollector: UsageCollector,
    private val job: RenameJob,
    private val mutex: Mutex,
    private val sawOwn: Ref.BooleanRef,
    private val usageContribution: Ref.ObjectRef<Contribution>,
    private val definitionPath: Deferred<String>,
    private val contributions: SortedMap<Int, Contribution>,
    private val pending: Ref.IntRef,
    private val planId: String,
    private val oldName: String,
    private val newName: String,
    private val projectPath: Path,
    private val renamer: RelatedRenamer,
    private val scope: ProducerScope<PlanSoFar>,
) {
    /**
     * Does one collection and at most one rename step per call.
     */
    suspend fun storeContribution() {
        // Collection suspends before the lock is taken, so the mutex is not held while usages are
        // gathered.
        val contribution = usageCollector.collectUsages(job)
        mutex.withLock {
            // Once the own rename is in, a late usage contribution is dropped rather than stored.
            if (!sawOwn.element) {
                // The `Ref` is assigned, not replaced, so every holder of this object sees the new
                // contribution.
                usageContribution.element = contribution
            }
        }
        // The flag is read again after the lock is released, so the step runs only if it was still
        // unset at this read.
        if (!sawOwn.element) {
            // Unlike the first-contribution path, this call passes `null`, `null` and `1` as its
            // last three arguments; the collected contribution reaches the step through the shared
            // usage holder instead.
            runRenameStep(
                definitionPath,
                mutex,
                contributions,
                sawOwn,
                pending,
                usageContribution,
                job,
                planId,
                oldName,
                newName,
                projectPath,
                renamer,
                scope,
                null,
                null,
                1,
            )
        }
    }
}
