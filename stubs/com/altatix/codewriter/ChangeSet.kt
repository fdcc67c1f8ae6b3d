// Stand-in for the maker's code-writer module: a recorded set of file changes that can be undone.
package com.altatix.codewriter

/**
 * One recorded write under its [id]: the [moves] made, the [edits] written, and the paths of the
 * written [files]. [undone] is true for the set handed back once it has been undone.
 */
data class ChangeSet(
    val id: String,
    val title: String,
    val author: Author,
    val moves: List<FileMove>,
    val edits: List<FileChange>,
    val files: List<String>,
    val undone: Boolean = false,
)
