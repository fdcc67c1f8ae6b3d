// Stand-in for the maker's client response types: one line with matches in find-text.
package com.altatix.client.response

/**
 * The 1-based [line], its shown [text] (a window of a long line starting [shift] characters in),
 * and the match [ranges] within the shown text.
 */
data class TextMatchLine(val line: Int, val text: String, val shift: Int, val ranges: List<TextMatchRange>)
