// Stand-in for the maker's client request types: a related rename the client sends back.
package com.altatix.client.request

/** A related rename of group [kind] in [path], renaming [from] to [to], optionally moving the file. */
data class KnownRelatedRequest(
    val kind: String,
    val path: String,
    val line: Int? = null,
    val character: Int? = null,
    val from: String,
    val to: String,
    val moveTo: String? = null,
)
