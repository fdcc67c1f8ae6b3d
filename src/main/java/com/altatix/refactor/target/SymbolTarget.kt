package com.altatix.refactor.target

/**
 * In allBuffers, this file's own text replaces any buffers entry at the same path.
 */
data class SymbolTarget(
    val path: String,
    val text: String,
    val line: Int,
    val column: Int,
    val buffers: Map<String, String> = emptyMap(),
) {
    /** [buffers] together with this file's own [text], keyed by path. */
    val allBuffers: Map<String, String>
        get() = buffers + (path to text)
}
