// Stand-in for the maker's client response types: one file's matches in find-text.
package com.altatix.client.response

/** The file at [path] with its number of [matches] and its listed [lines]. */
data class TextMatchFile(val path: String, val matches: Int, val lines: List<TextMatchLine>)
