// Stand-in for the maker's client response types: one change of a plan.
package com.altatix.client.response

/**
 * A change [id] over [range] from [old] to [new], with its kind, certainty and origin ids, the
 * [original] line and the line as it becomes ([propagate]), in [group].
 */
data class PlanChangeResponse(
    val id: String,
    val range: TextRangeResponse,
    val old: String,
    val new: String,
    val kind: String,
    val certainty: String,
    val origin: String,
    val original: String,
    val propagate: String,
    val group: String,
)
