/*
 * Stores refactor plans by id in a concurrent map and prunes stale ones lazily, whenever the count
 * is read or a plan is saved or loaded. Saving the same id again replaces the entry and restarts
 * its ten minutes.
 */
package app.refactor

import com.altatix.refactor.plan.RefactorPlan
import java.util.concurrent.ConcurrentHashMap

/** Keeps plans in memory, each for ten minutes after it was last saved. */
class InMemoryPlanHolder : PlanHolder {
    private class Kept(val plan: RefactorPlan, val savedAt: Long)

    private val kept = ConcurrentHashMap<String, Kept>()

    override val planCount: Int
        get() {
            dropExpired()
            return kept.size
        }

    override val policy: String = "kept for ten minutes"

    override fun savePlan(plan: RefactorPlan) {
        dropExpired()
        kept[plan.id] = Kept(plan, System.currentTimeMillis())
    }

    override fun loadPlan(id: String): RefactorPlan? {
        dropExpired()
        return kept[id]?.plan
    }

    override fun removePlan(id: String) {
        kept.remove(id)
    }

    override fun clearPlans() = kept.clear()

    private fun dropExpired() {
        val oldest = System.currentTimeMillis() - KEEP_MILLIS
        // Only entries saved strictly before the cutoff are removed, so one exactly 600000 ms old
        // is kept.
        kept.values.removeIf { it.savedAt < oldest }
    }

    private companion object {
        const val KEEP_MILLIS = 10 * 60 * 1000L
    }
}
