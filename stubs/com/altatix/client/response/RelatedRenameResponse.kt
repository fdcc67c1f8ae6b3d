// Stand-in for the maker's client response types: one related-rename suggestion.
package com.altatix.client.response

/**
 * A related rename of group [kind] (variable, inheritor, test) in [path] at [line]:[character]
 * when it has a place, renaming [from] to [to], moving the file to [moveTo] when it moves. The
 * client sends it back as a known related rename, or its [key] to skip it.
 */
data class RelatedRenameResponse(
    val kind: String,
    val path: String,
    val line: Int?,
    val character: Int?,
    val from: String,
    val to: String,
    val moveTo: String? = null,
    val key: String,
)
