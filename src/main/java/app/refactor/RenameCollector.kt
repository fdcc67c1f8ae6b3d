/*
 * Runs one contributor's share of a rename. It asks the contributor for its contribution to the
 * job, then hands that contribution and a step index to the shared step routine. The mutex, sorted
 * map and Ref holders are the same objects every collector of this rename receives. Because of
 * this, the changes the routine makes through them reach all collectors.
 */
package app.refactor

import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

internal class RenameCollector(
    private val contributorIndex: Int,
    private val source: RenameContributor,
    private val renameJob: RenameJob,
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
    private val owner: RelatedRenamer,
    private val sink: ProducerScope<PlanSoFar>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Step indices start one above contributorIndex. For example, a contributorIndex of 0 gives step index
        // 1.
        val index = contributorIndex + 1
        // The contribution is computed before the step routine runs. If the contributor throws,
        // nothing reaches the shared state.
        val contribution = source.contribute(renameJob)
        RenameProducer.runRenameStep(
            definitionPath, lockGuard, sortedContributions, sawOwn, pending,
            earlyUsages, renameJob, planId, oldName, newName, folder,
            owner, sink, index, contribution,
        )
    }
}
