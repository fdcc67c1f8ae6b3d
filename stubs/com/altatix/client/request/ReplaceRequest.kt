// Stand-in for the maker's client request types: the body of a replace call.
package com.altatix.client.request

/** Replace every match of [query] with [replacement]; [buffers] are the open files' texts by path. */
data class ReplaceRequest(
    val query: String,
    val replacement: String = "",
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val wholeWords: Boolean = false,
    val mask: String = "",
    val directory: String = "",
    val buffers: Map<String, String> = emptyMap(),
)
