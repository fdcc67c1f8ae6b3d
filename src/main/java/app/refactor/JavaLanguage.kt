/*
 * Supplies the Java rules the refactorings consult: the node kinds that count as statement lists,
 * scopes, loops, calls and declarations, how each identifier's use is classified, and how
 * declarations, methods, calls and assignments are written as Java text. Tree lookups return null
 * for constructs outside what they handle, such as statements declaring several names. The private
 * and static checks split the modifier text on whitespace rather than walking its children. New
 * locals are always rendered with var, and untyped parameters with Object.
 */
package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

class JavaLanguage : BaseLanguageRules {

    /**
     * `lambda_expression` counts as a function but not as a method, and only `method_declaration`
     * is function-like.
     */
    constructor() : super(
        Kinds(
            statementLists = setOf("block", "constructor_body", "switch_block_statement_group"),
            scopes = setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration", "lambda_expression"),
            namedFunctions = setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
            typeBodies = setOf("class_body", "interface_body", "enum_body_declarations"),
            loops = setOf("for_statement", "enhanced_for_statement", "while_statement", "do_statement"),
            calls = setOf("method_invocation", "object_creation_expression"),
            identifiers = setOf("identifier"),
            expressions = setOf("string_literal", "true", "false", "null_literal", "this", "character_literal", "class_literal", "array_initializer"),
            notExpressions = setOf("expression_statement", "assignment_expression", "update_expression"),
            atomic = setOf("method_invocation", "field_access", "array_access", "parenthesized_expression", "this", "object_creation_expression", "string_literal", "class_literal", "true", "false"),
            declarations = setOf("method_declaration", "constructor_declaration", "class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "field_declaration", "local_variable_declaration"),
            functions = setOf("method_declaration"),
        )
    )

    override val language =
        "java"

    override val title =
        "Java"

    override val extensions: Set<String> =
        setOf("java")

    override val statementTerminator =
        ";"

    override val typed =
        true

    // Wraps a statement in a minimal compilable class so it can be parsed on its own.
    protected override fun probeSource(part: String): String =
        "class Probe { void probe() { ${part.removeSuffix(";")}; } }\n"

    /**
     * For a call, this yields the invoked method's name node, or the created type node for `new`.
     */
    override fun calleeOf(node: SyntaxNode): SyntaxNode? =
        when (node.nodeType) {
            "method_invocation" -> node.child("name")
            "object_creation_expression" -> node.child("type")
            else -> null
        }

    /**
     * Classifies an identifier by its parent's kind and its own field. Non-identifiers give null,
     * and so do names that are not variable uses, such as type, method, label, package and
     * annotation names.
     */
    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        if (node.nodeType != "identifier") return null
        // A parentless identifier counts as a read.
        val parent = node.parent()
            ?: return UseRole.READ

        val field =
            node.fieldName()

        return when (parent.nodeType) {
            "formal_parameter",
            "spread_parameter",
            "variable_declarator",
            "catch_formal_parameter",
            "resource",
            "enhanced_for_statement",
                -> {
                // Only the declared name is a declaration; other identifiers here, such as a type
                // or an initializer, are reads.
                if (field == "name") {
                    UseRole.DECLARE
                } else {
                    UseRole.READ
                }
            }

            "class_declaration",
            "interface_declaration",
            "enum_declaration",
            "record_declaration",
            "method_declaration",
            "constructor_declaration",
            "annotation",
            "marker_annotation",
            "import_declaration",
            "method_reference",
            "labeled_statement",
            "continue_statement",
            "break_statement",
            "scoped_identifier",
            "package_declaration",
            "enum_constant",
                -> null

            "inferred_parameters" ->
                UseRole.DECLARE

            "method_invocation" ->
                if (field == "name") null else UseRole.READ

            "field_access" ->
                if (field == "field") null else UseRole.READ

            "update_expression" ->
                UseRole.READ_WRITE

            "assignment_expression" -> {
                // For an assignment target, the text between the target and the right operand (the
                // operator, such as ` = ` or ` += `) decides whether the use is a plain write or a
                // read-write.
                if (field == "left") {
                    // With no right operand, the node itself marks the end of the span.
                    val right = parent.child("right") ?: node
                    roleOf(
                        sourceTextBetween(node, right, file)
                    )
                } else {
                    UseRole.READ
                }
            }

            "lambda_expression" ->
                when (field) {
                    "parameters" -> UseRole.DECLARE
                    else -> UseRole.READ
                }

            else -> UseRole.READ
        }
    }

