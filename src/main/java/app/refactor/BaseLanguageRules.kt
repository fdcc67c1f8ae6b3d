/*
 * Answers language-neutral syntax questions by checking node types against the category sets in a
 * Kinds instance, and by reading conventional grammar fields such as "name", "parameters" and
 * "body". The scope and import hooks resolve nothing here: privacy, shadowing and staticness are
 * false, and name sets are empty. Declarations use two paired walks: getDeclaration climbs from a
 * name node to its outermost wrapper, and unwrapDeclaration descends through wrappers to the inner
 * declaration. declaredType renders fenced code as a let binding, passes it through probeSource,
 * parses the result and searches it for the declaring identifier.
 */
package app.refactor

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.UseRole

/**
 * Every category test below reads from kinds, which subclasses share.
 */
abstract class BaseLanguageRules(protected val kinds: Kinds) : LanguageSupport {

    // ── Shape: which node categories belong to this language ────────────
    override fun isStatementList(n: SyntaxNode): Boolean = n.type in kinds.statementLists
    override fun isScope(n: SyntaxNode): Boolean = n.type in kinds.scopes
    override fun isNamedFunction(n: SyntaxNode): Boolean = n.type in kinds.namedFunctions
    override fun isTypeBody(n: SyntaxNode): Boolean = n.type in kinds.typeBodies
    override fun isLoop(n: SyntaxNode): Boolean = n.type in kinds.loops
    override fun isCallExpression(n: SyntaxNode): Boolean = n.type in kinds.calls
    override fun isFunction(n: SyntaxNode): Boolean = n.type in kinds.functions

    override fun isExpression(n: SyntaxNode): Boolean {
        val t = n.type
        // The rejections run before any suffix match, so a type listed in notExpressions never
        // counts, even when it ends in "expression".
        if (!n.isNamed || t in kinds.notExpressions || n.isExtra) return false
        // Suffix matching admits types that are not listed in any set, for example
        // "binary_expression", "call_expr" or "string_literal".
        return t in kinds.expressions || t in kinds.identifiers ||
            t in kinds.atomic || t.endsWith("expression") || t.endsWith("_expr") ||
            t.endsWith("literal")
    }

    /**
     * Only the literal suffix applies here, so "binary_expression" is an expression but not
     * atomic.
     */
    override fun isAtomic(n: SyntaxNode): Boolean =
        n.type in kinds.atomic || n.type in kinds.identifiers || n.type.endsWith("literal")

    // ── Structure: generic tree navigation ──────────────────────────────
    override fun calleeOf(n: SyntaxNode): SyntaxNode? {
        if (!isCallExpression(n)) return null
        // Tries the "function" field, then "constructor", then the first child.
        return n.field("function") ?: n.field("constructor") ?: n.children.firstOrNull()
    }

    override fun getArgumentList(n: SyntaxNode): SyntaxNode? = n.field("arguments")
    /**
     * Extra nodes are dropped, and a node without an "arguments" field yields an empty list.
     */
    override fun getArguments(n: SyntaxNode, file: ParsedFile): List<ArgumentNode> =
        (getArgumentList(n)?.namedChildren ?: emptyList())
            .filterNot { it.isExtra }
            .map { ArgumentNode(it, it, null) }

    /**
     * With no "name" field, falls back to the first child of an identifier kind or of type
     * "type_identifier".
     */
    override fun getNameNode(n: SyntaxNode): SyntaxNode? = n.field("name")
        ?: n.children.firstOrNull { it.type in kinds.identifiers || it.type == "type_identifier" }
    /**
     * Only the name node of a declaration maps to anything: identity against getNameNode of the
     * parent, then the outermost wrapper of that declaration.
     */
    override fun getDeclaration(n: SyntaxNode): SyntaxNode? {
        val p = n.parent ?: return null
        // The check is by identity, so another identifier inside the declaration, such as one in
        // its value, maps to null.
        return if (p.type !in kinds.declarations || getNameNode(p) !== n) null else outermostWrapper(p)
    }

    protected fun outermostWrapper(n: SyntaxNode): SyntaxNode {
        var current = n
        while (true) {
            val p = current.parent ?: return current
            // Stops at the root or at the first parent that is not a wrapper, so n is returned
            // when its parent is not a wrapper.
            if (p.type !in kinds.wrappers) return current
            current = p
        }
    }

    override fun unwrapDeclaration(n: SyntaxNode): SyntaxNode {
        var current = n
        while (current.type in kinds.wrappers) {
            // Descends into the last declaration or wrapper child; a wrapper with no such child is
            // returned as it stands.
            current = current.children.lastOrNull { it.type in kinds.declarations || it.type in kinds.wrappers } ?: return current
        }
        return current
    }

    override fun getParameterList(n: SyntaxNode): SyntaxNode? = n.field("parameters")
    override fun getParameterRange(n: SyntaxNode, file: ParsedFile): IntRange? {
        val left = getParameterList(n) ?: return null
        val s = file.startOffset(left)
        val e = file.endOffset(left)
        // For "(a, b)" at offsets 10 to 16, s=10 and e=16, which gives 11 until 15, the text "a,
        // b". Text shorter than two characters or not wrapped in parentheses gives null.
        return if (e - s >= 2 && file.text[s] == '(' && file.text[e - 1] == ')') s + 1 until e - 1 else null
    }

