// Stand-in for the maker's client request types: the body of a find-text call.
package com.altatix.client.request

/** Find [query] in the folder's files; [buffers] are the open files' texts by path. */
data class FindTextRequest(
    val query: String,
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val wholeWords: Boolean = false,
    val mask: String = "",
    val directory: String = "",
    val buffers: Map<String, String> = emptyMap(),
)
