// Stand-in for the maker's client response types: the answer to prepare-rename.
package com.altatix.client.response

/**
 * The [name] under the caret, its [range] and [occurrences] in the file, the [server] that read it,
 * the symbol's [kind] id, [qualifiedName], whether the kind is a type ([symbolKind]) and whether
 * dynamic references apply ([dynamic]).
 */
data class PreparedRenameResponse(
    val name: String,
    val range: TextRangeResponse,
    val occurrences: List<TextRangeResponse>,
    val server: String,
    val kind: String,
    val qualifiedName: String,
    val symbolKind: Boolean,
    val dynamic: Boolean,
)
