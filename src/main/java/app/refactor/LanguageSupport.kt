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
 *
 * The members at the end are the names some callers use for members above; they hand on.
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
    fun isLocal(n: SyntaxNode): Boolean
    fun isField(n: SyntaxNode): Boolean
    fun isStatic(n: SyntaxNode): Boolean
    fun isConstant(n: SyntaxNode): Boolean
    fun isParameter(n: SyntaxNode): Boolean
    fun isLiteral(n: SyntaxNode): Boolean
    fun isAnonymous(n: SyntaxNode): Boolean
    fun isMethodCall(n: SyntaxNode): Boolean
    fun isTypeReference(n: SyntaxNode): Boolean

    // ── Structure ───────────────────────────────────────────────────────
    fun resolveScope(n: SyntaxNode): SyntaxNode?
    fun resolveOwner(n: SyntaxNode): SyntaxNode?
    fun getArguments(n: SyntaxNode, file: ParsedFile): List<ArgumentNode>
    fun getParent(n: SyntaxNode): SyntaxNode?
    fun getChild(n: SyntaxNode): SyntaxNode?
    fun getEnclosing(n: SyntaxNode): SyntaxNode
    fun getBody(n: SyntaxNode): SyntaxNode?
    fun getSpan(n: SyntaxNode, file: ParsedFile): IntRange?
    fun getTarget(n: SyntaxNode): SyntaxNode?
    fun getSource(n: SyntaxNode): SyntaxNode?
    fun getReceiver(n: SyntaxNode): SyntaxNode?

    // ── Scope ───────────────────────────────────────────────────────────
    fun isInScope(n: SyntaxNode, file: ParsedFile): Boolean
    fun getNames(n: SyntaxNode, file: ParsedFile): Set<String>
    fun getOuterNames(n: SyntaxNode, file: ParsedFile): List<OuterName>
    fun getCapturedNames(n: SyntaxNode, scope: SyntaxNode, file: ParsedFile): Set<String>
    fun isShadowed(n: SyntaxNode, file: ParsedFile): Boolean
    fun getImport(n: SyntaxNode): ImportUse?
    fun isExported(n: SyntaxNode): Boolean
    fun getType(n: SyntaxNode): SyntaxNode?
    fun isUsedIn(n: SyntaxNode, file: ParsedFile): Boolean
    fun sameScope(a: SyntaxNode, b: SyntaxNode): Boolean

    /** The declared type of [name] in the code of [source], or null when it cannot be told. */
    fun qualify(source: String, name: String): String?

    // ── Names ───────────────────────────────────────────────────────────
    /** How [node] uses a name, or null when it is no variable use. */
    fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole?

    /** The way control leaves through [node], or null. */
    fun getEscape(node: SyntaxNode, file: ParsedFile): Escape?

    fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode>

    /** The value a declared name starts with, or null. */
    fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode?

    /** The written type of a declared name, or null. */
    fun getText(node: SyntaxNode, file: ParsedFile): String?

    // ── What the language allows ────────────────────────────────────────
    fun supportsDefaults(): Boolean

    fun supportsOverloads(): Boolean = false

    fun supportsVarargs(): Boolean = false

    fun supportsNamedArgs(): Boolean = false

    fun supportsDefaultValues(): Boolean = false

    // ── Writing code ────────────────────────────────────────────────────
    /** A declaration of [name] holding [value]. */
    fun renderCall(name: String, value: String, mutable: Boolean): String

    fun renderSignature(spec: FunctionSpec, indent: String): List<String>

    /** A call of [name] with [args]. */
    fun renderFunction(name: String, args: List<String>, isMethod: Boolean, isAsync: Boolean): String

    /** The statement giving back [values]. */
    fun renderArgs(values: List<String>): String

    /** [names] taking [value]; null where the language cannot say it. */
    fun renderMethod(names: List<String>, value: String, declaredHere: Boolean, readAfter: Boolean): String?

    fun renderParams(names: List<String>): String?

    /** A parameter of a new signature. */
    fun parameter(spec: ParameterSpec): String

    /** A parameter with its default value, if it has one. */
    fun renderParameter(spec: ParameterSpec): String =
        spec.default?.let { "${parameter(spec)} = $it" } ?: parameter(spec)

    /** The return type written after a parameter list. */
    fun typeAnnotation(type: String): String = ": $type"

    /** An argument passed by name; null where the language cannot. */
    fun renderAccess(owner: String, member: String): String?

    fun parenthesize(text: String): String = "($text)"

    // ── The same members under the names some callers use ───────────────
    val languageName: String get() = statementTerminator

    fun terminator(): String = statementTerminator

    fun declaration(name: String, value: String, mutable: Boolean): String = renderCall(name, value, mutable)

    fun supportsMutable(): Boolean = supportsDefaults()

    fun usesSnakeCase(): Boolean = supportsOverloads()

    fun isAnchorCandidate(n: SyntaxNode): Boolean = isLocal(n)

    fun isBarrier(n: SyntaxNode): Boolean = isField(n)

    fun isCallExpression(n: SyntaxNode): Boolean = isLiteral(n)

    fun calleeOf(n: SyntaxNode): SyntaxNode? = resolveScope(n)

    fun nodeOf(n: SyntaxNode): SyntaxNode? = resolveScope(n)

    fun singleExpression(n: SyntaxNode): SyntaxNode? = getReceiver(n)

    fun findImportUse(n: SyntaxNode): ImportUse? = getImport(n)

    fun isPackageHeader(n: SyntaxNode): Boolean = isExported(n)

    fun isSeparator(n: SyntaxNode): Boolean = isExported(n)

    fun isSkipped(n: SyntaxNode): Boolean = isExported(n)

    fun parentOf(n: SyntaxNode): SyntaxNode? = getParent(n)

    fun declarationOf(n: SyntaxNode): SyntaxNode? = getParent(n)

    fun qualifier(n: SyntaxNode): SyntaxNode? = getParent(n)

    fun nameNodeOf(n: SyntaxNode): SyntaxNode = getEnclosing(n)

    fun enclosing(n: SyntaxNode): SyntaxNode = getEnclosing(n)

    fun bodyOf(n: SyntaxNode): SyntaxNode? = getChild(n)
}
