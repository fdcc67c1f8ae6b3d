// Stand-in for the maker's client response types: one match within a shown line.
package com.altatix.client.response

/** A match from [start] to [end] (exclusive), in characters of the shown line. */
data class TextMatchRange(val start: Int, val end: Int)
