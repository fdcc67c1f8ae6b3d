package app.refactor

import java.nio.file.Path

/**
 * Lists the files of a folder as folder-relative paths joined with '/'.
 */
interface FileSymbolLoader {
    suspend fun loadLines(path: Path): List<String>

    /** The files a text search looks through: the same list as [loadLines]. */
    suspend fun listFiles(root: Path): List<String> = loadLines(root)
}
