// Stand-in for the maker's client response types: a worked-out plan, as shown for review.
package com.altatix.client.response

/** A plan kept under [id]: its files, moves, conflicts, counts, groups and notes. */
data class RefactorPlanResponse(
    val kind: String,
    val title: String,
    val id: String,
    val files: List<PlanFileResponse>,
    val moves: List<PlanMoveResponse>,
    val conflicts: List<String>,
    val sources: List<String>,
    val changeCount: Int,
    val possibleCount: Int,
    val direct: Boolean,
    val groups: List<PlanGroupResponse>,
    val notes: List<String>,
)
