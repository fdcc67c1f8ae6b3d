/*
 * Declares one suspending call that lists a folder's files by relative path.
 */
package app.refactor

import java.nio.file.Path

/**
 * Lists the files of a folder as folder-relative paths joined with '/'.
 */
interface FileSymbolLoader {
    suspend fun listFiles(path: Path): List<String>
}
