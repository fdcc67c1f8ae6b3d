package com.altatix.refactor.operation

/**
 * An empty range, with start equal to end, marks a caret.
 */
data class CodeSpot(
    val path: String,
    val text: String,
    val start: Int,
    val end: Int,
    /** In-memory text buffers handed along with the spot; empty when none are given. */
    val buffers: Map<String, String> = emptyMap(),
) { val caret: Boolean get() = start == end }