    /**
     * this and super report Escape.SELF, so code that touches the enclosing object is flagged, and
     * yield has an escape of its own.
     */
    override fun getEscape(node: SyntaxNode, file: ParsedFile): Escape? =
        when (node.nodeType) {
            "return_statement" -> Escape.RETURN
            "yield_statement" -> Escape.YIELD
            "break_statement" -> Escape.BREAK
            "continue_statement" -> Escape.CONTINUE
            "this", "super" -> Escape.SELF
            else -> null
        }

    /**
     * Local and field declarations take the name under their declarator, so int a = 1 gives a.
     */
    override fun getNameNode(node: SyntaxNode): SyntaxNode? =
        when (node.nodeType) {
            "local_variable_declaration", "field_declaration" -> node.child("declarator")?.child("name")
            else -> node.child("name")
        }

    override fun getDeclaration(node: SyntaxNode): SyntaxNode? {
        val parent =
            node.parent()
                ?: return null

        val source =
            when (parent.nodeType) {
                "variable_declarator" -> {
                    val declaration =
                        parent.parent()

                    // Only a declaration with exactly one declarator maps back to its name; for
                    // `int a, b;` no declaration is returned, since one name cannot stand for the
                    // whole statement.
                    if (declaration?.children("declarator")?.size == 1) {
                        declaration
                    } else {
                        null
                    }
                }

                else -> parent
            }

        // Besides the single-declarator rule, the candidate must be one of the declaration kinds,
        // so a parameter's name gives null.
        if (source == null || source.nodeType !in kinds.declarations) {
            return null
        }

        // Identity check: the node must be the exact name node that getNameNode picks for this
        // declaration, not just any identifier inside it.
        return if (getNameNode(source) === node) source else null
    }

    /**
     * Parameter names are read from `formal_parameter` and `spread_parameter` nodes. A spread
     * parameter's name may sit inside a `variable_declarator`, and parameters with no name are
     * dropped.
     */
    override fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode> =
        (getParameterList(node)?.namedChildren() ?: emptyList())
            .filter { it.nodeType == "formal_parameter" || it.nodeType == "spread_parameter" }
            .mapNotNull { parameter ->
                val name =
                    parameter.child("name")
                        ?: parameter.childIn("variable_declarator")?.child("name")
                        ?: return@mapNotNull null

                // default is always null, since Java parameters take no default values.
                ParameterNode(
                    node = parameter,
                    name = name,
                    type = parameter.child("type")?.let(file::textOf),
                    default = null
                )
            }

    /**
     * Only methods yield a return type node; constructors and lambdas give null.
     */
    override fun getReturnType(node: SyntaxNode): SyntaxNode? =
        when (node.nodeType) {
            "method_declaration" -> node.child("type")
            else -> null
        }

    override fun getWrittenType(node: SyntaxNode, file: ParsedFile): String? {
        val parent = node.parent() ?: return null

        // Parameters, catch parameters and for-each loops hold the type on the node itself, while
        // a declarator's type sits one level up and is shared by every name that declaration
        // holds.
        val typeNode =
            when (parent.nodeType) {
                "formal_parameter",
                "spread_parameter",
                "catch_formal_parameter",
                "enhanced_for_statement", -> parent.child("type")
                "variable_declarator" -> parent.parent()?.child("type")
                else -> null
            }

        // A written var counts as no type, so var x = 1 gives null, as an inferred type would.
        return typeNode
            ?.let(file::textOf)
            ?.takeIf { it != "var" }
    }

    override fun isPrivate(node: SyntaxNode, file: ParsedFile): Boolean {
        // Without a modifiers child the node is not private.
        val modifiers =
            node.childIn("modifiers") ?: return false

        // Matches `private` only as a whole token after splitting the modifier text on whitespace.
        return file
            .textOf(modifiers)
            ?.split(Regex("\\s+"))
            ?.contains("private") == true
    }

    override fun usesSnakeCase(): Boolean = false

