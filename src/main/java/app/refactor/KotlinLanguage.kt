/*
 * Supplies the Kotlin side of the shared language rules. A Kinds table sorts node kinds into roles
 * such as scopes, loops, calls and declarations. The reader methods then answer questions about a
 * parsed node: its arguments, parameters, return type, initializer, written type, use role or
 * escape. They work by position among a node's children, typically by finding a `:` or `=` token
 * and taking the child after it. The render methods go the other way and build Kotlin source
 * strings for declarations, functions, calls, returns and assignments.
 */
package app.refactor

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Node kinds of tree-sitter's Kotlin grammar. The grammar names no fields, so names, parameter
 * lists, bodies and values are found by their kinds and their places among the children.
 */
class KotlinLanguage : BaseLanguageRules(
    Kinds(
        statementLists = setOf("statements", "source_file"),
        scopes = setOf("function_declaration", "lambda_literal", "anonymous_function", "secondary_constructor",
            "anonymous_initializer", "getter", "setter"),
        namedFunctions = setOf("function_declaration", "secondary_constructor"),
        typeBodies = setOf("class_body", "enum_class_body"),
        loops = setOf("for_statement", "while_statement", "do_while_statement"),
        calls = setOf("call_expression"),
        identifiers = setOf("simple_identifier", "interpolated_identifier"),
        expressions = setOf("string_literal", "lambda_literal", "anonymous_function", "object_literal",
            "collection_literal", "boolean_literal", "this_expression", "super_expression", "null"),
        notExpressions = setOf("jump_expression", "directly_assignable_expression", "interpolated_expression",
            "assignment"),
        atomic = setOf("call_expression", "navigation_expression", "indexing_expression",
            "parenthesized_expression", "this_expression", "super_expression", "string_literal",
            "integer_literal", "real_literal", "long_literal", "hex_literal", "bin_literal", "character_literal",
            "boolean_literal", "null", "collection_literal"),
        declarations = setOf("class_declaration", "object_declaration", "function_declaration",
            "property_declaration", "type_alias"),
        functions = setOf("function_declaration"),
    )
) {
    override val language = "kotlin"
    override val title = "Kotlin"
    override val extensions = setOf("kt", "kts")
    // Kotlin statements need no terminator, so generated package and import lines end without `;`.
    override val statementTerminator = ""
    // Kotlin is typed, so parameters and declarations may carry written types and a type may be
    // asked for.
    override val typed = true

    /** An expression body gives its own type, so no return type is asked for it. */
    override fun infersExpressionBodyType() = true

    // The arguments live in the call_suffix. A call written only with a trailing lambda, such as
    // `f { }`, has no value_arguments and gives null.
    override fun getArgumentList(n: SyntaxNode): SyntaxNode? =
        n.childOfKind("call_suffix")?.childOfKind("value_arguments")

    // A trailing lambda counts as one more argument; `name = value` gives the label.
    override fun getArguments(n: SyntaxNode, file: ParsedFile): List<ArgumentNode> {
        val suffix = n.childOfKind("call_suffix") ?: return emptyList()
        // Each value_argument's last named child is its value. A label is read only when an `=`
        // token is present, so in `f(a)` the bare identifier a gets no label.
        val arguments = getArgumentList(n)?.children.orEmpty().filter { it.type == "value_argument" }.mapNotNull { argument ->
            val value = argument.namedChildren.lastOrNull() ?: return@mapNotNull null
            val label = if (argument.children.any { it.type == "=" }) argument.childOfKind("simple_identifier") else null
            ArgumentNode(argument, value, label?.let(file::textOf))
        }
        // The trailing lambda is appended after the parenthesised arguments, with itself as both
        // node and value, no label, and the flag set to true.
        return arguments + listOfNotNull(suffix.childOfKind("annotated_lambda")?.let { ArgumentNode(it, it, null, true) })
    }

    // Null marks a name that is no variable use: member names after a dot, argument labels, the
    // names of functions and enum entries, and the parts of package and import paths.
    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        // Non-identifiers get no role, and an identifier with no parent counts as read.
        if (node.type !in kinds.identifiers) return null
        val parent = node.parent ?: return UseRole.READ
        // For `f(x = y)`, x is the first child of a value_argument that holds `=`, so it is a
        // label and gets null, while y is read.
        return when (parent.type) {
            "variable_declaration", "parameter", "class_parameter", "catch_block" -> UseRole.DECLARE
            "navigation_suffix", "function_declaration", "enum_entry", "identifier", "import_alias" -> null
            "value_argument" -> if (parent.children.any { it.type == "=" } && parent.children.first() === node) null else UseRole.READ
            "directly_assignable_expression" -> {
                // For `a = 1` the parent holds the bare name inside an assignment. The text
                // between the name and the assigned value, the operator such as `=` or `+=`, is
                // then handed to roleOf to pick the role.
                val assignment = parent.parent
                // Only a bare name is written; in `a.b = 1` or `a[i] = 1` the name `a` is read.
                if (parent.children.size != 1 || assignment?.type != "assignment") UseRole.READ
                else roleOf(sourceTextBetween(parent, assignment.children.last(), file))
            }
            "postfix_expression", "prefix_expression" ->
                if (parent.children.any { it.type == "++" || it.type == "--" }) UseRole.READ_WRITE else UseRole.READ
            else -> UseRole.READ
        }
    }

    // this and super map to SELF, and each jump maps to its kind. A labelled form such as `break@`
    // counts the same as the plain keyword. Any other first child, such as throw, gives null.
    override fun getEscape(node: SyntaxNode, file: ParsedFile): Escape? = when (node.type) {
        "this_expression", "super_expression" -> Escape.SELF
        "jump_expression" -> when (node.children.firstOrNull()?.type) {
            "return", "return@" -> Escape.RETURN
            "break", "break@" -> Escape.BREAK
            "continue", "continue@" -> Escape.CONTINUE
            else -> null
        }
        else -> null
    }

    // A property's name sits inside its variable_declaration. Every other kind uses the base
    // lookup.
    override fun getNameNode(n: SyntaxNode): SyntaxNode? = when (n.type) {
        "property_declaration" -> n.childOfKind("variable_declaration")?.childOfKind("simple_identifier")
        else -> super.getNameNode(n)
    }

    // The declaration is returned only when n is its own name node, so an identifier elsewhere
    // inside a declaration gives null.
    override fun getDeclaration(n: SyntaxNode): SyntaxNode? {
        val parent = n.parent ?: return null
        // A property's name sits in its variable_declaration, one step below the declaration.
        val declaration = if (parent.type == "variable_declaration") parent.parent else parent
        return declaration?.takeIf { it.type in kinds.declarations && getNameNode(it) === n }
    }

    override fun getParameterList(n: SyntaxNode): SyntaxNode? = n.childOfKind("function_value_parameters")

    override fun getFunctionBody(n: SyntaxNode): SyntaxNode? = n.childOfKind("function_body")

    // The return type is the type written after the parameter list, before the body.
    override fun getReturnType(n: SyntaxNode): SyntaxNode? {
        // For `fun f(x: Int): String where T : Any {`, the children after the parameter list are
        // scanned up to the body or the where clause. The first named child found is the type,
        // because `:` is an unnamed token.
        val children = n.children
        val parameters = children.indexOfFirst { it.type == "function_value_parameters" }
        // A node with no parameter list has no return type here.
        if (parameters < 0) return null
        return children.drop(parameters + 1).takeWhile { it.type != "function_body" && it.type != "type_constraints" }
            .firstOrNull { it.isNamed }
    }

    // `= value` is the value itself; a block body must hold one statement, a return.
    override fun singleExpression(n: SyntaxNode): SyntaxNode? {
        val body = getFunctionBody(n) ?: return null
        // For `fun f() = x` the value is the first named child of the body after `=`.
        if (body.children.firstOrNull()?.type == "=") return body.namedChildren.firstOrNull()
        // Extra nodes such as comments are not counted. Two or more real statements, or none, give
        // null.
        val solo = body.childOfKind("statements")?.children?.filter { !it.isExtra }?.singleOrNull() ?: return null
        return findReturnValue(solo)
    }

    // Only a plain `return` with a value qualifies, and the value is the first named child that
    // isExpression accepts. A labelled `return@` has a different first child, so it gives null.
    override fun findReturnValue(n: SyntaxNode): SyntaxNode? =
        if (n.type == "jump_expression" && n.children.firstOrNull()?.type == "return") n.namedChildren.firstOrNull { isExpression(it) }
        else null

    // A default value stands after its parameter in the list, as `=` and the value.
    override fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode> {
        // For `(a: Int = 1, b: String)` the list's children run (, parameter a, =, 1, comma,
        // parameter b, ). The default for a is the child two places after it, and b has none.
        val items = getParameterList(node)?.children.orEmpty()
        return items.withIndex().filter { it.value.type == "parameter" }.mapNotNull { (index, parameter) ->
            val name = parameter.childOfKind("simple_identifier") ?: return@mapNotNull null
            val default = if (items.getOrNull(index + 1)?.type == "=") items.getOrNull(index + 2) else null
            ParameterNode(parameter, name, typeAfterName(parameter, name)?.let(file::textOf), default)
        }
    }

    override fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode? {
        // Only the first child of a variable_declaration is its name. Any other identifier inside
        // it gives null.
        val declarator = node.parent?.takeIf { it.type == "variable_declaration" && it.children.first() === node } ?: return null
        // Only a property of one name has a value of its own; `val (a, b) = pair` gives none.
        val declaration = declarator.parent?.takeIf { it.type == "property_declaration" } ?: return null
        val children = declaration.children
        // A property with no `=`, such as `val x: Int`, has no initializer. Otherwise the value is
        // the child right after `=`.
        val equals = children.indexOfFirst { it.type == "=" }
        return if (equals < 0) null else children.getOrNull(equals + 1)
    }

    override fun getWrittenType(node: SyntaxNode, file: ParsedFile): String? {
        val parent = node.parent ?: return null
        // Only names in declaring positions carry a written type. For `val x: Int` the result is
        // the text Int.
        if (parent.type !in setOf("variable_declaration", "parameter", "class_parameter", "catch_block")) return null
        return typeAfterName(parent, node)?.let(file::textOf)
    }

    /** The type written after `name:` among the children of [owner]. */
    private fun typeAfterName(owner: SyntaxNode, name: SyntaxNode): SyntaxNode? {
        val children = owner.children
        val at = children.indexOf(name)
        // For the children x, `:`, Int, the type is the child two places after the name. When no
        // `:` follows the name, there is no written type.
        return if (children.getOrNull(at + 1)?.type == ":") children.getOrNull(at + 2) else null
    }

    // The modifier text is split on whitespace, so only the whole word private matches.
    override fun isPrivate(n: SyntaxNode, file: ParsedFile): Boolean =
        n.childOfKind("modifiers")?.let(file::textOf)?.split(Regex("\\s+"))?.contains("private") == true

    // At most three ancestors are searched for an import_header; for example an identifier, then
    // its path node, then the header. The header is passed as both node arguments, together with
    // true.
    override fun findImportUse(n: SyntaxNode): ImportUse? =
        generateSequence(n.parent) { it.parent }
            .take(3)
            .firstOrNull { it.type == "import_header" }
            ?.let { ImportUse(it, it, true) }

    // The snippet is wrapped in a function body so that statements parse.
    override fun probeSource(name: String) = "fun probe() {\n$name\n}\n"

    // The result is `val x = 1` or `var x = 1`, with no written type, so the value's type stands.
    override fun renderDeclaration(name: String, value: String, mutable: Boolean) =
        "${if (mutable) "var" else "val"} $name = $value"

    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        // The signature is built in Kotlin order: private, then suspend for an async spec, then
        // `fun name(params)`, then `: Type` when a return type is given.
        val signature = buildString {
            if (spec.private) append("private ")
            if (spec.async) append("suspend ")
            append("fun ${spec.name}(${spec.parameters.joinToString(", ") { parameter(it) }})")
            spec.returns?.let { append(": $it") }
        }
        // An expression becomes an expression body: `fun f(x: Int) = x * 2`.
        return spec.expression?.let { listOf("$signature = $it") }
            ?: (listOf("$signature {") + spec.body + "}")
    }

    override fun renderCall(name: String, args: List<String>, isMethod: Boolean, isAsync: Boolean) =
        "$name(${args.joinToString(", ")})"

    override fun renderReturn(values: List<String>) = "return ${values.joinToString(", ")}"

    // A function gives back one value, so only a single name can take it.
    override fun renderAssignment(names: List<String>, value: String, declaredHere: Boolean, mutable: Boolean): String? =
        when {
            names.size != 1 -> null
            // A name declared here gets val or var, while an existing name gets a plain assignment
            // such as `x = f(a)`.
            declaredHere -> renderDeclaration(names[0], value, mutable)
            else -> "${names[0]} = $value"
        }

    // Parameters can be rendered only for exactly one name. Zero or several names give null.
    override fun renderParams(names: List<String>): String? = names.singleOrNull()

    // A parameter with no known type falls back to Any, as in `x: Any`.
    override fun parameter(spec: ParameterSpec) = "${spec.name}: ${spec.type ?: "Any"}"

    // The result is written in Kotlin's named-argument form, for example `owner = member`.
    override fun renderNamedArgument(owner: String, member: String) = "$owner = $member"
}
