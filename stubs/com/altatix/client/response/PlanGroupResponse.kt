// Stand-in for the maker's client response types: one group of a plan's changes.
package com.altatix.client.response

/** A group [id] of kind [kind] shown as [label]; [related] groups hold related renames. */
data class PlanGroupResponse(val id: String, val kind: String, val label: String, val related: Boolean)
