// Stand-in for the maker's client request types: the options of a rename.
package com.altatix.client.request

/**
 * The extra groups a rename takes in, its [scope] id, and the related renames the client already
 * knows ([knownRelated]) or skips ([skipRelated], by key). A null [dynamic] means on.
 */
data class RenameOptionsRequest(
    val comments: Boolean = false,
    val text: Boolean = false,
    val variables: Boolean = false,
    val inheritors: Boolean = false,
    val tests: Boolean = false,
    val dynamic: Boolean? = null,
    val scope: String = "project",
    val openFiles: List<String> = emptyList(),
    val skipRelated: List<String> = emptyList(),
    val knownRelated: List<KnownRelatedRequest>? = null,
)
