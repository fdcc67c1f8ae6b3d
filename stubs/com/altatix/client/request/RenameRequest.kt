// Stand-in for the maker's client request types: the body of a rename, related-renames or
// rename-progress call.
package com.altatix.client.request

/**
 * Rename the name at the caret in [file] to [newName]. [buffers] are the other open files' texts
 * by path; with [apply], a direct plan is written at once.
 */
data class RenameRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
    val newName: String,
    val buffers: Map<String, String> = emptyMap(),
    val options: RenameOptionsRequest? = null,
    val apply: Boolean = false,
)
