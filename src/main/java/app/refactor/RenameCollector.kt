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

/**
 * Runs one contributor's step. It passes the shared plan state, the lock, the counters and the
 * sink through unchanged to RenameProducer.runRenameStep.
 */
internal class RenameCollector(
    private val startIndex: Int,
    private val source: RenameContributor,
    private val renameJob: RenameJob,
    private val nameDeferred: Deferred<String>,
    private val lockGuard: Mutex,
    private val sortedContributions: java.util.SortedMap<Int, Contribution>,
    private val doneRef: Ref.BooleanRef,
    private val counterRef: Ref.IntRef,
    private val lastRef: Ref.ObjectRef<Contribution>,
    private val labelOne: String,
    private val labelTwo: String,
    private val labelThree: String,
    private val targetPath: Path,
    private val owner: RelatedRenamer,
    private val sink: ProducerScope<PlanSoFar>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Step indices start one above startIndex. For example, a startIndex of 0 gives step index
        // 1.
        val index = startIndex + 1
        val contribution = source.contribute(renameJob)
        RenameProducer.runRenameStep(
            nameDeferred, lockGuard, sortedContributions, doneRef, counterRef,
            lastRef, renameJob, labelOne, labelTwo, labelThree, targetPath,
            owner, sink, index, contribution,
        )
    }
}
