// Stand-in for the maker's client request types: the body of a prepare-rename call.
package com.altatix.client.request

/** The caret in [file], whose current [text] travels along; [line] and [character] are 0-based. */
data class PrepareRenameRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
)
