// Stand-in for the maker's client response types: one file of a plan.
package com.altatix.client.response

/** A file of a plan at [path], its path after a move ([new]), and its changes. */
data class PlanFileResponse(
    val path: String,
    val new: String?,
    val created: Boolean,
    val deleted: Boolean,
    val unsaved: Boolean,
    val changes: List<PlanChangeResponse>,
)
