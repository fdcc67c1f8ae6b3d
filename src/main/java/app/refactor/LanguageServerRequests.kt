/*
 * Lets refactorings ask one language server, through lsp4j, about navigation, hover and rename,
 * and keeps the server's view of each document in step with the editor and the disk. openDocument
 * and filesChanged send the document notifications and record each URI's text and version in a
 * shared map. Every question then goes through ask, which checks the caller's version and position
 * against that record and waits, the first time only, for the server to finish reading the folder.
 * ask then races the answer against the timeout and the server's exit and checks the version again
 * afterwards. awaitReady must run first: until initialize has answered, capabilities fails every
 * call, and every error leaves as a LanguageServerFailure.
 */
package app.refactor

import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.FileOperation
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.PreparedRename
import com.altatix.languageserver.WorkspacePlan
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.JsonRpcException
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The questions the refactorings put to one language server, over lsp4j. [ready] completes with
 * the server's answer to `initialize`, [stopped] when its process ends.
 *
 * Every answer is checked against the document it was asked about: when the document's text
 * changed meanwhile the question fails as [Kind.STALE_DOCUMENT]. Failures are
 * [LanguageServerFailure]s.
 */
class LanguageServerRequests(
    private val server: LanguageServer,
    private val ready: CompletableFuture<InitializeResult>,
    private val stopped: CompletableFuture<*>,
) {
    /** A document open on the server, with the text it was last sent. */
    private class OpenDocument(val id: DocumentIdentifier, val languageId: String, val text: String)

    /**
     * Keyed by the URI string. The version stored here is what ask compares with before and after
     * each question, so any new text sent while a question is pending makes its answer stale.
     */
    private val documents = ConcurrentHashMap<String, OpenDocument>()

    /**
     * Volatile because awaitReady may set it on one thread while questions read it on others; the
     * 30 seconds applies only until awaitReady runs.
     */
    @Volatile
    private var timeout: Duration = 30.seconds

    /**
     * Bounds both awaitReady's wait for initialize and the first question's wait for the server to
     * settle.
     */
    @Volatile
    private var startupTimeout: Duration = 60.seconds

    /** Completes when the server first publishes diagnostics. */
    private val analysed = CompletableFuture<Unit>()

    /** Completes once the first question has waited for the server to read the folder. */
    private val settled = CompletableFuture<Unit>()

    /** The tokens of the work-done progress the server has begun and not yet ended. */
    private val working = HashSet<String>()

    /** Completes when no work-done progress is under way. */
    private var idle = CompletableFuture.completedFuture(Unit)

    /** Called when the server publishes diagnostics. */
    fun diagnosticsPublished() {
        // Only the first call has an effect, because completing a completed future does nothing.
        analysed.complete(Unit)
    }

    /** Called when the server begins, or with [ended] ends, the work-done progress under [token]. */
    fun progressReported(token: String, ended: Boolean) = synchronized(working) {
        // A token that was never begun, or that ends twice, is ignored because remove returns
        // false. Only the last running token to end completes the current idle future.
        if (ended) {
            if (working.remove(token) && working.isEmpty()) idle.complete(Unit)
        } else if (working.add(token) && working.size == 1) {
            // Only the first token of a new batch swaps in a fresh future. For example, tokens a
            // then b share one future, which completes only once both have ended. A future handed
            // out before stays completed.
            idle = CompletableFuture()
        }
    }

    /**
     * Waits, at most [startupTimeout], until the server has answered `initialize`; the questions
     * after it wait [timeout] each for their answer. A server that is still starting or failed to
     * start is reported by the question that follows.
     */
    suspend fun awaitReady(timeout: Duration, startupTimeout: Duration) {
        // Stored before the wait so that later questions use these limits even when the wait below
        // runs out.
        this.timeout = timeout
        this.startupTimeout = startupTimeout
        // A timeout here gives null and is ignored, and the handle calls swallow failures. So this
        // returns on a successful start, a failed start or the process ending, and the next call
        // to capabilities tells which one happened.
        withTimeoutOrNull(startupTimeout) {
            CompletableFuture.anyOf(ready.handle { _, _ -> }, stopped.handle { _, _ -> }).await()
        }
    }

    /** Opens the document at [uri] with [text], or sends the new text when it is open already. */
    fun openDocument(uri: String, languageId: String, text: String): DocumentIdentifier {
        // Fails as STOPPED or TIMEOUT before any state is touched when the server is not up.
        capabilities()
        // Locked so that two callers for the same URI cannot read the same version and both send
        // the next one.
        return synchronized(documents) {
            val open = documents[uri]
            when {
                // Unchanged text sends nothing and keeps the version, so questions already pending
                // on it stay valid.
                open != null && open.text == text -> open.id
                // A first open is always version 1.
                open == null -> DocumentIdentifier(uri, 1).also {
                    notify { server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text))) }
                    // The record is written only after didOpen was sent, so a failed send leaves
                    // the document unknown.
                    documents[uri] = OpenDocument(it, languageId, text)
                }
                else -> DocumentIdentifier(uri, open.id.version + 1).also {
                    notify {
                        server.textDocumentService.didChange(DidChangeTextDocumentParams(
                            VersionedTextDocumentIdentifier(uri, it.version), listOf(TextDocumentContentChangeEvent(text))))
                    }
                    documents[uri] = OpenDocument(it, languageId, text)
                }
            }
        }
    }

    /**
     * Tells the server that [files] changed on disk ([created] among them are new): open documents
     * take their new text (and are closed when the file is gone), and the change is reported as
     * watched-file events. With [saved], open documents are also reported saved.
     */
    fun filesChanged(files: List<Path>, created: Set<Path>, saved: Boolean) {
        // Every path yields exactly one watched-file event, open or not; only open documents also
        // get text notifications.
        val events = files.map { path ->
            val uri = path.toUri().toString()
            // isRegularFile is false for a directory too, so a path that has become a directory is
            // reported as Deleted.
            val exists = Files.isRegularFile(path)
            val open = documents[uri]
            // A gone file is dropped from the map before didClose is sent, so later questions on
            // it skip the version and position checks.
            if (open != null && !exists) {
                documents.remove(uri)
                notify { server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri))) }
            } else if (open != null) {
                // Goes through openDocument, so unchanged text sends nothing and changed text
                // sends didChange with a new version.
                openDocument(uri, open.languageId, Files.readString(path))
                // didSave is sent even when the text was unchanged, and only for documents that
                // were open.
                if (saved) notify { server.textDocumentService.didSave(DidSaveTextDocumentParams(TextDocumentIdentifier(uri))) }
            }
            // Deleted is checked first, so a path listed in created that no longer exists is
            // reported as Deleted.
            val type = when {
                !exists -> FileChangeType.Deleted
                path in created -> FileChangeType.Created
                else -> FileChangeType.Changed
            }
            FileEvent(uri, type)
        }
        // An empty file list sends no notification at all.
        if (events.isNotEmpty()) notify { server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(events)) }
    }

    /** Where the name at [position] is used, its declaration too when [includeDeclaration]. */
    suspend fun references(document: DocumentIdentifier, position: Position, includeDeclaration: Boolean): NavigationResult =
        references(document.uri, document.version, position, includeDeclaration)

    /** Where the name at [position] is defined. */
    suspend fun definition(document: DocumentIdentifier, position: Position): NavigationResult =
        definition(document.uri, document.version, position)

    /** The implementations (inheritors, overrides) of the name at [position]. */
    suspend fun implementation(document: DocumentIdentifier, position: Position): NavigationResult =
        implementation(document.uri, document.version, position)

    /** The server's hover text at [position], or null when it has none. */
    suspend fun hover(document: DocumentIdentifier, position: Position): Hover? =
        ask(document.uri, document.version, position) {
            server.textDocumentService.hover(HoverParams(TextDocumentIdentifier(document.uri), position))
        }

    /**
     * Goes to the declaration or its usages: the definition of the name at [position], or, when the
     * caret stands on that definition already, the name's uses.
     */
    suspend fun navigate(document: DocumentIdentifier, position: Position): NavigationResult {
        // The definition is always asked for first; its result is either returned or replaced by
        // the uses.
        val definitions = definition(document, position)
        // Counts as on the definition when any target lies in this document and its selection
        // range holds the caret, both ends included by the contains helper below.
        val onDefinition = definitions.targets.any { it.uri == document.uri && it.selectionRange.contains(position) }
        return if (onDefinition) references(document, position, includeDeclaration = false) else definitions
    }

    /**
     * Whether the name at [position] can be renamed, and its range.
     * @throws LanguageServerFailure when the server says nothing there can be renamed.
     */
    suspend fun prepareRename(document: DocumentIdentifier, position: Position): PreparedRename =
        prepareRename(document.uri, document.version, position)
            ?: throw LanguageServerFailure(Kind.REMOTE, "Nothing at $position can be renamed.", ResponseErrorCode.RequestFailed.value)

    /** The server's edit that renames the name at [position] to [newName]. */
    suspend fun planRename(document: DocumentIdentifier, position: Position, newName: String): WorkspacePlan =
        planRename(document.uri, document.version, position, newName)

    /** [prepareRename] for the open document at [uri]; null when nothing there can be renamed. */
    suspend fun prepareRename(uri: String, position: Position): PreparedRename? = prepareRename(uri, null, position)

    /** [planRename] for the open document at [uri]. */
    suspend fun proposeRename(uri: String, position: Position, newName: String): WorkspacePlan =
        planRename(uri, null, position, newName)

    /** [definition] for the open document at [uri]. */
    suspend fun resolveDefinition(uri: String, position: Position): NavigationResult? = definition(uri, null, position)

    /** The places that use the name at [position]: its [references], the declaration itself left out. */
    suspend fun lookupUsages(uri: String, position: Position): NavigationResult? =
        references(uri, null, position, includeDeclaration = false)

    /** The name's inheritors and overrides: its [implementation]s, for the open document at [uri]. */
    suspend fun lookupImplementations(uri: String, position: Position): NavigationResult? = implementation(uri, null, position)

    /**
     * These private forms take a nullable version. Null means "whatever version is open when
     * asked", which the URI-based public methods use.
     */
    private suspend fun references(uri: String, version: Int?, position: Position, includeDeclaration: Boolean) =
        ask(uri, version, position) {
            // ReferenceContext hands includeDeclaration to the server, which decides whether the
            // declaration is listed.
            server.textDocumentService.references(
                ReferenceParams(TextDocumentIdentifier(uri), position, ReferenceContext(includeDeclaration)))
        }.toNavigation()

    private suspend fun definition(uri: String, version: Int?, position: Position) =
        ask(uri, version, position) {
            server.textDocumentService.definition(DefinitionParams(TextDocumentIdentifier(uri), position))
        }.toNavigation()

    private suspend fun implementation(uri: String, version: Int?, position: Position) =
        ask(uri, version, position) {
            server.textDocumentService.implementation(ImplementationParams(TextDocumentIdentifier(uri), position))
        }.toNavigation()

    private suspend fun prepareRename(uri: String, version: Int?, position: Position): PreparedRename? {
        // The rename provider is an lsp4j Either: Left is a plain Boolean, Right is RenameOptions.
        val rename = capabilities().renameProvider
        // A missing provider, or a Boolean that is not true, throws UNSUPPORTED rather than
        // returning null.
        if (rename == null || (rename.isLeft && rename.left != true)) {
            throw LanguageServerFailure(Kind.UNSUPPORTED, "The server does not rename.")
        }
        // A server without a prepare step leaves the name's range to the client.
        if (rename.isLeft || rename.right.prepareProvider != true) return PreparedRename(null, null)
        // A null answer means the server found nothing renamable. It is passed on as null, and the
        // document-based prepareRename turns it into a REMOTE failure.
        val answer = ask(uri, version, position) {
            server.textDocumentService.prepareRename(PrepareRenameParams(TextDocumentIdentifier(uri), position))
        } ?: return null
        return when {
            // The first form is a bare range and the second adds a placeholder; the remaining form
            // leaves both to the client.
            answer.isFirst -> PreparedRename(answer.first, null)
            answer.isSecond -> PreparedRename(answer.second.range, answer.second.placeholder)
            else -> PreparedRename(null, null)
        }
    }

    /**
     * A null edit from the server becomes an empty plan through toPlan.
     */
    private suspend fun planRename(uri: String, version: Int?, position: Position, newName: String): WorkspacePlan =
        ask(uri, version, position) {
            server.textDocumentService.rename(RenameParams(TextDocumentIdentifier(uri), position, newName))
        }.toPlan()

    /**
     * Puts one question about the document at [uri] and waits for its answer. [version], when
     * given, is the document version the question was meant for.
     */
    private suspend fun <T> ask(uri: String, version: Int?, position: Position, request: () -> CompletableFuture<T>): T {
        // Runs before the checks, so a stopped or still-starting server fails first.
        capabilities()
        val open = documents[uri]
        // With no version given, the open version is taken, so only a change during the wait
        // counts as stale. For a document that is not open, expected is null and neither stale
        // check applies.
        val expected = version ?: open?.id?.version
        // For example, a caller holding version 2 while version 3 has been sent fails here, before
        // anything is asked.
        if (open != null && expected != open.id.version) throw stale(uri)
        if (open != null) {
            // The position is checked against the last text sent: the line must exist, and the
            // character may equal that line's lineLength but not exceed it.
            val lines = LineIndex(open.text)
            if (position.line < 0 || position.character < 0 || position.line >= lines.lineCount ||
                position.character > lines.lineLength(position.line)
            ) {
                throw LanguageServerFailure(Kind.INVALID_POSITION, "$position is outside $uri.")
            }
        }
        // A server answers before it has read the folder: that is done by its first diagnostics and
        // the end of the work (indexing) it has begun by then, so the first question waits for both,
        // within the server's startup time (a server that sends none is asked anyway).
        if (!settled.isDone) {
            // Each await also ends when the process ends, and the whole wait is bounded by
            // startupTimeout.
            withTimeoutOrNull(startupTimeout) {
                CompletableFuture.anyOf(analysed, stopped.handle { _, _ -> }).await()
                // idle is read under the working lock so that the current future is the one
                // awaited; when no progress has begun, it is already complete.
                CompletableFuture.anyOf(synchronized(working) { idle }, stopped.handle { _, _ -> }).await()
            }
            // Completed even after a timeout, so only questions that start before this point ever
            // wait.
            settled.complete(Unit)
        }
        val future = try {
            // A synchronous throw while sending, such as a closed connection, is converted the
            // same way as an asynchronous failure.
            request()
        } catch (e: Exception) {
            throw failure(e)
        }
        try {
            withTimeoutOrNull(timeout) {
                // Waits for the answer or the process end, whichever comes first, at most timeout;
                // null means neither happened.
                CompletableFuture.anyOf(future.handle { _, _ -> }, stopped.handle { _, _ -> }).await()
            } ?: throw LanguageServerFailure(Kind.TIMEOUT, "No answer within $timeout.")
            // Arriving here with the answer not done means stopped finished first.
            if (!future.isDone) throw LanguageServerFailure(Kind.STOPPED, "The server stopped.")
            val answer = try {
                future.get()
            } catch (e: ExecutionException) {
                // The cause carries the server's error, for example a ResponseErrorException,
                // which failure maps to a Kind.
                throw failure(e.cause ?: e)
            } catch (e: java.util.concurrent.CancellationException) {
                throw failure(e)
            }
            // Checked again after the answer. If new text was sent or the document was closed in
            // the meantime, the answer refers to text that is no longer there.
            if (expected != null && documents[uri]?.id?.version != expected) throw stale(uri)
            return answer
        } finally {
            // A question left unanswered (timed out, or its caller gave up) is cancelled on the server.
            if (!future.isDone) future.cancel(true)
        }
    }

    /** The server's capabilities once it has started. */
    private fun capabilities(): ServerCapabilities {
        // Checked first, so a server that exited after starting reports STOPPED instead of its old
        // capabilities.
        if (stopped.isDone) throw LanguageServerFailure(Kind.STOPPED, "The server stopped.")
        // Does not wait: callers that skip awaitReady get TIMEOUT at once while initialize is
        // pending.
        if (!ready.isDone) throw LanguageServerFailure(Kind.TIMEOUT, "The server is still starting.")
        return try {
            // A failed initialize arrives as ExecutionException and is reported as STOPPED with
            // its cause.
            ready.get().capabilities
        } catch (e: ExecutionException) {
            throw LanguageServerFailure(Kind.STOPPED, "The server did not start: ${e.cause?.message}", cause = e.cause)
        }
    }

    /** Sends a notification; a closed connection means the server stopped. */
    private fun notify(send: () -> Unit) =
        try {
            // Notifications get no answer; only a throw while sending becomes a failure.
            send()
        } catch (e: Exception) {
            throw failure(e)
        }

    private fun stale(uri: String) = LanguageServerFailure(Kind.STALE_DOCUMENT, "$uri changed meanwhile.")

    /**
     * Order matters. An existing failure passes through unchanged. MethodNotFound becomes
     * UNSUPPORTED before other error responses become REMOTE with the server's code. Transport
     * errors, cancellation, or any error after the process ended become STOPPED. Everything else
     * becomes REMOTE with InternalError.
     */
    private fun failure(e: Throwable): LanguageServerFailure = when {
        e is LanguageServerFailure -> e
        e is ResponseErrorException && e.responseError.code == ResponseErrorCode.MethodNotFound.value ->
            LanguageServerFailure(Kind.UNSUPPORTED, e.message ?: "Not supported.", e.responseError.code, e)
        e is ResponseErrorException -> LanguageServerFailure(Kind.REMOTE, e.message ?: "", e.responseError.code, e)
        e is JsonRpcException || e is java.util.concurrent.CancellationException || stopped.isDone ->
            LanguageServerFailure(Kind.STOPPED, "The server stopped: ${e.message}", cause = e)
        else -> LanguageServerFailure(Kind.REMOTE, e.toString(), ResponseErrorCode.InternalError.value, e)
    }

    /**
     * Both ends are inclusive, so a caret just after the last character of a name still counts as
     * inside its range.
     */
    private fun org.eclipse.lsp4j.Range.contains(position: Position): Boolean =
        (start.line < position.line || (start.line == position.line && start.character <= position.character)) &&
            (position.line < end.line || (position.line == end.line && position.character <= end.character))

    /**
     * A null list gives an empty result.
     */
    private fun List<Location>?.toNavigation() =
        NavigationResult(orEmpty().map { NavigationResult.Target(it.uri, it.range) })

    /**
     * Links use targetSelectionRange, so each target's range is the name itself rather than its
     * whole declaration.
     */
    private fun Either<out List<Location>, out List<LocationLink>>?.toNavigation() = when {
        this == null -> NavigationResult(emptyList())
        isLeft -> left.toNavigation()
        else -> NavigationResult(right.map { NavigationResult.Target(it.targetUri, it.targetSelectionRange) })
    }

    private fun WorkspaceEdit?.toPlan(): WorkspacePlan {
        if (this == null) return WorkspacePlan(emptyList())
        // documentChanges wins whenever it is present, even when empty; changes is read only when
        // documentChanges is null. Resource operations of any other type are dropped.
        val steps = documentChanges?.mapNotNull { step ->
            if (step.isLeft) {
                DocumentEdits(step.left.textDocument.uri, step.left.edits)
            } else {
                when (val operation = step.right) {
                    is RenameFile -> FileOperation.Rename(operation.oldUri, operation.newUri)
                    is CreateFile -> FileOperation.Create(operation.uri)
                    is DeleteFile -> FileOperation.Delete(operation.uri)
                    else -> null
                }
            }
        } ?: changes.orEmpty().map { (uri, edits) -> DocumentEdits(uri, edits) }
        return WorkspacePlan(steps)
    }
}
