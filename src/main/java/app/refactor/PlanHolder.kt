/*
 * Declares a store of RefactorPlans by id, kept between planning and applying; an unknown, removed
 * or expired id gives null.
 */
package app.refactor

import com.altatix.refactor.plan.RefactorPlan

/** Keeps worked-out plans by id between the call that makes one and the call that applies it. */
interface PlanHolder {
    /** How many plans are kept now. */
    val planCount: Int

    /** How long a plan is kept, in words. */
    val policy: String

    /**
     * Takes no id, so the key comes from the plan itself.
     */
    fun savePlan(plan: RefactorPlan)

    /** The plan kept under [id], or null when there is none (never saved, removed or expired). */
    fun loadPlan(id: String): RefactorPlan?

    fun removePlan(id: String)

    fun clearPlans()
}
