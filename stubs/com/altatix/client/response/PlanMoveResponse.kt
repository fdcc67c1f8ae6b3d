// Stand-in for the maker's client response types: one file move of a plan or change set.
package com.altatix.client.response

/** A file moved [from] one path [to] another, under the plan group [group] when it has one. */
data class PlanMoveResponse(val from: String, val to: String, val group: String? = null)
