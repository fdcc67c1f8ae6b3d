// Stand-in for the maker's client response types: one step of the related-renames stream.
package com.altatix.client.response

/** The related renames found so far, and whether the search is [complete]. */
data class RelatedRenamesResponse(
    val related: List<RelatedRenameResponse>,
    val complete: Boolean,
)
