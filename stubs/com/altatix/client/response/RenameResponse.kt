// Stand-in for the maker's client response types: the answer to rename.
package com.altatix.client.response

/** The rename's [plan], and the [changeSet] when it was applied at once. */
data class RenameResponse(
    val plan: RefactorPlanResponse,
    val changeSet: ChangeSetResponse? = null,
)
