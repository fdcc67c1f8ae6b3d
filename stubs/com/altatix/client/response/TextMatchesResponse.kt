// Stand-in for the maker's client response types: the answer to find-text.
package com.altatix.client.response

/**
 * The [query] searched, its [matches] in [fileCount] files, how many ranges are [listed] and how
 * many are not ([unlisted]), the matching [files], and a [message] when the query was changed.
 */
data class TextMatchesResponse(
    val query: String,
    val matches: Int,
    val fileCount: Int,
    val listed: Int,
    val unlisted: Int,
    val files: List<TextMatchFile>,
    val message: String? = null,
)
