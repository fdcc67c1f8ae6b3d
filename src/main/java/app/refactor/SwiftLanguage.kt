/*
 * Maps the tree-sitter Swift grammar onto the shared language rules, in two directions. The read
 * side walks SyntaxNode trees and uses ParsedFile for source text. It finds callees, arguments,
 * use roles, escapes, names, declarations, parameters, return types, bodies and initializers. The
 * write side builds Swift source strings for extracted functions, calls, declarations, assignments
 * and returns. Several methods build on one another: getDeclaration relies on getNameNode,
 * singleExpression chains getFunctionBody and findReturnValue, renderFunction formats each
 * parameter through parameter, and renderAssignment goes through renderDeclaration.
 */
package app.refactor

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Each set lists the grammar node kinds that fill one role, and a kind may fill several.
 * lambda_literal is both a scope and an expression, and call_expression is both a call and an
 * atomic node. directly_assignable_expression, the target of an assignment, is listed as not an
 * expression.
 */
public class SwiftLanguage : BaseLanguageRules(
    kinds = Kinds(
        statementLists = setOf("statements"),
        scopes = setOf(
            "function_declaration",
            "lambda_literal",
            "init_declaration",
        ),
        namedFunctions = setOf("function_declaration", "init_declaration"),
        typeBodies = setOf(
            "class_body",
            "protocol_body",
            "enum_class_body",
        ),
        loops = setOf(
            "for_statement",
            "while_statement",
            "repeat_while_statement",
        ),
        calls = setOf("call_expression"),
        identifiers = setOf("simple_identifier"),
        expressions = setOf(
            "lambda_literal",
            "array_literal",
            "dictionary_literal",
            "boolean_literal",
            "line_string_literal",
            "multi_line_string_literal",
            "tuple_expression",
        ),
        notExpressions = setOf(
            "directly_assignable_expression",
        ),
        atomic = setOf(
            "call_expression",
            "navigation_expression",
            "self_expression",
            "tuple_expression",
            "line_string_literal",
            "array_literal",
            "dictionary_literal",
            "boolean_literal",
        ),
        declarations = setOf(
            "function_declaration",
            "class_declaration",
            "protocol_declaration",
            "property_declaration",
            "typealias_declaration",
        ),
        functions = setOf("function_declaration"),
    ),
) {
    override val language: String = "swift"
    override val title: String = "Swift"
    override val extensions: Set<String> = setOf("swift")

    override val statementTerminator: String = ""
    override val typed: Boolean = true

    override fun usesSnakeCase(): Boolean = false
    // Swift call sites carry argument labels. getArguments reads them from each value_argument's
    // name field, and renderNamedArgument writes them as name: value.
    override fun labelsArguments(): Boolean = true

    // The callee is the first child that is not the call_suffix, so for foo.bar(1) it is the
    // navigation_expression foo.bar. Nodes that are not calls give null.
    override fun calleeOf(node: SyntaxNode): SyntaxNode? =
        if (isCallExpression(node)) node.children().firstOrNull { it.kind() != "call_suffix" } else null

    // The list is the value_arguments node inside call_suffix. The result is null when either step
    // is missing.
    override fun getArgumentList(node: SyntaxNode): SyntaxNode? =
        node.childOfKind("call_suffix")?.childOfKind("value_arguments")

    override fun getArguments(node: SyntaxNode, file: ParsedFile): List<ArgumentNode> {
        val suffix = node.childOfKind("call_suffix") ?: return emptyList()
        // Keeping only value_argument children drops the parentheses and commas. The value is the
        // value field, or else the argument's last child, and an argument with neither is skipped.
        // The label is the text of the name field, so f(x: 1) gives label x and value 1, while a
        // positional argument gets a null label.
        val arguments = suffix.childOfKind("value_arguments")?.children().orEmpty()
            .filter { it.kind() == "value_argument" }.mapNotNull { argument ->
                val value = argument.childByField("value") ?: argument.children().lastOrNull() ?: return@mapNotNull null
                ArgumentNode(
                    node = argument,
                    value = value,
                    label = argument.childByField("name")?.let(file::text),
                )
            }
        // A trailing closure counts as one more argument.
        return arguments + listOfNotNull(
            suffix.children().firstOrNull { it.kind() == "lambda_literal" }?.let { lambda ->
                ArgumentNode(lambda, lambda, null, true)
            },
        )
    }

    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        if (node.kind() != "simple_identifier") return null
        // An identifier with no parent counts as a read.
        val parent = node.parent() ?: return UseRole.READ
        // Null marks identifiers that are not variable uses: member names after a dot, argument
        // labels, type names, imports and a function's own name. In let x = 1 the pattern's
        // bound_identifier x is DECLARE.
        return when (parent.kind()) {
            "navigation_suffix", "value_argument_label", "identifier",
            "type_identifier", "import_declaration", "function_declaration" -> null
            "pattern" -> if (node.fieldName() == "bound_identifier") UseRole.DECLARE else UseRole.READ
            "directly_assignable_expression" -> {
                // The assignment is the grandparent of the identifier, and its result field holds
                // the right-hand side.
                val assignment = parent.parent()
                val result = assignment?.childByField("result")
                if (assignment?.kind() != "assignment" || result == null) {
                    // An assignable expression outside an assignment, or one without a result,
                    // counts as a plain write.
                    UseRole.WRITE
                } else {
                    // The operator text between target and value, such as " = " or " += ", decides
                    // the role.
                    roleOf(sourceTextBetween(parent, result, file))
                }
            }
            "parameter", "lambda_parameter" -> when (node.fieldName()) {
                "name" -> UseRole.DECLARE
                "external_name" -> null
                else -> UseRole.READ
            }
            else -> UseRole.READ
        }
    }

    // self and super give SELF, and await gives AWAIT. Control transfers are sorted by their text
    // below, and any other kind gives null.
    override fun getEscape(node: SyntaxNode, file: ParsedFile): Escape? = when (node.kind()) {
        "self_expression", "super_expression" -> Escape.SELF
        "control_transfer_statement" -> {
            val text = file.text(node)
            when {
                // Roles are decided by the statement's leading keyword. Any other control
                // transfer, such as throw, gives null.
                text.startsWith("return") -> Escape.RETURN
                text.startsWith("break") -> Escape.BREAK
                text.startsWith("continue") -> Escape.CONTINUE
                else -> null
            }
        }
        "await_expression" -> Escape.AWAIT
        else -> null
    }

    // A property's name is its pattern's bound_identifier, so let x = 1 is named x. Other
    // declarations use the name field when it holds an identifier, or else their first identifier
    // child, such as the type_identifier Foo in class Foo.
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.kind()) {
        "property_declaration" -> node.childOfKind("pattern")?.childByField("bound_identifier")
        else -> node.childByField("name")
            ?.takeIf { it.kind() == "simple_identifier" || it.kind() == "type_identifier" }
            ?: node.children().firstOrNull {
                it.kind() == "simple_identifier" || it.kind() == "type_identifier"
            }
    }

    // Climbs from an identifier to the declaration it names. It gives null when the identifier is
    // not such a name.
    override fun getDeclaration(node: SyntaxNode): SyntaxNode? {
        val name = node.parent() ?: return null
        // A property's name sits inside a pattern, so one more step up reaches the declaration.
        // The identity check rejects identifiers that are not the declaration's own name.
        val candidate = if (name.kind() == "pattern") name.parent() else name
        return candidate?.takeIf { it.kind() in kinds.declarations && getNameNode(it) === node }
    }

    // Swift parameters are direct children of the declaration with no list node around them.
    // getParameters therefore reads them from the declaration itself, and there is no list node to
    // return.
    override fun getParameterList(node: SyntaxNode): SyntaxNode? = null

    // For func f(by step: Int), this gives name step, type text Int and external name by. A
    // parameter whose name field holds no simple_identifier is skipped.
    override fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode> =
        node.children().filter { it.kind() == "parameter" }.mapNotNull { parameter ->
            val name = parameter.childrenByField("name")
                .firstOrNull { it.kind() == "simple_identifier" }
                ?: return@mapNotNull null
            // The type is the first child whose kind ends in "type", which covers kinds such as
            // user_type or optional_type.
            val type = parameter.children().firstOrNull { it.kind().endsWith("type") }
            ParameterNode(
                parameter,
                name,
                type?.let(file::text),
                null,
                parameter.childByField("external_name")?.let(file::text),
            )
        }

    // Range of the text between the parentheses of the parameter list.
    override fun getParameterRange(node: SyntaxNode, file: ParsedFile): IntRange? {
        // The search for '(' starts at the name, so a '(' earlier in the declaration is never
        // picked. For "func f()" the result is the empty range open+1 until open+1.
        val name = getNameNode(node) ?: return null
        val open = file.text.indexOf('(', file.startOffset(name))
        if (open < 0) return null
        // The ')' is the declaration's own token after the last parameter's start, or after '('
        // when there are no parameters, so a ')' inside a parameter's type or default is skipped.
        val after = node.children().lastOrNull { it.kind() == "parameter" }?.let(file::startOffset) ?: open + 1
        val close = node.children().firstOrNull { it.kind() == ")" && file.startOffset(it) >= after }?.let(file::startOffset) ?: -1
        // For "func f(a: Int)", '(' is at 6 and ')' is at 13, so the range is 7 until 13, the text
        // "a: Int". A missing ')' token gives null.
        return if (close < 0) null else open + 1 until close
    }

    override fun getReturnType(node: SyntaxNode): SyntaxNode? {
        val siblings = node.children()
        val start = siblings.indexOfLast { it.kind() == "parameter" }
        // A declaration without a function_body is scanned up to its last child.
        val bodyStart = siblings.indexOfFirst { it.kind() == "function_body" }.let {
            if (it >= 0) it else siblings.size
        }
        // The return type is the last node whose kind ends in "type" between the last parameter
        // and the body. With no parameters, start is -1 and the scan begins at the first child.
        return siblings.subList(start + 1, bodyStart).lastOrNull { it.kind().endsWith("type") }
    }

    // Callers receive the statements node, whose children are the body's statements one by one.
    override fun getFunctionBody(node: SyntaxNode): SyntaxNode? {
        val body = node.childOfKind("function_body") ?: return null
        // An empty body has no statements node, so the body itself is returned.
        return body.childOfKind("statements") ?: body
    }

    // For func f() -> Int { return 1 }, this yields the literal 1. A sole statement that is not a
    // control transfer gives null.
    override fun singleExpression(node: SyntaxNode): SyntaxNode? {
        val statements = getFunctionBody(node) ?: return null
        // A returned expression is found only when the body holds exactly one statement, not
        // counting extras such as comments. Otherwise the result is null.
        return statements.children().filter { it.isExtra().not() }.singleOrNull()?.let(::findReturnValue)
    }

    // Only control_transfer_statement nodes qualify. The value is their first child that
    // isExpression accepts, so a bare return gives null.
    override fun findReturnValue(node: SyntaxNode): SyntaxNode? =
        if (node.kind() == "control_transfer_statement") node.children().firstOrNull { isExpression(it) } else null

    // A parameter's written type is the text of its type child. A property's written type is its
    // type_annotation, read through identifierText. An identifier in any other position gives
    // null.
    override fun getWrittenType(node: SyntaxNode, file: ParsedFile): String? {
        val parent = node.parent() ?: return null
        return when (parent.kind()) {
            "parameter" -> parent.children().firstOrNull { it.kind().endsWith("type") }?.let(file::text)
            "pattern" -> parent.parent()?.childOfKind("type_annotation")?.let { identifierText(it, file) }
            else -> null
        }
    }

    // The modifiers text is split on whitespace and compared word by word. private and fileprivate
    // match, but private(set) is a single word and does not. A declaration with no modifiers node
    // gives false.
    override fun isPrivate(node: SyntaxNode, file: ParsedFile): Boolean =
        node.childOfKind("modifiers")?.let(file::text)?.split(Regex("\\s+"))?.any {
            it == "private" || it == "fileprivate"
        } == true

    // Wraps a snippet in a function so that it parses as statements.
    override fun probeSource(text: String): String = "func probe() {\n$text\n}\n"

    // Only a property's bound identifier has an initializer. The path runs identifier, pattern,
    // property_declaration, and the declaration's value field is returned. Any other position
    // gives null.
    override fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode? =
        node.parent()?.takeIf { it.kind() == "pattern" }?.parent()?.takeIf {
            it.kind() == "property_declaration"
        }?.childByField("value")

    // For name x, value 1 and isVar false, this gives let x = 1.
    override fun renderDeclaration(name: String, value: String, isVar: Boolean): String =
        "${if (isVar) "var" else "let"} $name = $value"

    // A private async function add with unlabelled parameter a: Int returning Int starts with
    // "private func add(_ a: Int) async -> Int {". Only the return line gets indent; lines from
    // spec.body are used as given.
    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        val signature = buildString {
            if (spec.private) append("private ")
            append("func ")
            append(spec.name)
            append('(')
            // Unlabelled parameters get "_" so callers pass them positionally. For name x, type
            // Int and no label, this renders "_ x: Int".
            append(spec.parameters.joinToString(", ") { parameter(it.copy(label = it.label ?: "_")) })
            append(')')
            if (spec.async) append(" async")
            spec.returns?.let { append(" -> ").append(it) }
            append(" {")
        }
        // A single expression takes precedence over body lines and becomes one return statement.
        val body = spec.expression?.let { listOf("${indent}return $it") } ?: spec.body
        // The closing brace is written without indent.
        return listOf(signature) + body + "}"
    }

    // For name load, arguments [id] and isAsync true, this gives await load(id).
    override fun renderCall(
        name: String,
        arguments: List<String>,
        isMethod: Boolean,
        isAsync: Boolean,
    ): String = "${if (isAsync) "await " else ""}$name(${arguments.joinToString(", ")})"

    // One name is returned bare and several as a tuple, e.g. "return (a, b)". An empty list gives
    // "return ()".
    override fun renderReturn(names: List<String>): String =
        "return ${names.singleOrNull() ?: names.joinToString(", ", "(", ")")}"

    // For names [a, b] and value f(), this gives let (a, b) = f() when declaredHere is true, or
    // (a, b) = f() otherwise.
    override fun renderAssignment(
        names: List<String>,
        value: String,
        declaredHere: Boolean,
        mutable: Boolean,
    ): String = if (declaredHere) {
        // Inside the scope a new binding is declared. Several names form a tuple pattern, e.g.
        // "(a, b)".
        renderDeclaration(names.singleOrNull() ?: names.joinToString(", ", "(", ")"), value, mutable)
    } else {
        "${names.singleOrNull() ?: names.joinToString(", ", "(", ")")} = $value"
    }

    // Parameters use the same shape as renderReturn: one name bare, several as a tuple such as (a,
    // b).
    override fun renderParams(names: List<String>): String =
        names.singleOrNull() ?: names.joinToString(", ", "(", ")")

    // With label by, name step and type Int, this renders by step: Int.
    override fun parameter(spec: ParameterSpec): String {
        // A label equal to the name is dropped, so label x on name x renders "x: Int".
        val label = spec.label?.takeIf { it != spec.name }?.let { "$it " }.orEmpty()
        // A missing type falls back to Any.
        return "$label${spec.name}: ${spec.type ?: "Any"}"
    }

    // Swift writes return types after an arrow, so Int gives " -> Int" with a leading space.
    override fun typeAnnotation(value: String): String = " -> $value"

    // Label x and value 1 give x: 1.
    override fun renderNamedArgument(name: String, value: String): String = "$name: $value"
}
