package app.refactor

import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSet
import com.altatix.codewriter.FileChange
import com.altatix.codewriter.FileMove

/**
 * Reads and writes the open folder's files. Each write is recorded as a [ChangeSet] under a new id,
 * which [undo] undoes.
 */
interface ChangeWriter {
    /** The text of a folder-relative file. @throws JetBrainsApiError with 404 when it is missing. */
    suspend fun readFile(path: String): FileText

    /** Makes the [moves], then writes or deletes the [files], and records them as one change set. */
    suspend fun write(
        title: String,
        files: List<FileChange>,
        moves: List<FileMove>,
        author: Author,
        note: String?,
    ): ChangeSet

    /** Puts back the texts and paths the change set [id] replaced, and returns it marked undone. */
    suspend fun undo(id: String): ChangeSet

    /** A file's text as read. */
    data class FileText(val text: String)
}
