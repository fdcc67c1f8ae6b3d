package app.refactor

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.Places
import com.altatix.refactor.symbols.SymbolAt

import org.eclipse.lsp4j.MarkedString
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The @value{SymbolLookup} that puts every question (a symbol's uses, its definition, its
 * implementations, the hover text at a place) to the project's language server.
 *
 * It holds only the @value{RenameRefactor} server the question is put to.
 *
 * Every question first opens the place's document on the server and hands it the buffers the
 * tool is holding.
 */
class UsageFinder(private val server: RenameRefactor) : SymbolLookup {

    override suspend fun resolvePlaces(at: SymbolAt, includeDeclaration: Boolean): Places {
        val places = openDocument(at)
        val name = places.config.serverName(at.path)
        // Unlike the other questions, a failure here is not swallowed but rethrown as a rename
        // error, so a refactoring cannot go ahead on an incomplete list of uses.
        val found = try {
            server.withRetry {
                places.root.references(places.workspace, Position(at.line, at.column), includeDeclaration)
            }
        } catch (missing: LanguageServerFailure) {
            throw server.toRenameError(missing, places.config, places.session, "find the uses", name)
        }
        return Places(toPlaces(at, found), true, "$name server")
    }

    override suspend fun findDefinition(at: SymbolAt): FoundPlace? {
        val places = openDocument(at)
        val found = callServer {
            places.root.definition(places.workspace, Position(at.line, at.column))
        }
        // Only the first target is kept when the server gives several.
        return toPlaces(at, found).firstOrNull()
    }

    override suspend fun findReferences(at: SymbolAt): List<FoundPlace> {
        val places = openDocument(at)
        val found = callServer {
            // Asks for implementations of the symbol.
            places.root.implementation(places.workspace, Position(at.line, at.column))
        }
        return toPlaces(at, found)
    }

    override suspend fun getSymbolName(at: SymbolAt): String? {
        val places = openDocument(at)
        val found = callServer {
            places.root.hover(places.workspace, Position(at.line, at.column))
        } ?: return null
        val contents = found.contents ?: return null
        return when {
            // Markup content is returned as its raw value. A list of marked strings is joined one
            // per line.
            contents.isRight -> contents.right.value
            else -> contents.left.joinToString("\n") { markupText(it) }
        }
    }

    /**
     * Opens the place's document on the server, sends it the buffers the tool is holding, and
     * returns the context the question is asked in.
     */
    private suspend fun openDocument(at: SymbolAt): ReplaceContext {
        val places = server.prepareRename(at.root, at.path, at.text)
        // Sends the held buffers before any question, so answers reflect unsaved edits rather than
        // the files on disk.
        server.updateOpenFiles(places, at.buffers)
        return places
    }

    /**
     * Turns the server's targets into places in the project's files, skipping targets outside
     * them and dropping duplicates.
     */
    private suspend fun toPlaces(at: SymbolAt, result: NavigationResult?): List<FoundPlace> {
        // A null result gives an empty list. Targets outside the open folder are dropped, and
        // distinct collapses targets that land on the same file and range.
        return result?.targets.orEmpty().mapNotNull { target ->
            val file = server.relativeToOpenFolder(at.root, target.uri) ?: return@mapNotNull null
            // Uses the selection range, the span to highlight, rather than the target's full
            // range.
            val position = target.selectionRange
            FoundPlace(
                file,
                at.bases.loadText(file).lines.rangeOfPositions(
                    position.start.line, position.start.character,
                    position.end.line, position.end.character
                )
            )
        }.distinct()
    }

    /**
     * Asks the server; a question the server could not answer is logged and answered with
     * nothing.
     */
    private suspend fun <T> callServer(block: suspend () -> T): T? {
        return try {
            server.withRetry(block)
        } catch (missing: LanguageServerFailure) {
            System.err.println("Refactor: a language server could not answer a question a refactoring asked: $missing")
            null
        }
    }

    /**
     * A marked string with a language becomes a fenced code block tagged with that language.
     */
    private fun markupText(either: Either<String, MarkedString>): CharSequence =
        if (either.isLeft) either.left
        else "```${either.right.language}\n${either.right.value}\n```"
}
