package app.refactor

import java.nio.file.Path

/**
 * What the editor hosting the refactorings provides: the open folder, which language server reads
 * which files, the running servers, and word of files changed on disk.
 */
interface Host {
    /** The folder open in the editor, or null when none is. */
    fun openFolder(): Path?

    /** The language server that reads the folder-relative [path], or null when none does. */
    fun configFor(path: String): SearchConfig?

    /** The running session of [config]'s server for the file at [path], started on first use. */
    fun openFile(config: SearchConfig, path: Path): OpenResult

    /**
     * Tells the running servers that the folder-relative [files] changed on disk; [targets] are the
     * paths files were moved to, and [saved] whether the changes are written to disk.
     */
    fun filesChanged(files: List<String>, targets: List<String>, saved: Boolean)

    /** Stops [session]'s server; the next [openFile] starts it again. */
    fun restart(session: RefactorSession)
}
