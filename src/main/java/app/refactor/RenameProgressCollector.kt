/*
 * Maps each rename progress step to a response for the editor, and stores only finished plans with
 * the service.
 */
package app.refactor

import com.altatix.client.response.RenameProgressResponse
import com.altatix.refactor.rename.PlanSoFar
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each plan of a rename's progress into a [RenameProgressResponse]; the complete plan is kept
 * by [service] so it can be applied by its id.
 */
internal class RenameProgressCollector(
    private val service: RefactorService,
    private val collector: FlowCollector<RenameProgressResponse>,
) : FlowCollector<PlanSoFar> {
    override suspend fun emit(value: PlanSoFar) {
        // Only the complete plan is kept: a partial one saved later could bring back a plan
        // already applied under the same id.
        if (value.complete) service.plans.savePlan(value.plan)
        // Every step, partial or complete, is forwarded with its pending count, so the editor sees
        // progress before any plan is stored.
        collector.emit(RenameProgressResponse(ResponseMapper.toPlanResponse(value.plan), value.pending, value.complete))
    }
}
