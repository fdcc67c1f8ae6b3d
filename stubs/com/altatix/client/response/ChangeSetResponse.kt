// Stand-in for the maker's client response types: a change set written to disk, or undone.
package com.altatix.client.response

import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange

/** The change set [id] with its [summary], moves, edits, written files and whether it is [undone]. */
data class ChangeSetResponse(
    val id: String,
    val title: String,
    val summary: String,
    val author: Author,
    val moves: List<PlanMoveResponse>,
    val edits: List<FileChange>,
    val files: List<String>,
    val undone: Boolean,
)
