// Stand-in for the maker's code-writer module: one file moved from one folder-relative path to
// another.
package com.altatix.codewriter

/** A file moved from [from] to [to], both relative to the open folder and joined with '/'. */
data class FileMove(val from: String, val to: String)
