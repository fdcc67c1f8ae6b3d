/*
 * Turns source text into a SyntaxNode tree by running tree-sitter's parser for a language id and
 * copying every native node into plain objects, so the result holds no native nodes. Grammars are
 * created lazily, once per id, and cached in a concurrent map. Each parse call uses its own
 * TSParser. The copy is one cursor walk: read descends to first children, moves on to next
 * siblings, and climbs to parents until the cursor cannot rise above the root.
 */
package app.refactor

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript
import syntax.SyntaxNode

/** A parsed text's syntax tree. Byte offsets are those of the text in UTF-8. */
class ParseTree(val root: SyntaxNode)

/** Parses text with tree-sitter's grammar for a language id. */
object TreeParser {

    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "kotlin" to ::TreeSitterKotlin,
        "java" to ::TreeSitterJava,
        "typescript" to ::TreeSitterTypescript,
        "tsx" to ::TreeSitterTsx,
        "javascript" to ::TreeSitterJavascript,
        "python" to ::TreeSitterPython,
        "go" to ::TreeSitterGo,
        "rust" to ::TreeSitterRust,
        "swift" to ::TreeSitterSwift,
        "c" to ::TreeSitterC,
        "cpp" to ::TreeSitterCpp,
    )

    private val loaded = java.util.concurrent.ConcurrentHashMap<String, TSLanguage>()

    /** Throws [IllegalArgumentException] for a language id no grammar reads. */
    fun parse(languageId: String, text: String): ParseTree {
        val grammar = grammars[languageId] ?: throw IllegalArgumentException("No grammar for $languageId")
        val parser = TSParser()
        // computeIfAbsent on a ConcurrentHashMap creates each grammar at most once, even under
        // concurrent calls.
        parser.setLanguage(loaded.computeIfAbsent(languageId) { grammar() })
        val tree = parser.parseString(null, text)
        val root = read(TSTreeCursor(tree.rootNode))
        // The native tree is freed once unreachable, so it is kept until every node is read.
        java.lang.ref.Reference.reachabilityFence(tree)
        return ParseTree(root)
    }

    /** Copies the tree under the cursor into nodes, walking it once in source order. */
    private fun read(cursor: TSTreeCursor): SyntaxNode {
        val root = node(cursor, null)
        var current = root
        while (true) {
            if (cursor.gotoFirstChild()) {
                current = node(cursor, current)
                continue
            }
            while (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) return root
                // The cursor and current climb together, so current always stands for the node
                // under the cursor.
                current = current.parent!!
            }
            // A next sibling takes the parent of the node just finished.
            current = node(cursor, current.parent)
        }
    }

    private fun node(cursor: TSTreeCursor, parent: SyntaxNode?): SyntaxNode {
        val n = cursor.currentNode()
        // Only nodes below the root read a field name; the root gets null.
        return SyntaxNode(n.type, n.startByte, n.endByte, n.isNamed, n.isExtra, n.hasError(),
            if (parent == null) null else cursor.currentFieldName(), parent)
    }
}
