/*
 * Applies edits and moves to files under the open folder and can reverse them. write resolves
 * every path against the folder current at the call, moves files before writing texts, and records
 * the finished change set with that folder under a random id. undo removes that record from the
 * shared map and replays it backwards against the recorded folder, even after another folder has
 * been opened. resolve confines every path to the folder, and file-system failures become status
 * codes.
 */
package app

import app.refactor.ChangeWriter
import app.refactor.JetBrainsApiError
import app.refactor.RefactorException
import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSet
import com.altatix.codewriter.FileChange
import com.altatix.codewriter.FileMove
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes changes to the files of the open folder on disk, which [folder] gives (null when none is
 * open). Each write is recorded in memory under a new id, together with the folder it was written
 * in, so that [undo] can put the files back there.
 */
class FolderChangeWriter(private val folder: () -> Path?) : ChangeWriter {
    private class Written(val root: Path, val changeSet: ChangeSet)

    /**
     * Requests arrive on several server threads, so records are kept in a concurrent map keyed by
     * change-set id.
     */
    private val written = ConcurrentHashMap<String, Written>()

    override suspend fun readFile(path: String): ChangeWriter.FileText = withContext(Dispatchers.IO) {
        val file = resolve(openFolder(), path)
        try {
            ChangeWriter.FileText(Files.readString(file))
        } catch (e: NoSuchFileException) {
            throw JetBrainsApiError(404, "$path is not there.")
        } catch (e: CharacterCodingException) {
            // Files.readString decodes strictly as UTF-8 and throws a CharacterCodingException
            // subtype on malformed bytes, which is answered as 422.
            throw JetBrainsApiError(422, "$path is not UTF-8 text.")
        } catch (e: IOException) {
            // A folder, or a file that cannot be read, has no text to give.
            if (Files.notExists(file)) throw JetBrainsApiError(404, "$path is not there.")
            throw JetBrainsApiError(422, "$path cannot be read: ${e.message}")
        }
    }

    override suspend fun write(
        title: String,
        files: List<FileChange>,
        moves: List<FileMove>,
        author: Author,
        note: String?,
    ): ChangeSet = withContext(Dispatchers.IO) {
        val root = openFolder()
        // Moves come first: a moved file's change is addressed to its new path.
        for (move in moves) {
            // No replace option is given, so Files.move throws when the target already exists.
            // Missing target folders are created first.
            moveFile(resolve(root, move.from), resolve(root, move.to))
        }
        for (change in files) {
            // A null after text deletes the file. If any move or write throws, the exception
            // leaves before the record below is made, and files changed so far stay changed.
            writeText(resolve(root, change.path), change.after)
        }
        val changeSet = ChangeSet(
            id = UUID.randomUUID().toString(),
            title = title,
            author = author,
            moves = moves,
            edits = files,
            files = files.map { it.path },
        )
        // Only a write that finished every step is recorded, and its id is what undo needs later.
        written[changeSet.id] = Written(root, changeSet)
        changeSet
    }

    override suspend fun undo(id: String): ChangeSet = withContext(Dispatchers.IO) {
        // A change set is undone once: it is no longer kept afterwards.
        val kept = written.remove(id)
            ?: throw RefactorException(404, "There is no change to undo under $id.")
        // The write in reverse: each file gets its text back, then each moved file its old path.
        for (change in kept.changeSet.edits.asReversed()) {
            // Texts are restored before files move back, so each before text lands at the moved
            // path, as in write. A null before text deletes a file the write had created.
            writeText(resolve(kept.root, change.path), change.before)
        }
        for (move in kept.changeSet.moves.asReversed()) {
            // Latest move first: moves a to b then b to c unwind as c to b, then b to a.
            moveFile(resolve(kept.root, move.to), resolve(kept.root, move.from))
        }
        // The record is already gone, so a second undo of the same id gives 404.
        kept.changeSet.copy(undone = true)
    }

    private fun openFolder(): Path = folder() ?: throw RefactorException(409, "Open a folder first.")

    /** The file at a folder-relative path; a path that leaves the folder is refused. */
    private fun resolve(root: Path, path: String): Path {
        // A leading slash is dropped, so "/src/a.kt" and "src/a.kt" name one file. normalize folds
        // "..", so the check below sees the real target.
        val file = root.resolve(path.trimStart('/')).normalize()
        // With root /w, "../x" becomes /x and is refused, and "." becomes /w itself, which is
        // refused because the folder is not a file.
        if (!file.startsWith(root.normalize()) || file == root.normalize()) {
            throw JetBrainsApiError(400, "$path is not a file of the open folder.")
        }
        return file
    }

    /** Writes [text] to [file], creating its folders; a null text deletes the file. */
    private fun writeText(file: Path, text: String?) {
        if (text == null) {
            Files.deleteIfExists(file)
            return
        }
        file.parent?.let(Files::createDirectories)
        Files.writeString(file, text)
    }

    private fun moveFile(from: Path, to: Path) {
        to.parent?.let(Files::createDirectories)
        Files.move(from, to)
    }
}
