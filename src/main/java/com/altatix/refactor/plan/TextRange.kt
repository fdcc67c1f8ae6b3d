package com.altatix.refactor.plan

/** Offsets with an exclusive end, plus the line and column positions of both ends. */
data class TextRange(
    val start: Int,
    val end: Int,
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
) {
    /**
     * With the end exclusive, offsets 4 to 7 give 3; equal offsets give 0, the empty range
     * overlaps treats specially.
     */
    val length: Int get() = end - start

    /**
     * Two ranges overlap when they intersect, or when they share a start offset and at least one
     * of them is empty.
     */
    fun overlaps(other: TextRange): Boolean =
        (start < other.end && other.start < end) || (start == other.start && (length == 0 || other.length == 0))
}
