/*
 * Supplies the Go rules the refactorings consult: which node kinds are scopes, loops, calls and
 * declarations, how an identifier is classified as declared, read or written, and how
 * declarations, functions, calls and returns are written as Go text. An assignment's role depends
 * on the source text between its two sides, read with sourceTextBetween and classified by roleOf.
 * Grouped declarations resolve only when they hold a single spec, and several lookups return null
 * for multi-name forms. Go offers no mutability choice, so every new variable is rendered as a
 * short declaration.
 */
package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Go node kinds for this language; `func_literal` appears both as a function kind and as noise.
 */
class GoLanguage:BaseLanguageRules(
    Kinds(
        statementLists = setOf("statement_list"),
        scopes = setOf("function_declaration", "method_declaration", "func_literal"),
        namedFunctions = setOf("function_declaration", "method_declaration"),
        typeBodies = emptySet(),
        loops = setOf("for_statement"),
        calls = setOf("call_expression"),
        identifiers = setOf("identifier"),
        expressions = setOf("true", "false", "nil", "iota", "composite_literal", "func_literal"),
        notExpressions = setOf("expression_statement", "expression_list"),
        atomic = setOf("call_expression", "selector_expression",
            "index_expression", "slice_expression",
            "parenthesized_expression",
            "composite_literal", "true", "false", "nil"),
        declarations = setOf("function_declaration", "method_declaration", "type_declaration",
            "var_declaration", "const_declaration"),
        functions = setOf("function_declaration", "method_declaration"),
    )
) {
    override val language: String = "go"
    override val title: String = "Go"

    override val extensions: Set<String> = setOf("go")

    /**
     * An empty terminator makes the extract step end an inline declaration with ";" before the
     * statement that follows.
     */
    override val statementTerminator: String = ""

    override val typed: Boolean = true
    override fun usesSnakeCase(): Boolean = false

    /**
     * With no mutable choice, the extract form leaves out its changeable toggle for Go.
     */
    override fun supportsMutable(): Boolean = false

    /**
     * Only identifiers get a role. Labels and the name of a function declaration give null, and an
     * identifier with no parent counts as a read.
     */
    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        if (node.kind() != "identifier") return null
        val parent = node.parent() ?: return UseRole.READ
        return when (parent.kind()) {
            "var_spec" -> if (node.fieldName() == "name")
                // In var x int = y, x sits in the name field and declares, while y and the type
                // identifier read.
                UseRole.DECLARE else UseRole.READ
            "const_spec" -> if (node.fieldName() == "name")
                UseRole.DECLARE else UseRole.READ
            "parameter_declaration",
            "variadic_parameter_declaration" -> if (node.fieldName()
                == "name") UseRole.DECLARE else UseRole.READ
            "range_clause" -> if (node.fieldName() == "left")
                // An identifier that is itself the left field of a range clause declares.
                // Left-hand lists are handled in the expression_list branch below.
                UseRole.DECLARE else UseRole.READ
            "inc_statement", "dec_statement" -> UseRole.READ_WRITE
            "labeled_statement", "goto_statement",
            "continue_statement", "break_statement" -> null
            "function_declaration" -> null

            "expression_list" -> {
                // The grandparent is the statement that holds the list. It tells a short
                // declaration apart from an assignment or a range clause.
                val grandparent = parent.parent()
                // Only identifiers in the left-hand list of an assignment, short declaration or
                // range clause declare or write; everything else reads.
                if (parent.fieldName() == "left" && grandparent != null) {
                    when (grandparent.kind()) {
                        "short_var_declaration" -> UseRole.DECLARE
                        "assignment_statement" -> {
                            // The operator text between the left side and the right side decides the role.
                            val rhsStart = grandparent.childByField("right") ?: parent
                            // The text runs from the left list up to the right side, or stops at
                            // the list itself when there is no right side.
                            val operator = sourceTextBetween(
                                parent, rhsStart, file
                            )
                            // For `x += 1` the text passed on is the operator between the two
                            // sides, so compound and plain assignments can get different roles.
                            roleOf(operator)
                        }

                        "range_clause" -> {
                            val rhsStart = grandparent.childByField("right") ?: parent
                            val between = sourceTextBetween(
                                parent, rhsStart, file
                            )
                            // `for k, v := range m` declares k and v, while `for k, v = range m`
                            // writes variables that already exist.
                            if (between.startsWith(":=")) UseRole.DECLARE
                            else UseRole.WRITE
                        }

                        else -> UseRole.READ
                    }
                } else UseRole.READ
            }

            else -> UseRole.READ
        }
    }

    /**
     * `goto` is reported as a break.
     */
    override fun getEscape(node: SyntaxNode, file: ParsedFile): Escape? =
        when (node.kind()) {
            "return_statement" -> Escape.RETURN
            "break_statement", "goto_statement" -> Escape.BREAK
            "continue_statement" -> Escape.CONTINUE
            else -> null
        }

    /**
     * Gives the name node of a declaration. For grouped `const`, `var` or `type` blocks only the
     * first spec's name is used, so `const ( a = 1; b = 2 )` gives `a`.
     */
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.kind()) {
        "const_declaration" ->
            node.firstChildOfKind("const_spec")?.childByField("name")
        "var_declaration" ->
            node.firstChildOfKind("var_spec")?.childByField("name")
        "type_declaration" ->
            node.firstChildOfKind("type_spec", "type_alias")?.childByField("name")
        else ->  node.childByField("name")
    }

    /**
     * Inverse of getNameNode. A spec name resolves only when its declaration holds a single spec,
     * and the identity check keeps only the exact node getNameNode picks.
     */
    override fun getDeclaration(node: SyntaxNode): SyntaxNode? {
        // A parentless name has no declaration.
        val parent = node.parent() ?: return null
        // A spec name climbs to its declaration only when that declaration has one named child, so
        // a var block with two specs gives null. Other names use their direct parent.
        val candidate = when (parent.kind()) {
            "var_spec", "type_spec",
            "type_alias", "const_spec" ->
                parent.parent()?.takeIf { it.namedChildren().size == 1 }
            else -> parent
        } ?: return null
        return candidate.takeIf {
            // The candidate must also be one of the declaration kinds, so the name of a function,
            // method, type, var or const declaration qualifies.
            it.kind() in kinds.declarations &&
                this.getNameNode(it) === node
        }
    }

    /**
     * Only parameter and variadic parameter declarations are kept, and any other child of the list
     * is dropped.
     */
    override fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode> =
        (getParameterList(node)?.namedChildren().orEmpty())
            .filter {
                it.kind() == "parameter_declaration" ||
                    it.kind() == "variadic_parameter_declaration"
            }
            .flatMap { declare ->
                val nodeType = declare.childByField("type")
                val typeStr =
                    nodeType?.let { file.textOf(it) }
                // Yields one entry per name, so `func f(a, b int)` gives two entries that share
                // the type text `int`. The type is null when there is no type field.
                declare.childrenByField("name").map { ParameterNode(declare, it, typeStr, null) }
            }

    /**
     * The type comes from the declaration's result field, as written.
     */
    override fun getReturnType(node: SyntaxNode): SyntaxNode? = node.childByField("result")

    override fun findReturnValue(node: SyntaxNode): SyntaxNode? {
        if (node.kind() != "return_statement") return null
        // A return with no expression list gives null here.
        val value = node.firstChildOfKind("expression_list")?.namedChildren() ?: return null
        // Only single-value returns give a node; bare `return` and `return a, b` give null.
        return value.singleOrNull()
    }

    override fun getWrittenType(
        node: SyntaxNode, file: ParsedFile
    ): String? {
        val parent = node.parent() ?: return null
        // Only declarations with an explicit type give text; `x := 1` gives null.
        if (parent.kind() != "var_spec" && parent.kind() != "parameter_declaration" && parent.kind() != "const_spec") return null
        // For var x int this returns int.
        return parent.childByField("type")?.let { file.textOf(it) }
    }

    /**
     * Wraps the name in a minimal Go file so it parses as a statement inside a function body.
     */
    override fun probeSource(functionName: String): String =
        "package probe\nfunc probe() {\n$functionName\n}\n"

    override fun getInitializer(
        node: SyntaxNode, file: ParsedFile
    ): SyntaxNode? {
        val parent = node.parent() ?: return null
        if (
            parent.kind() == "expression_list" && parent.namedChildren().size == 1
        ) {
            val grand = parent.parent()
            if (grand?.kind() == "short_var_declaration")
                // Only `x := expr` with exactly one name and one value; `a, b := f()` gives null.
                return grand.childByField("right")?.namedChildren()?.singleOrNull()
        }
        if (
            parent.kind() == "var_spec" &&
                parent.childrenByField("name").size == 1
        )
            // `var x = 1` gives `1`; `var x, y = 1, 2` gives null.
            return parent.childByField("value")?.namedChildren()?.singleOrNull()
        return null
    }

    /**
     * mutable is not used, and every declaration becomes a short declaration, so total and a + b
     * give total := a + b.
     */
    override fun renderDeclaration(
        name: String,
        value: String,
        mutable: Boolean
    ): String = "$name := $value"

    override fun renderFunction(
        spec: FunctionSpec,
        indent: String
    ): List<String> {
        val name = spec.name
        // Each parameter is rendered through parameter, so an untyped one appears as x any.
        val parameters = spec.parameters.joinToString(", ", transform = ::parameter)
        // With returns `int` and parameters `a int, b int` the header is `func add(a int, b int)
        // int {`.
        val type = spec.returns?.let { " $it" }.orEmpty()
        val header = "func $name($parameters)$type {"
        // An expression spec becomes one `return` line; otherwise the body lines are used
        // unchanged.
        val body = spec.expression?.let { listOf("${indent}return $it") } ?: spec.body
        // The closing brace stands alone and unindented, while the body lines carry their own
        // indentation.
        return listOf(header) + body + "}"
    }

    /**
     * isMethod and isAsync do not change the text, so every call is name(arguments).
     */
    override fun renderCall(
        name: String,
        arguments: List<String>,
        isMethod: Boolean,
        isAsync: Boolean
    ): String = "$name(${arguments.joinToString(", ")})"

    /**
     * All values are joined with commas, so a and err give return a, err.
     */
    override fun renderReturn(returnedExpressions: List<String>): String =
        "return ${returnedExpressions.joinToString(", ")}"

    override fun renderAssignment(
        returnedExpressions: List<String>,
        accessExpression: String,
        declare: Boolean,
        destructureSingle: Boolean,
    ): String {
        // declare picks := for new names and = for names that already exist.
        val assign = if (declare) ":=" else "="
        val existing = returnedExpressions.joinToString(", ")
        // ["a", "err"], declare, "f(x)" gives `a, err := f(x)`.
        return "$existing $assign $accessExpression"
    }

    /**
     * A single name stays bare and several are parenthesized: n gives n, while n and err give (n,
     * err).
     */
    override fun renderParams(returnedNames: List<String>): String =
        returnedNames.singleOrNull() ?: ("(" + returnedNames.joinToString(", ") + ")")

    /**
     * An untyped parameter becomes any, so x with no type renders as x any.
     */
    override fun parameter(spec: ParameterSpec): String =
        "${spec.name} ${spec.type ?: "any"}"

    override fun renderParameter(spec: ParameterSpec): String = parameter(spec)

    /**
     * The leading space lets the type follow a name directly, as in x int.
     */
    override fun typeAnnotation(type: String): String = " $type"

    /**
     * Go has no named arguments, so this always returns null.
     */
    override fun renderNamedArgument(expression: String, property: String): String? = null

}
