// Stand-in for the maker's client response types: a range as 0-based lines and columns.
package com.altatix.client.response

/** A range from [startLine]:[startColumn] to [endLine]:[endColumn], all 0-based, end exclusive. */
data class TextRangeResponse(
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
)
