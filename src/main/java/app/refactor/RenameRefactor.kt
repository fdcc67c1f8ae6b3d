package app.refactor

import com.altatix.codewriter.ChangeSet
import com.altatix.languageserver.LanguageServerFailure
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import java.net.URI
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Rename refactor support. Owns the language server open, change-set
 * apply, and the humane-error translation.
 */
class RenameRefactor(private val workspace: Host,
                     private val timeout: Duration = 30.seconds) {
    private companion object {
        /** Codes a remote failure may be retried on. */
        val retryableCodes: Set<Int> = setOf(
            ResponseErrorCode.ContentModified.value,
            ResponseErrorCode.RequestCancelled.value,
        )
    }

    fun requireOpenFolder(): Path =
        workspace.openFolder()
            ?: throw RefactorException(409, "Open a folder first.")

    fun serverFor(name: String): SearchConfig? = workspace.configFor(name)

    /**
     * Folder-relative path the server maps [fileName] to, or "" when no
     * server reads it or the mapped file lies outside the open folder.
     */
    fun findRelativeTarget(root: Path, fileName: String): String {
        val server = serverFor(fileName) ?: return ""
        val filePath = server.mapper().invoke(root, resolveInFolder(root, fileName))
        return if (filePath.startsWith(root) && filePath != root) {
            // Joining with "/" gives the same locator on every platform separator.
            root.relativize(filePath).joinToString("/")
        } else {
            ""
        }
    }

    /**
     * Start the owning language server, wait until it is ready, and open
     * the file's document there with its current [text].
     */
    suspend fun prepareRename(root: Path, fileName: String, text: String): ReplaceContext {
        val server = serverFor(fileName) ?: throw RefactorException(
            422,
            "Renaming needs a language server, and none reads " +
                ".${fileName.substringAfterLast('.', fileName)} files.")
        val filePath = resolveInFolder(root, fileName)
        val openFile = server.mapper().invoke(root, filePath)
        val session = when (val opened = workspace.openFile(server, openFile)) {
            is OpenResult.Failed -> throw RefactorException(503, opened.message)
            is OpenResult.Opened -> opened.session
        }
        val requests = session.requests
        // This call sits outside the try, so a failure while waiting for readiness is not
        // translated into a RefactorException.
        requests.awaitReady(timeout, server.startupTimeout())
        return try {
            val uri = filePath.toUri().toString()
            // When there is no id for the file, the first configured value is used. first() throws
            // if the map is empty.
            val languageId = server.idFor(fileName) ?: server.rootUris().values.first()
            val documentId = requests.openDocument(uri, languageId, text)
            ReplaceContext(root, server, session, uri, documentId)
        } catch (failure: LanguageServerFailure) {
            throw toRenameError(failure, server, session, "read the file")
        }
    }

    /** Keep open buffers in step with the edit on disk. */
    suspend fun updateOpenFiles(context: ReplaceContext,
                                files: Map<String, String>) {
        for ((locator, content) in files) {
            // Files the server has no language id for are skipped, not reported.
            val languageId = context.config.idFor(locator) ?: continue
            try {
                val requests = context.requests
                val path = resolveInFolder(context.path, locator)
                requests.openDocument(path.toUri().toString(),
                    languageId, content)
            } catch (failure: LanguageServerFailure) {
                throw toRenameError(failure, context.config, context.session, "read the open files")
            }
        }
    }

    /**
     * Apply a change set; `moves` carries file operations that travel with
     * the edit, and `undone` whether it is the inverse of the rename.
     */
    suspend fun applyChangeSet(changes: ChangeSet) {
        val movedPaths = changes.moves.flatMap { listOf(it.from, it.to) }
        // distinct keeps a path listed both as a changed file and as a move from being applied
        // twice.
        val files = (changes.files + movedPaths).distinct()
        // An undone change set lands files back at their original paths, and a forward one lands
        // them at the new paths.
        val targets = if (changes.undone) {
            changes.moves.map { it.from }
        } else {
            changes.moves.map { it.to }
        }
        workspace.filesChanged(files, targets, saved = true)
    }

    /**
     * Retry once on a transient remote refusal; any other failure
     * surfaces at once.
     */
    suspend fun <T> withRetry(block: suspend () -> T): T =
        try {
            block()
        } catch (failure: LanguageServerFailure) {
            // Only remote errors with a ContentModified or RequestCancelled code are retried.
            // Timeouts and every other kind are not.
            val transient = failure.kind() == LanguageServerFailure.Kind.REMOTE &&
                failure.code() in retryableCodes
            if (!transient) {
                throw failure
            }
            // This is the single retry. If it fails too, that failure propagates as is.
            block()
        }

    /**
     * Humane translation of a language-server failure, naming
     * [serverName]. Always logs the technical cause as well.
     */
    fun toRenameError(failure: LanguageServerFailure,
                      server: SearchConfig,
                      session: RefactorSession,
                      action: String,
                      serverName: String = server.label()): RefactorException {
        // The cause is logged before translation, for every kind of failure.
        System.err.println(
            "Refactor: the $serverName language server failed to $action: $failure")
        return when (failure.kind()) {
            LanguageServerFailure.Kind.STALE_DOCUMENT -> RefactorException(
                409,
                "The file changed while the $serverName server worked it out.",
                "try again.")
            LanguageServerFailure.Kind.INVALID_POSITION -> RefactorException(
                400, "That place is outside the file.")
            LanguageServerFailure.Kind.UNSUPPORTED -> RefactorException(
                422, "The $serverName language server cannot rename.")
            LanguageServerFailure.Kind.TIMEOUT -> RefactorException(
                504,
                "The $serverName language server did not answer in time. " +
                    "It may still be loading the project.",
                "try again shortly.")
            LanguageServerFailure.Kind.REMOTE -> RefactorException(
                422, "The $serverName language server could not rename it here.")
            LanguageServerFailure.Kind.LIMIT -> RefactorException(
                413, "The $serverName language server's answer was too large to take.")
            else -> {
                // Only kinds not listed above restart the session, and that happens before the
                // error is returned.
                workspace.restart(session)
                RefactorException(503, "The $serverName language server stopped.",
                    "try again: it starts once more.")
            }
        }
    }

    /** [toRenameError], under the name the rename service calls it by. */
    fun toRefactorError(failure: LanguageServerFailure,
                        server: SearchConfig,
                        session: RefactorSession,
                        action: String,
                        serverName: String = server.label()): RefactorException =
        toRenameError(failure, server, session, action, serverName)

    /**
     * The folder-relative path the server named in [uri], or null when it
     * lies outside the open folder (or is not a file).
     */
    fun relativeToOpenFolder(root: Path, uri: String): String? {
        val target =
            runCatching { Path.of(URI(uri)).normalize() }.getOrNull() ?: return null
        // The folder is matched both as given and with symlinks resolved, so a URI the server
        // reports under the real path still maps back. If toRealPath fails, the folder is simply
        // tried twice.
        val roots = listOf(root, runCatching { root.toRealPath() }.getOrDefault(root))
        // Path.startsWith compares whole name components, so "/a/bc" is not inside "/a/b". The
        // folder itself is excluded.
        val base = roots.firstOrNull { target.startsWith(it) && target != it } ?: return null
        return base.relativize(target).joinToString("/")
    }

    /**
     * A folder-relative locator that stays inside the open folder.
     * @throws RefactorException when it escapes it.
     */
    private fun resolveInFolder(root: Path, fileName: String): Path {
        // A leading slash is dropped so that resolve stays under root instead of returning the
        // absolute path. For example, "/src/../A.kt" becomes root/A.kt.
        val relative = fileName.trimStart('/')
        val path = root.resolve(relative).normalize()
        // After normalize, "../x" falls outside root and is refused. The folder itself is refused
        // as well.
        if (!path.startsWith(root) || path == root) {
            throw RefactorException(400, "$fileName is not a file of the open folder.")
        }
        return path
    }
}
