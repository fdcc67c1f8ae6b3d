// Stand-in for the maker's client request types: the body of a list-offers or inspect call.
package com.altatix.client.request

/**
 * A caret or selection in [file] (0-based lines and characters; the end defaults to the start),
 * the refactoring [kind] to inspect, and the other open files' texts in [buffers].
 */
data class OperationRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
    val endLine: Int = line,
    val endCharacter: Int = character,
    val kind: String = "",
    val buffers: Map<String, String> = emptyMap(),
)
