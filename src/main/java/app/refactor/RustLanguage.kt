/*
 * Supplies the Rust-specific behaviour that BaseLanguageRules needs: the constructor maps syntax
 * node kind names to roles such as scopes, loops, calls and declarations, and the overrides answer
 * questions about individual nodes. Node queries read the parent kind and the node's field name to
 * decide how an identifier is used, which parameters and types a function declares, and which
 * expression a body or `let` yields. The render methods produce Rust source text for extracted
 * functions, their calls, returns and the bindings that receive the results.
 */
package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Language rules for Rust, keyed on syntax node kinds.
 */
class RustLanguage : BaseLanguageRules(
    kinds = Kinds(
        statementLists = setOf("block"),
        scopes = setOf("function_item", "closure_expression"),
        namedFunctions = setOf("function_item"),
        typeBodies = setOf("declaration_list"),
        loops = setOf("for_expression", "while_expression", "loop_expression"),
        calls = setOf("call_expression"),
        identifiers = setOf("identifier"),
        expressions = setOf("self", "boolean_literal", "macro_invocation", "scoped_identifier", "array_expression", "tuple_expression"),
        notExpressions = setOf(
            "expression_statement", "assignment_expression", "compound_assignment_expr",
            "return_expression", "break_expression", "continue_expression", "block",
        ),
        atomic = setOf(
            "call_expression", "field_expression", "index_expression",
            "parenthesized_expression", "macro_invocation", "self",
            "string_literal", "boolean_literal", "scoped_identifier",
            "tuple_expression", "array_expression",
        ),
        declarations = setOf(
            "function_item", "struct_item", "enum_item", "trait_item", "const_item",
            "static_item", "type_item", "mod_item", "union_item",
        ),
        functions = setOf("function_item"),
    )
) {
    override val language = "rust"
    override val title = "Rust"
    override val extensions = setOf("rs")
    override val statementTerminator = ";"
    override val typed = true
    override fun usesSnakeCase() = true

    /**
     * Only identifiers get a role, and an identifier with no parent counts as a read. Otherwise
     * the parent kind and field name decide: in `let x = y`, x sits in the pattern field and is
     * DECLARE while y is READ, and in `x += 1`, x is READ_WRITE.
     */
    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        if (node.type != "identifier") return null
        val parent = node.parent() ?: return UseRole.READ
        val field = node.fieldName
        return when (parent.type) {
            "let_declaration", "parameter", "for_expression" -> if (field == "pattern") UseRole.DECLARE else UseRole.READ
            "assignment_expression" -> if (field == "left") UseRole.WRITE else UseRole.READ
            "compound_assignment_expr" -> if (field == "left") UseRole.READ_WRITE else UseRole.READ
            "tuple_pattern", "tuple_struct_pattern", "slice_pattern", "reference_pattern",
            "mut_pattern", "captured_pattern", "closure_parameters" -> UseRole.DECLARE
            // Item names, paths, labels and macro names are not variable uses; macro arguments are reads.
            "function_item", "struct_item", "enum_item", "trait_item", "const_item", "static_item",
            "type_item", "mod_item", "use_declaration", "use_list", "scoped_use_list", "use_as_clause",
            "scoped_identifier", "label", "macro_invocation" ->
                if (parent.type == "macro_invocation" && field != "macro") UseRole.READ else null
            else -> UseRole.READ
        }
    }

    /**
     * The `?` operator and `return` both map to RETURN because either can leave the enclosing
     * function.
     */
    override fun getEscape(node: SyntaxNode, file: ParsedFile): Escape? = when (node.type) {
        "break_expression" -> Escape.BREAK
        "await_expression" -> Escape.AWAIT
        "self" -> Escape.SELF
        "continue_expression" -> Escape.CONTINUE
        "try_expression", "return_expression" -> Escape.RETURN
        else -> null
    }

    /**
     * Only children of kind parameter are kept, so a child of any other kind in the list is not
     * reported.
     */
    override fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode> =
        getParameterList(node)?.children().orEmpty().filter { it.type == "parameter" }.mapNotNull { p ->
            val pattern = p.child("pattern") ?: return@mapNotNull null
            // A plain binding uses the pattern itself, and a pattern such as `mut x` uses the
            // identifier found by childOfType. A parameter without either is skipped.
            val name = if (pattern.type == "identifier") pattern else pattern.childOfType("identifier") ?: return@mapNotNull null
            ParameterNode(p, name, p.child("type")?.let { file.textOf(it) }, null)
        }

    /** The single named child of the target when it is an expression, or the value of a lone `return`. */
    override fun singleExpression(node: SyntaxNode): SyntaxNode? {
        // Anonymous children such as the braces are ignored. A body with more than one named
        // child, or none, yields null.
        val target = getFunctionBody(node)?.children().orEmpty().singleOrNull { !it.isAnonymous } ?: return null
        if (isExpression(target)) return target
        // For a body holding only `return v;`, the result is the first child of the return
        // expression.
        if (target.type == "expression_statement") target.childOfType("return_expression")?.children()?.firstOrNull()?.let { return it }
        return null
    }

    override fun getWrittenType(node: SyntaxNode, file: ParsedFile): String? {
        // Checks at most the parent, grandparent and great-grandparent. For `let x: u32 = 5` on x,
        // this returns "u32", and an identifier nested deeper in a pattern returns null.
        val declaration = generateSequence(node.parent()) { it.parent() }.take(3).firstOrNull {
            it.type == "let_declaration" || it.type == "parameter"
        } ?: return null
        return declaration.child("type")?.let { file.textOf(it) }
    }

    /** True when the node carries no visibility modifier such as `pub`. */
    override fun isPrivate(node: SyntaxNode, file: ParsedFile): Boolean =
        node.childOfType("visibility_modifier") == null

    /**
     * Identity comparison checks that this exact node is the last non-trivia named child, which is
     * the block's value position in Rust.
     */
    override fun isTailExpression(node: SyntaxNode, region: SyntaxNode): Boolean =
        region.namedChildren().lastOrNull { !it.isTrivia() } === node && isExpression(node)

    /** Wraps a snippet in a function so it parses as a statement. */
    override fun probeSource(snippet: String): String = "fn probe() {\n${snippet.removeSuffix(";")};\n}\n"

    /**
     * Only an identifier that is the direct pattern of a `let` gets a value. In `let x = 5` it is
     * 5, but a name inside `let (a, b) = t` returns null.
     */
    override fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode? {
        val parent = node.parent() ?: return null
        return if (parent.type == "let_declaration" && node.fieldName == "pattern") parent.child("value") else null
    }

    override fun renderDeclaration(name: String, value: String, muting: Boolean): String {
        val m = if (muting) "mut " else ""
        return "let $m$name = $value;"
    }

    /**
     * A method gets `&self` before its other parameters. An expression body goes on one indented
     * line, while body lines are used as given. For example, name f, parameter a: i32, returns i32
     * and expression `a + 1` give "fn f(a: i32) -> i32 {", "    a + 1", "}".
     */
    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        val params = (if (spec.method) listOf("&self") else emptyList()) + spec.parameters.map { parameter(it) }
        val async = if (spec.async) "async " else ""
        val head = "${async}fn ${spec.name}(${params.joinToString(", ")})${spec.returns?.let { " -> $it" } ?: ""} {"
        return listOf(head) + (spec.expression?.let { listOf(indent + it) } ?: spec.body) + "}"
    }

    /**
     * With onSelf and await both set, f with argument a renders as `self.f(a).await`.
     */
    override fun renderCall(name: String, args: List<String>, onSelf: Boolean, await: Boolean): String {
        val call = "${if (onSelf) "self." else ""}$name(${args.joinToString(", ")})"
        return if (await) "$call.await" else call
    }

    /** A single value stands alone; several become a tuple. */
    override fun renderReturn(args: List<String>): String = args.singleOrNull() ?: "(${args.joinToString(", ")})"

    /**
     * Several names become a tuple target, so names a and b with expr f() render as "let (a, b) =
     * f();" when declaring and "(a, b) = f();" when not.
     */
    override fun renderAssignment(names: List<String>, expr: String, declare: Boolean, muting: Boolean): String {
        val target = names.singleOrNull() ?: "(${names.joinToString(", ")})"
        return if (declare) renderDeclaration(target, expr, muting) else "$target = $expr;"
    }

    /**
     * Uses the same single-or-tuple rule as renderReturn, so an empty list yields "()".
     */
    override fun renderParams(names: List<String>): String = names.singleOrNull() ?: "(${names.joinToString(", ")})"

    /** An untyped parameter gets the `_` placeholder type. */
    override fun parameter(spec: ParameterSpec): String = "${spec.name}: ${spec.type ?: "_"}"

    /**
     * parameter always emits a type, so the typed form is the same text.
     */
    override fun renderParameter(spec: ParameterSpec): String = parameter(spec)

    /**
     * Produces the return-type arrow form, the same text renderFunction appends after the
     * parameter list.
     */
    override fun typeAnnotation(type: String): String = " -> $type"

    /**
     * Rust calls have no named arguments, so this returns null for every input.
     */
    override fun renderNamedArgument(operand: String, type: String): String? = null
}
