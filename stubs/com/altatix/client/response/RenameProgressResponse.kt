// Stand-in for the maker's client response types: one step of a rename's progress stream.
package com.altatix.client.response

/** The rename [plan] so far, how many parts are [pending], and whether it is [complete]. */
data class RenameProgressResponse(
    val plan: RefactorPlanResponse,
    val pending: Int,
    val complete: Boolean,
)
