/*
 * Keeps the open folder and one language-server process per server id, started lazily with that
 * folder as working directory and root. openFile starts or reuses a process under a lock on the
 * running map, wires its streams to an lsp4j launcher, and sends initialize then initialized. It
 * then wraps the connection in a RefactorSession. Changing the folder and calling restart both
 * destroy processes, so the next openFile starts afresh. filesChanged forwards file events to
 * every session of the current folder. Client turns server notifications into calls on that
 * session's requests.
 */
package app

import app.refactor.Host
import app.refactor.LanguageServerRequests
import app.refactor.OpenResult
import app.refactor.RefactorSession
import app.refactor.SearchConfig
import com.altatix.languageserver.LanguageServerFailure
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DefinitionCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.ImplementationCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ReferencesCapabilities
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressKind
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient

/**
 * The editor's part for the refactorings: the open [folder], and the language servers that read
 * its files, each started on first use with the folder as its root.
 */
class ServerHost(folder: Path? = null) : Host {

    /** A server process started for [folder]. */
    private class Running(val folder: Path, val process: Process, val session: RefactorSession)

    /** The running servers by server id. */
    private val running = HashMap<String, Running>()

    /** The open folder, or null; opening another stops the servers started for the one before. */
    @Volatile
    var folder: Path? = folder?.toAbsolutePath()?.normalize()
        set(value) {
            /**
             * Same lock as openFile, so a folder change cannot interleave with starting a server.
             */
            synchronized(running) {
                field = value?.toAbsolutePath()?.normalize()
                // Every server is stopped, even when the same folder is set again.
                running.values.forEach { it.process.destroy() }
                running.clear()
            }
        }

    override fun openFolder(): Path? = folder

    /**
     * The first entry in SERVERS whose idFor accepts the path wins, so list order settles
     * overlaps.
     */
    override fun configFor(path: String): SearchConfig? = SERVERS.firstOrNull { it.idFor(path) != null }

