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

/**
 * Runs one related-rename step. The semaphore caps how many of these steps run at once.
 */
internal class RenameSemaphoreWorker(
    private val semaphore: Semaphore,
    private val sources: List<RenameContributor>,
    private val offset: Int,
    private val owner: RelatedRenamer,
    private val renameJob: RenameJob,
    private val relatedRename: RelatedRename,
    private val nameDeferred: Deferred<String>,
    private val lockGuard: Mutex,
    private val sortedContributions: java.util.SortedMap<Int, Contribution>,
    private val doneRef: Ref.BooleanRef,
    private val counterRef: Ref.IntRef,
    private val lastRef: Ref.ObjectRef<Contribution>,
    private val labelA: String,
    private val labelB: String,
    private val labelC: String,
    private val targetPath: Path,
    private val sink: ProducerScope<PlanSoFar>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The permit is released on both the normal and the failure path.
        semaphore.acquire()
        // acquire sits outside the try, so a wait that is cancelled never releases a permit it did
        // not get.
        try {
            // Places related-rename steps after the contributor slots. With 3 sources and offset 0
            // the index is 4.
            val index = 1 + sources.size + offset
            val contribution = owner.contributeRelated(renameJob, relatedRename)
            RenameProducer.runRenameStep(
                nameDeferred, lockGuard, sortedContributions, doneRef,
                counterRef, lastRef, renameJob, labelA, labelB, labelC,
                targetPath, owner, sink, index, contribution,
            )
        } finally {
            semaphore.release()
        }
    }
}
