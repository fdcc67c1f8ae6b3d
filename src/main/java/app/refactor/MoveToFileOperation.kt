package app.refactor

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.symbols.SymbolAt

/**
 * The "move a top-level declaration to another file" offer. Caret on a function / class /
 * constant name. Generic: the language-specific bits are the [StyleRegistry] move-style.
 */
class MoveToFileOperation(
    private val languageServers: StyleRegistry = StyleRegistry.default,
    private val fileIndex: LanguageRegistry = LanguageRegistry.getDefault(),
) : OperationProvider {

    override val kind = OperationKind.MOVE

    override fun createOffer(source: ParsedSource, spot: CodeSpot): Offer? {
        // Don't offer a language the server can't back — the preview would only ever throw.
        if (languageServers.forLanguage(source.grammar.language) == null) return null
        val (name, _) = findDeclarationPair(source, spot) ?: return null
        return Offer(kind, "Move `${source.textOf(name)}` to another file")
    }

    override suspend fun prepareOperation(source: ParsedSource, spot: CodeSpot, scope: FileScope): OperationStep {
        val style = languageServers.forLanguage(source.grammar.language)
            ?: throw RefactorException(
                422,
                "Moving a ${source.grammar.title} declaration is its language server's job; it is not offered here yet.",
            )
        val (name, declaration) = findDeclarationPair(source, spot)
            ?: throw RefactorException(
                422,
                "Put the caret on the name of a top-level function, class or constant to move.",
            )

        // Where the name is used: every place that names it, outside its own declaration, found
        // by the server.
        val nameRange = source.lineTable.rangeOf(
            source.startOffset(name),
            source.endOffset(name),
        )
        val found = scope.engine.resolvePlaces(
            SymbolAt(
                root = scope.path,
                path = source.path,
                text = source.content,
                line = nameRange.startLine,
                column = nameRange.startColumn,
                bases = scope.treeRef,
                buffers = spot.buffers,
            ),
            false,
        )
        // Half-open span: a declaration at offsets 10 to 40 covers 10..39, so a place starting at
        // 40 counts as a use, not as part of the declaration.
        val declarationSpan = source.startOffset(declaration) until source.endOffset(declaration)

        // One tree per file. Within the declaration's own file the declaration itself is
        // excluded (it is what moves).
        val resolver = CallSiteResolver(scope.treeRef, fileIndex)
        // Only places in the declaration's own file that start inside its span are dropped, and
        // the rest are grouped so each file yields at most one MoveUser.
        val byPath = found.places
            .filter { !(it.path == source.path && it.range.start in declarationSpan) }
            .groupBy { it.path }
        val users = byPath.mapNotNull { (path, places) ->
            val target = if (path == source.path) source else resolver.parse(path)
            target?.let {
                MoveUser(
                    file = it,
                    base = scope.treeRef.loadText(path),
                    names = places.mapNotNull { place ->
                        it.nodeCovering(place.range.start, place.range.end)
                            .takeIf { node -> node.children.isEmpty() }
                    },
                )
            }
        }

        // The other files in this project written in the same language.
        val relatedFiles = scope.index.listFiles(scope.path).filter {
            // Files with no known language never match, and the source file is excluded.
            fileIndex.findLanguage(it)?.language == source.grammar.language && it != source.path
        }

        return MoveRefactor(
            context = source,
            sourceText = scope.treeRef.loadText(source.path),
            nameNode = name,
            movedNode = declaration,
            mover = style,
            users = users,
            candidatePaths = relatedFiles,
            certain = found.certain,
            texts = scope.treeRef,
            languages = fileIndex,
        )
    }

    /**
     * The name under the caret and the declaration that introduces it, when the caret is on a
     * leaf whose enclosing node has the top-level declaration type.
     */
    private fun findDeclarationPair(file: ParsedSource, spot: CodeSpot): Pair<SyntaxNode, SyntaxNode>? {
        // A zero-width lookup at the caret, so only its start position matters.
        val name = file.nodeCovering(spot.start, spot.start)
        if (name.children.isNotEmpty()) return null
        val wrapper = file.grammar.getDeclaration(name) ?: return null
        // The parent must be exactly the file's root; a nested declaration means no offer.
        if (wrapper.parent?.type != file.parsed.rootType) return null
        return name to wrapper
    }
}
