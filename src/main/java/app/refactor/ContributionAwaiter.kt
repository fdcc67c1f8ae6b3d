/*
 * Waits for the first contribution and hands it to the shared rename step as index 0. The
 * remaining constructor values go through unchanged: the mutex, the sorted contributions map and
 * the `Ref` holders for the own-rename flag, the pending count and the usage contribution. Because
 * the `Ref` holders are passed by reference, any change the step makes to them is seen by every
 * other holder of the same objects.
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

/**
 * Waits for the first contribution and passes it on as index 0.
 */
internal class ContributionAwaiter(
    private val firstContribution: Deferred<Contribution>,
    private val definitionPath: Deferred<String>,
    private val mutex: Mutex,
    private val contributions: SortedMap<Int, Contribution>,
    private val sawOwn: Ref.BooleanRef,
    private val pending: Ref.IntRef,
    private val usageContribution: Ref.ObjectRef<Contribution>,
    private val job: RenameJob,
    private val planId: String,
    private val oldName: String,
    private val newName: String,
    private val projectPath: Path,
    private val renamer: RelatedRenamer,
    private val scope: ProducerScope<PlanSoFar>,
) {
    /**
     * Suspends until the deferred first contribution completes, then runs exactly one rename step
     * for it.
     */
    suspend fun collectContributions() {
        // If the deferred failed, `await` rethrows its exception here and no rename step runs.
        val contribution = firstContribution.await()
        // The arguments are positional, so the trailing `0` is the index and the awaited
        // contribution follows it.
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
            0,
            contribution,
        )
    }
}
