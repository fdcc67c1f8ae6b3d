/*
 * Finds definitions and usages of an identifier by whole-word text search rather than symbol
 * resolution. The identifier under the cursor is searched for in every listed file whose language
 * matches the symbol's file, and each hit is tagged with whether getDeclaration accepts its node.
 * findDefinition keeps the tagged hits, and resolvePlaces can drop them; getSymbolName and
 * findReferences return fixed empty results.
 */
package app.refactor

import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.Places
import com.altatix.refactor.symbols.SymbolAt

class ReferenceFinder(
    private val fileSource: FileSymbolLoader,
    private val index: LanguageRegistry = LanguageRegistry.getDefault()
) : SymbolLookup {

    override suspend fun getSymbolName(symbol: SymbolAt): String? = null

    override suspend fun findDefinition(symbol: SymbolAt): FoundPlace?
{
        val name = identifierAt(symbol) ?: return null
        // Keeps only matches whose node the language's getDeclaration accepts.
        val matches = findMatches(symbol, name).filter { it.second }.map { it.first }
        // A declaration in the symbol's own file wins; otherwise the first in findMatches order is
        // used.
        return matches.firstOrNull { it.path == symbol.path } ?: matches.firstOrNull()
    }

    override suspend fun resolvePlaces(symbol: SymbolAt, includeTypeAnnotations: Boolean): Places
{
        val name =
            identifierAt(symbol) ?: return Places(emptyList(), false, "Name search")
        // With includeTypeAnnotations false, only matches that getDeclaration rejects are kept.
        val places = findMatches(symbol, name)
            .filter { includeTypeAnnotations || !it.second }
            .map { it.first }
        return Places(places, false, "Name search")
    }

    override suspend fun findReferences(symbol: SymbolAt): List<FoundPlace> = emptyList()

    private fun identifierAt(symbol: SymbolAt): String?
{
        val file = ParsedFile.Companion.create(symbol.path, symbol.text) ?: return null
        val node = file.nodeAt(LineIndex(symbol.text).offsetAt(symbol.line, symbol.column))
            ?: return null
        val text = file.textOf(node)
        // Returns null when the node's kind lacks identifier, as for a keyword or punctuation.
        return text.takeIf { "identifier" in node.kind() }
    }

    private suspend fun findMatches(symbol: SymbolAt, name: String): List<Pair<FoundPlace, Boolean>> {
        // pathKey is the language name, so a path with no registered language yields no matches at
        // all.
        val key = pathKey(symbol.path) ?: return emptyList()
        // The symbol's own file is always searched, even if listFiles omits it; distinct drops it
        // if already listed.
        val files =
            (fileSource.listFiles(symbol.root)
                .filter { pathKey(it) == key } + symbol.path).distinct()
        val results = mutableListOf<Pair<FoundPlace, Boolean>>()
        for (path in ParallelSearch.searchFiles(files, name, symbol.bases)) {
            val text = symbol.bases.loadText(path)
            val language = index.findLanguage(path) ?: continue
            val file = ParsedFile.Companion.create(path, text.text) ?: continue
            for (offset in WordSearch.findWholeWordIndices(text.text, name)) {
                val node = file.nodeAt(offset) ?: continue
                // A hit counts only if the node at the offset is an identifier that begins there
                // and spells exactly name.
                if (
                    "identifier" in node.kind() &&
                    file.startOffset(node) == offset &&
                    file.textOf(node) == name
                ) {
                    results += FoundPlace(path, text.lines.rangeOf(offset, offset + name.length)) to
                        (language.getDeclaration(node) != null)
                }
            }
        }
        return results
    }

    private fun pathKey(path: String): String? = index.languageNameFor(path)
}