    override fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode? {
        val parent =
            node.parent()
                ?: return null

        // Only a declarator's name has an initializer, and identifiers anywhere else give null.
        if (
            parent.nodeType != "variable_declarator" ||
            node.fieldName() != "name"
        ) {
            return null
        }

        val declaration =
            parent.parent()

        // Same single-declarator rule as getDeclaration: `int a = 1, b = 2;` yields no initializer for
        // either name, while `int a = 1;` yields `1`.
        return if (declaration?.children("declarator")?.size == 1) {
            parent.child("value")
        } else {
            null
        }
    }

    /**
     * True when `static` appears as a whole token in the modifiers. A node without modifiers is
     * false.
     */
    override fun isStatic(node: SyntaxNode, file: ParsedFile): Boolean =
        node.childIn("modifiers")
            ?.let(file::textOf)
            ?.split(Regex("\\s+"))
            ?.contains("static")
            ?: false

    /**
     * Searches at most four ancestors, starting from the parent, for an enclosing import
     * declaration.
     */
    override fun findImportUse(node: SyntaxNode): ImportUse? =
        generateSequence(node.parent()) { it.parent() }
            .take(4)
            .firstOrNull { it.nodeType == "import_declaration" }
            ?.let { ImportUse(it, it, true) }

    /**
     * exported is not used, and every declaration renders as var name = value;, for example var
     * total = a + b;.
     */
    override fun renderDeclaration(
        name: String,
        value: String,
        exported: Boolean
    ): String = "var $name = $value;"

    override fun renderFunction(
        spec: FunctionSpec,
        indent: String
    ): List<String> {
        // Only private and static are emitted, in that order and each followed by a space, so both
        // together give private static.
        val modifiers = buildString {
            if (spec.`private`) {
                append("private ")
            }

            if (spec.static) {
                append("static ")
            }
        }

        // With no return type given, the method is rendered as `void`.
        val returns =
            spec.returns ?: "void"

        // Each parameter is rendered through parameter, then all are joined with a comma and a
        // space.
        val parameters =
            spec.parameters
                .joinToString(", ", transform = ::parameter)

        // A private static method add returning int, with int parameters a and b, gives private
        // static int add(int a, int b).
        val signature =
            "$modifiers$returns ${spec.name}($parameters)"

        val expression =
            spec.expression

        val body =
            if (expression != null) {
                // An expression body becomes one indented `return` line. Otherwise `spec.body`
                // lines are used exactly as given.
                listOf("${indent}return $expression;")
            } else {
                spec.body
            }

        // The opening brace ends the signature line, and the closing brace stands alone and
        // unindented.
        return listOf("$signature {") + body + "}"
    }

    /**
     * An untyped parameter falls back to `Object`, e.g. `Object x`.
     */
    override fun parameter(value: ParameterSpec): String =
        "${value.type ?: "Object"} ${value.name}"

    /**
     * exported and static do not change the call text.
     */
    override fun renderCall(
        name: String,
        arguments: List<String>,
        exported: Boolean,
        static: Boolean
    ): String =
        "$name(${arguments.joinToString(", ")})"

    /**
     * `single()` throws unless exactly one argument is given.
     */
    override fun renderReturn(arguments: List<String>): String =
        "return ${arguments.single()};"

    override fun renderAssignment(
        targets: List<String>,
        expression: String,
        declare: Boolean,
        exported: Boolean
    ): String? =
        when {
            // Only a single target can be rendered; any other count yields null.
            targets.size != 1 -> null

            // A declaration always renders as `var name = value;`, so `exported` has no effect.
            declare ->
                renderDeclaration(
                    targets[0],
                    expression,
                    exported
                )

            else ->
                "${targets[0]} = $expression;"
        }

    /**
     * Returns null unless there is exactly one argument.
     */
    override fun renderParams(arguments: List<String>): String? =
        arguments.singleOrNull()

    override fun renderParameter(value: ParameterSpec): String =
        parameter(value)

    /**
     * Java has no named arguments, so this always returns null.
     */
    override fun renderNamedArgument(owner: String, field: String): String? = null

    /**
     * With no mutable choice, the extract form leaves out its changeable toggle for Java.
     */
    override fun supportsMutable(): Boolean = false
}