    override fun getFunctionBody(n: SyntaxNode): SyntaxNode? = n.field("body")
    override fun getReturnType(n: SyntaxNode): SyntaxNode? = n.field("return_type")
    override fun singleExpression(n: SyntaxNode): SyntaxNode? {
        val f = getFunctionBody(n) ?: return null
        if (isExpression(f)) return f
        val statements = bodyStatements(f)
        // Extra nodes are ignored, and any count of remaining statements other than one gives
        // null.
        val solo = statements.filter { !it.isExtra }.singleOrNull() ?: return null
        return findReturnValue(solo)
    }

    /**
     * Uses the node itself if it is a statement list, else its first statement-list child, else
     * all its named children.
     */
    protected open fun bodyStatements(n: SyntaxNode): List<SyntaxNode> =
        if (isStatementList(n)) n.namedChildren else n.children.firstOrNull { isStatementList(it) }?.namedChildren ?: n.namedChildren

    protected open fun findReturnValue(n: SyntaxNode): SyntaxNode? =
        if (n.type == "return_statement") n.children.firstOrNull { isExpression(it) } else null

    // ── Scope defaults (the base language resolves nothing) ─────────────
    override fun isPrivate(n: SyntaxNode, file: ParsedFile): Boolean = false
    override fun getNames(n: SyntaxNode, file: ParsedFile): Set<String> = emptySet()
    override fun getOuterNames(n: SyntaxNode, file: ParsedFile): List<OuterName> = emptyList()
    override fun getCapturedNames(n: SyntaxNode, scope: SyntaxNode, file: ParsedFile): Set<String> = emptySet()
    override fun isShadowed(n: SyntaxNode, file: ParsedFile): Boolean = false

    override fun findImportUse(n: SyntaxNode): ImportUse? = null
    /**
     * Matching is by substring, so any type containing "import" or "package" counts, as does every
     * extra node.
     */
    override fun isFileHeader(n: SyntaxNode): Boolean =
        n.isExtra || n.type.contains("import") || n.type.contains("package") || n.type == "use_declaration"

    /**
     * Climbs from the parent and returns the first ancestor whose parent is a statement list, or
     * null if a scope is reached first.
     */
    override fun enclosingStatement(n: SyntaxNode): SyntaxNode? =
        generateSequence(n.parent) { it.parent }
            .takeWhile { !isScope(it) }
            .firstOrNull { it.parent?.let(::isStatementList) == true }
    /**
     * Checks only the nearest depth ancestors, three by default, parent first.
     */
    protected fun findAncestorNamed(n: SyntaxNode, names: Set<String>, depth: Int = 3): SyntaxNode? =
        generateSequence(n.parent) { it.parent }.take(depth).firstOrNull { it.type in names }
    override fun isStatic(n: SyntaxNode, file: ParsedFile): Boolean = false
    override fun isTailExpression(node: SyntaxNode, block: SyntaxNode): Boolean = false

    // ── Qualify: declaration lookup in a parsed probe source ────────────
    /** Hook: the source text to parse for a lookup; null when the language has none. */
    protected open fun probeSource(name: String): String? = null

    private fun probeFileName(): String = "probe.${extensions.first()}"

    override fun declaredType(source: String, name: String): String? {
        // Returns null when no fenced code is found.
        val rendered = MarkdownCode.extractFencedCode(source)?.let { with(MarkdownCode) { it.toLetBinding() } } ?: return null
        val lookup = probeSource(rendered) ?: return null
        val parsed = ParsedFile.try_parse(probeFileName(), lookup) ?: return null
        val queue = ArrayDeque(listOf(parsed.root))
        while (queue.isNotEmpty()) {
            // Popping from the end makes the search depth-first, and later children are visited
            // before earlier ones. The first declaring match wins.
            val n = queue.removeLast()
            if (n.type in kinds.identifiers && parsed.textOf(n) == name &&
                getUseRole(n, parsed) == UseRole.DECLARE) return getWrittenType(n, parsed)
            for (child in n.children) queue.addLast(child)
        }
        return null
    }

    /** True for the base language. */
    override fun supportsMutable(): Boolean = true

    /**
     * start must end before end begins, or substring throws.
     */
    protected fun sourceTextBetween(start: SyntaxNode, end: SyntaxNode, file: ParsedFile): String =
        file.text.substring(file.endOffset(start), file.startOffset(end)).trim()

    /**
     * Any operator other than "=" or ":=", such as "+=", both reads and writes.
     */
    protected fun roleOf(op: String): UseRole =
        if (op == "=" || op == ":=") UseRole.WRITE else UseRole.READ_WRITE
    protected fun identifierText(n: SyntaxNode, file: ParsedFile): String =
        file.textOf(n).removePrefix(":").trim()
}
