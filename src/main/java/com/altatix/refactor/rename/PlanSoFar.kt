package com.altatix.refactor.rename

import com.altatix.refactor.plan.RefactorPlan

/** The plan built so far, plus the [pending] count; [complete] once it reaches zero. */
data class PlanSoFar(val plan: RefactorPlan, val pending: Int) {
    /**
     * Only exactly zero counts as complete; a negative count does not.
     */
    val complete: Boolean get() = pending == 0
}
