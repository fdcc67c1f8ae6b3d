// Stand-in for the maker's code-writer module: one file's text before and after a change.
package com.altatix.codewriter

/**
 * The folder-relative [path] written, the text it had [before] (null when the file did not exist)
 * and the text written [after] (null when the file is deleted).
 */
data class FileChange(val path: String, val before: String?, val after: String?)
