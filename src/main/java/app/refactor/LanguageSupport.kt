/*
 * Declares the contract each language fills so the refactorings stay language-neutral. Predicates
 * classify syntax nodes; lookups find a node's callee, arguments, name, parameters and body; scope
 * queries answer about names, captures and shadowing; flags say what the language allows;
 * renderers produce source text for new declarations, calls, returns and signatures. Queries that
 * must read text also take the ParsedFile. Absent answers are null, and so are renderers where the
 * language cannot write the construct, so callers must handle null.
 */
package app.refactor

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * What the refactorings ask a file's language about its syntax: which nodes play which part, how
 * names are used, and how generated code is written. [BaseLanguageRules] answers most of it from a
 * language's node kinds; each language supplies the rest.
 */
interface LanguageSupport {

    /** The language id, as the language servers and styles know it ("kotlin", "typescript"...). */
    val language: String

    /** How the language is called in messages. */
    val title: String

    /** The file extensions, lowercase and without the dot. */
    val extensions: Set<String>

    /** Written after a statement: ";" where the language ends statements so, else "". */
    val statementTerminator: String

    /** True where declarations carry types. */
    val typed: Boolean

    // ── Shape ───────────────────────────────────────────────────────────
    fun isStatementList(n: SyntaxNode): Boolean
    /**
     * These predicates take no ParsedFile, so they answer from the node alone, without reading its
     * text.
     */
    fun isScope(n: SyntaxNode): Boolean
    fun isNamedFunction(n: SyntaxNode): Boolean
    fun isTypeBody(n: SyntaxNode): Boolean
    fun isLoop(n: SyntaxNode): Boolean
    fun isCallExpression(n: SyntaxNode): Boolean
    fun isFunction(n: SyntaxNode): Boolean
    fun isExpression(n: SyntaxNode): Boolean
    fun isAtomic(n: SyntaxNode): Boolean

    // ── Structure ───────────────────────────────────────────────────────
    fun calleeOf(n: SyntaxNode): SyntaxNode?
    fun getArgumentList(n: SyntaxNode): SyntaxNode?
    fun getArguments(n: SyntaxNode, file: ParsedFile): List<ArgumentNode>
    /**
     * Each lookup returns null when the node has no such part; unwrapDeclaration alone always
     * gives a node.
     */
    fun getNameNode(n: SyntaxNode): SyntaxNode?
    fun getDeclaration(n: SyntaxNode): SyntaxNode?
    fun unwrapDeclaration(n: SyntaxNode): SyntaxNode
    /**
     * getParameterRange, unlike getParameterList, takes the file, and it may be null.
     */
    fun getParameterList(n: SyntaxNode): SyntaxNode?
    fun getParameterRange(n: SyntaxNode, file: ParsedFile): IntRange?
    fun getFunctionBody(n: SyntaxNode): SyntaxNode?
    fun getReturnType(n: SyntaxNode): SyntaxNode?
    fun singleExpression(n: SyntaxNode): SyntaxNode?

    // ── Scope ───────────────────────────────────────────────────────────
    fun isPrivate(n: SyntaxNode, file: ParsedFile): Boolean
    /**
     * getCapturedNames is asked relative to a given enclosing scope node rather than the whole
     * file.
     */
    fun getNames(n: SyntaxNode, file: ParsedFile): Set<String>
    fun getOuterNames(n: SyntaxNode, file: ParsedFile): List<OuterName>
    fun getCapturedNames(n: SyntaxNode, scope: SyntaxNode, file: ParsedFile): Set<String>
    fun isShadowed(n: SyntaxNode, file: ParsedFile): Boolean
    /**
     * findImportUse, isFileHeader and enclosingStatement take no file, so they work from the node
     * alone.
     */
    fun findImportUse(n: SyntaxNode): ImportUse?
    fun isFileHeader(n: SyntaxNode): Boolean
    fun enclosingStatement(n: SyntaxNode): SyntaxNode?
    fun isStatic(n: SyntaxNode, file: ParsedFile): Boolean
    /**
     * The block is passed with the node, so the answer is about that block only.
     */
    fun isTailExpression(node: SyntaxNode, block: SyntaxNode): Boolean

    /** The declared type of [name] in the code of [source], or null when it cannot be told. */
    fun declaredType(source: String, name: String): String?

    // ── Names ───────────────────────────────────────────────────────────
    /** How [node] uses a name, or null when it is no variable use. */
    fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole?

    /** The way control leaves through [node], or null. */
    fun getEscape(node: SyntaxNode, file: ParsedFile): Escape?

    fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode>

    /** The value a declared name starts with, or null. */
    fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode?

    /** The written type of a declared name, or null. */
    fun getWrittenType(node: SyntaxNode, file: ParsedFile): String?

    // ── What the language allows ────────────────────────────────────────
    fun supportsMutable(): Boolean

    /**
     * These flags default to false, so a language opts in only by overriding them.
     */
    fun usesSnakeCase(): Boolean = false

    fun infersTypes(): Boolean = false

    /**
     * Separate from infersTypes, so a language can infer declaration types but still need a
     * written return type on expression bodies.
     */
    fun infersExpressionBodyType(): Boolean = false

    /**
     * Independent of renderNamedArgument, which may still return null.
     */
    fun labelsArguments(): Boolean = false

    // ── Writing code ────────────────────────────────────────────────────
    /** A declaration of [name] holding [value]. */
    fun renderDeclaration(name: String, value: String, mutable: Boolean): String

    /**
     * Unlike the other renderers, this gives a list of lines, with the indent passed in.
     */
    fun renderFunction(spec: FunctionSpec, indent: String): List<String>

    /** A call of [name] with [args]. */
    fun renderCall(name: String, args: List<String>, isMethod: Boolean, isAsync: Boolean): String

    /** The statement giving back [values]. */
    fun renderReturn(values: List<String>): String

    /** [names] taking [value]; null where the language cannot say it. */
    fun renderAssignment(names: List<String>, value: String, declaredHere: Boolean, mutable: Boolean): String?

    fun renderParams(names: List<String>): String?

    /** A parameter of a new signature. */
    fun parameter(spec: ParameterSpec): String

    /** A parameter with its default value, if it has one. */
    fun renderParameter(spec: ParameterSpec): String =
        spec.default?.let { "${parameter(spec)} = $it" } ?: parameter(spec)

    /** The return type written after a parameter list. */
    fun typeAnnotation(type: String): String = ": $type"

    /** An argument passed by name; null where the language cannot. */
    fun renderNamedArgument(name: String, value: String): String?

    fun parenthesize(text: String): String = "($text)"
}