    /**
     * The whole method holds the lock, so two requests for one server id never start two
     * processes.
     */
    override fun openFile(config: SearchConfig, path: Path): OpenResult = synchronized(running) {
        val root = folder ?: return OpenResult.Failed("Open a folder first.")
        running[config.serverId()]?.let {
            // A process is reused only if it is alive and was started for the current folder; any
            // other is destroyed and replaced.
            if (it.folder == root && it.process.isAlive) return OpenResult.Opened(it.session)
            it.process.destroy()
        }
        val process = try {
            // stderr is discarded so nothing has to read it, and stdout and stdin carry the
            // protocol.
            ProcessBuilder(config.command).directory(root.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            // Any IOException from start is reported as a missing command, naming its first word.
            return OpenResult.Failed(
                "The ${config.label()} language server is not installed: " +
                    "${config.command.first()} is not on the PATH.")
        }
        // The client is built before requests exists, so it reads the variable through a lambda.
        // Notifications that arrive before the assignment find null and are dropped.
        var requests: LanguageServerRequests? = null
        val launcher = LSPLauncher.createClientLauncher(
            Client { requests }, process.inputStream, process.outputStream)
        // Starts the thread that reads the server's output and dispatches its messages.
        launcher.startListening()
        val server = launcher.remoteProxy
        // The protocol wants initialized sent after the initialize answer, so it is chained on
        // that future. ready completes with the initialize result.
        val ready = server.initialize(initializeParams(root)).thenApply { server.initialized(InitializedParams()); it }
        // onExit lets requests notice when the process ends.
        requests = LanguageServerRequests(server, ready, process.onExit())
        val session = RefactorSession(requests)
        running[config.serverId()] = Running(root, process, session)
        OpenResult.Opened(session)
    }

    override fun filesChanged(files: List<String>, targets: List<String>, saved: Boolean) {
        val root = folder ?: return
        val paths = files.map { root.resolve(it).normalize() }
        val created = targets.map { root.resolve(it).normalize() }.toSet()
        // Sessions are copied under the lock and notified outside it, so a slow server does not
        // block openFile.
        val sessions = synchronized(running) { running.values.filter { it.folder == root }.map { it.session } }
        for (session in sessions) {
            try {
                // Both lists are resolved against the folder. targets become the set passed as the
                // created files.
                session.requests.filesChanged(paths, created, saved)
            } catch (failure: LanguageServerFailure) {
                // A stopped server reads the files afresh when it starts again.
                System.err.println("Refactor: a language server was not told of changed files: $failure")
            }
        }
    }

    override fun restart(session: RefactorSession) {
        synchronized(running) {
            // Sessions are matched by identity, and an unknown one is ignored. Removing the entry
            // makes the next openFile start a new process.
            val entry = running.entries.firstOrNull { it.value.session === session } ?: return
            entry.value.process.destroy()
            running.remove(entry.key)
        }
    }

    private fun initializeParams(root: Path) = InitializeParams().apply {
        // processId tells the server which parent to outlive, so it can exit when this process
        // dies.
        processId = ProcessHandle.current().pid().toInt()
        rootUri = root.toUri().toString()
        // The folder's last name labels the workspace. A root with no name falls back to the URI.
        workspaceFolders = listOf(WorkspaceFolder(rootUri, root.fileName?.toString() ?: rootUri))
        capabilities = ClientCapabilities(
            WorkspaceClientCapabilities().apply {
                workspaceEdit = WorkspaceEditCapabilities().apply {
                    documentChanges = true
                    // Servers may send edits that create, rename and delete files as well as text
                    // edits.
                    resourceOperations = listOf("create", "rename", "delete")
                }
            },
            TextDocumentClientCapabilities().apply {
                // Only didSave is announced, not willSave or willSaveWaitUntil.
                synchronization = SynchronizationCapabilities(false, false, true)
                rename = RenameCapabilities(true, false)
                // Link support is on for definition and implementation, and dynamic registration
                // is off.
                definition = DefinitionCapabilities(false, true)
                implementation = ImplementationCapabilities(false, true)
                references = ReferencesCapabilities()
                hover = HoverCapabilities(listOf("markdown", "plaintext"), false)
                publishDiagnostics = PublishDiagnosticsCapabilities()
            },
            null,
        ).apply { window = WindowClientCapabilities().apply { workDoneProgress = true } }
    }

    /**
     * The editor's side of the connection: it shows nothing the servers send, and passes on that
     * diagnostics came and when work-done progress begins and ends.
     */
    private class Client(private val requests: () -> LanguageServerRequests?) : LanguageClient {
        /**
         * Telemetry, messages and logs are dropped below.
         */
        override fun telemetryEvent(`object`: Any?) {}
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {
            // Only the fact that diagnostics arrived is passed on, not their content.
            requests()?.diagnosticsPublished()
        }
        /**
         * Every progress token is accepted at once, so servers go on to report against it.
         */
        override fun createProgress(params: WorkDoneProgressCreateParams?): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)
        override fun notifyProgress(params: ProgressParams) {
            // Only work-done progress payloads, the left side, are read; any other payload is
            // ignored.
            val kind = params.value.takeIf { it.isLeft }?.left?.kind ?: return
            if (kind != WorkDoneProgressKind.report) {
                // begin passes false and end passes true; report is skipped. The token may be a
                // string or a number, so it is passed on as text.
                requests()?.progressReported(params.token.get().toString(), kind == WorkDoneProgressKind.end)
            }
        }
        override fun showMessage(messageParams: MessageParams?) {}
        override fun logMessage(message: MessageParams?) {}
        /**
         * A question from a server is answered with no action chosen.
         */
        override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)
    }

    /**
     * Maps file extensions to language ids under each server's command. ".h" goes to clangd as C.
     */
    private companion object {
        /** The language servers, by the files they read. */
        val SERVERS = listOf(
            SearchConfig("pyright", "Python", listOf("pyright-langserver", "--stdio"),
                mapOf("py" to "python", "pyi" to "python")),
            SearchConfig("typescript-language-server", "TypeScript", listOf("typescript-language-server", "--stdio"),
                mapOf("ts" to "typescript", "tsx" to "typescriptreact", "mts" to "typescript", "cts" to "typescript",
                    "js" to "javascript", "jsx" to "javascriptreact", "mjs" to "javascript", "cjs" to "javascript")),
            SearchConfig("clangd", "C/C++", listOf("clangd"),
                mapOf("c" to "c", "h" to "c", "cpp" to "cpp", "cc" to "cpp", "cxx" to "cpp", "hpp" to "cpp",
                    "hh" to "cpp", "hxx" to "cpp")),
            SearchConfig("gopls", "Go", listOf("gopls"), mapOf("go" to "go")),
            SearchConfig("rust-analyzer", "Rust", listOf("rust-analyzer"), mapOf("rs" to "rust")),
            SearchConfig("jdtls", "Java", listOf("jdtls"), mapOf("java" to "java")),
            SearchConfig("kotlin-language-server", "Kotlin", listOf("kotlin-language-server"),
                mapOf("kt" to "kotlin", "kts" to "kotlin")),
            SearchConfig("sourcekit-lsp", "Swift", listOf("sourcekit-lsp"), mapOf("swift" to "swift")),
        )
    }
}
