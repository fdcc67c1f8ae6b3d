/*
 * Declares one suspending read of a file's text by relative path.
 */
package app.refactor

/** Reads a folder-relative file's text for a search; null when it has none to give. */
interface FileContentReader {
    suspend fun read(path: String): String?
}
