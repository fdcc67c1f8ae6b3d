// Stand-in for the maker's client request types: the body of an apply-plan call.
package com.altatix.client.request

/** The change ids left out in the preview, and the left-out moves by their source path. */
data class ApplyPlanRequest(
    val excluded: List<String> = emptyList(),
    val excludedMoves: List<String> = emptyList(),
)
