/*
 * Adapts the shared language rules to the TypeScript grammar. It classifies identifiers by how
 * they are used and marks escapes. It finds names, declarations, parameters, initializers, written
 * types and import specifiers in the tree. It renders TypeScript source for extracted functions,
 * calls, declarations and multi-value returns. Several values travel as arrays, so renderReturn,
 * renderParams and renderAssignment all use the [a, b] shape. The typed flag decides whether
 * rendered code carries types and the private modifier.
 */
package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Node type names of the TypeScript grammar, grouped into the sets that Kinds takes in positional
 * order.
 */
open class TypeScriptLanguage : BaseLanguageRules(
    Kinds(
        setOf("statement_block", "program", "class_static_block"),
        setOf("function_declaration", "function_expression", "function", "arrow_function", "method_definition", "generator_function_declaration", "generator_function"),
        setOf("function_declaration", "method_definition", "generator_function_declaration"),
        setOf("class_body"),
        setOf("for_statement", "for_in_statement", "while_statement", "do_statement"),
        setOf("call_expression", "new_expression"),
        setOf("identifier", "shorthand_property_identifier"),
        setOf("string", "template_string", "number", "true", "false",
            "null", "undefined", "this", "array", "object", "arrow_function", "function_expression", "regex"),
        setOf("expression_statement", "assignment_expression", "augmented_assignment_expression",
            "update_expression", "sequence_expression"),
        setOf("call_expression", "member_expression", "subscript_expression", "parenthesized_expression",
            "this", "string", "template_string", "number", "true", "false", "null", "undefined",
            "array", "non_null_expression", "new_expression"),
        setOf("function_declaration", "generator_function_declaration", "class_declaration",
            "abstract_class_declaration", "interface_declaration", "type_alias_declaration", "enum_declaration",
            "lexical_declaration", "variable_declaration", "method_definition", "public_field_definition"),
        setOf("export_statement"),
        setOf("function_declaration", "generator_function_declaration", "method_definition")
    )
) {
    override val language = "typescript"
    override val title = "TypeScript"
    // Only TypeScript extensions are listed; .js and .jsx are not.
    override val extensions = setOf("ts", "tsx", "mts", "cts")
    override val statementTerminator = ""
    override val typed = true
    override fun usesSnakeCase() = false

    // Null marks an identifier that is not a variable use: labels, JSX tag and attribute names,
    // import and export specifiers, and the names of functions and classes.
    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        // Only identifier and shorthand_property_identifier nodes are classified; every other kind
        // gives null.
        if (node.type !in kinds.identifiers) return null
        // In `{ x }` the shorthand property reads the variable x.
        if (node.type == "shorthand_property_identifier") return UseRole.READ
        // A root identifier has no context, so it counts as a read.
        val parent = node.parent ?: return UseRole.READ
        val field = node.fieldName
        // In const { a: b } = o, b is the pair_pattern value and is DECLARE. x += 1 makes x
        // READ_WRITE, and for (const k in o) declares k. The name of a function or class
        // declaration gives null, while any other identifier under it is a read.
        return when (parent.type) {
            "namespace_import", "namespace_export", "jsx_attribute", "jsx_closing_element",
            "jsx_opening_element", "jsx_self_closing_element", "labeled_statement",
            "break_statement", "continue_statement", "import_clause", "export_specifier", "import_specifier" -> null
            "formal_parameters", "catch_clause", "array_pattern", "object_pattern", "rest_pattern" -> UseRole.DECLARE
            "required_parameter", "optional_parameter" -> if (field == "pattern") UseRole.DECLARE else UseRole.READ
            "variable_declarator" -> if (field == "name") UseRole.DECLARE else UseRole.READ
            "assignment_pattern" -> if (field == "left") UseRole.DECLARE else UseRole.READ
            "pair_pattern" -> if (field == "value") UseRole.DECLARE else null
            "assignment_expression" -> if (field == "left") UseRole.WRITE else UseRole.READ
            "augmented_assignment_expression" -> if (field == "left") UseRole.READ_WRITE else UseRole.READ
            "update_expression" -> UseRole.READ_WRITE
            "for_in_statement" -> if (field == "left") UseRole.DECLARE else UseRole.READ
            "arrow_function" -> if (field == "parameter") UseRole.DECLARE else UseRole.READ
            "function_declaration", "generator_function_declaration", "function_expression",
            "class_declaration", "abstract_class_declaration" -> if (field == "name") null else UseRole.READ
            else -> UseRole.READ
        }
    }

    // Each node type maps directly to an Escape; other kinds, such as throw_statement, give null.
    override fun getEscape(node: SyntaxNode, file: ParsedFile): Escape? = when (node.type) {
        "return_statement" -> Escape.RETURN
        "yield_expression" -> Escape.YIELD
        "await_expression" -> Escape.AWAIT
        "break_statement" -> Escape.BREAK
        "continue_statement" -> Escape.CONTINUE
        "this", "super" -> Escape.SELF
        else -> null
    }

    // Export statements and their direct children are out of scope; otherwise a node counts only
    // at top level or with a `private` accessibility modifier.
    override fun isPrivate(node: SyntaxNode, file: ParsedFile): Boolean {
        // A top-level function f() {} counts as private, but export function f() {} does not. A
        // class member counts only when its accessibility modifier reads private.
        return node.type != "export_statement"
            && node.parent?.type != "export_statement"
            && (node.parent?.type == "program" || node.children.any { it.type == "accessibility_modifier" && file.textOf(it) == "private" })
    }

    override fun isStatic(node: SyntaxNode, file: ParsedFile): Boolean {
        // Only the words before the first '(' are checked, so "static foo(a)" gives ["static",
        // "foo"] and matches.
        val prefix = file.textOf(node).substringBefore('(').split(' ')
        // Whole words are compared, so a method named staticFoo does not match.
        return "static" in prefix
    }

    // Destructured parameters yield no node; only plain identifiers, defaults and typed identifier
    // patterns do.
    override fun getParameters(node: SyntaxNode, file: ParsedFile): List<ParameterNode> =
        getParameterList(node)?.children.orEmpty().mapNotNull {
            // x gives name x. x = 1 gives name x with default node 1. x?: number gives name x with
            // type number, read through identifierText.
            when (it.type) {
                "identifier" -> ParameterNode(it, it, null, null)
                "assignment_pattern" ->
                    it.field("left")?.let { left -> ParameterNode(it, left, null, it.field("right")) }
                "required_parameter", "optional_parameter" -> {
                    val pattern = it.field("pattern")?.takeIf { e -> e.type == "identifier" }
                    pattern?.let { e ->
                        ParameterNode(it, e, it.field("type")?.let { t -> identifierText(t, file) }, it.field("value"))
                    }
                }
                else -> null
            }
        }

    override fun getDeclaration(node: SyntaxNode): SyntaxNode? {
        val parent = node.parent ?: return null
        // A declarator counts only when it is the sole one in its statement, so let a = 1, b = 2
        // gives no declaration for a.
        val parts = when (parent.type) {
            "variable_declarator" -> parent.parent?.takeIf { it.children.count { c -> c.type == "variable_declarator" } == 1 }
            else -> parent
        }
        // The declaration must name this node, so a node is never taken as the child of another
        // name.
        val kept = parts?.takeIf { it.type in kinds.declarations && getNameNode(it) === node }
            ?: return null
        return outermostWrapper(kept)
    }

    // An export statement is named by the declaration it wraps. A variable statement is named by
    // its first declarator, so const a = 1, b = 2 is named a.
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.type) {
        "export_statement" -> getNameNode(unwrapDeclaration(node))
        "lexical_declaration", "variable_declaration" -> node.child("variable_declarator")?.field("name")
        else -> node.field("name")
    }

    override fun getReturnType(node: SyntaxNode) = node.field("return_type")
    override fun getInitializer(node: SyntaxNode, file: ParsedFile): SyntaxNode? {
        // Only a declarator's name has an initializer, and only alone in its declaration; `const a
        // = 1, b = 2` yields null.
        val declarator = node.parent?.takeIf { it.type == "variable_declarator" && node.fieldName == "name" }
            ?: return null
        return declarator.parent
            ?.takeIf { it.children.count { c -> c.type == "variable_declarator" } == 1 }
            ?.let { declarator.field("value") }
    }

    // For let x: number or (x: number), the written type is the annotation's text read through
    // identifierText. Other positions give null.
    override fun getWrittenType(node: SyntaxNode, file: ParsedFile): String? =
        when (node.parent?.type) {
            "variable_declarator", "required_parameter", "optional_parameter" ->
                node.parent?.field("type")?.let { identifierText(it, file) }
            else -> null
        }

    // The snippet is wrapped in a function body so that statements and returns parse.
    override fun probeSource(s: String) = "function probe() {\n$s\n}\n"

    override fun infersTypes() = true

    override fun findImportUse(node: SyntaxNode): ImportUse? {
        // Only identifiers directly under an import_specifier qualify, so in import { a as b }
        // both a and b do.
        val specifier = node.parent?.takeIf { it.type == "import_specifier" } ?: return null
        // Specifier, named imports, import clause, statement: the statement lies within three
        // steps of the specifier's parent.
        val line = generateSequence(specifier.parent) { it.parent }
            .take(3)
            .firstOrNull { it.type == "import_statement" } ?: return null
        // For import { a, b } the count is 2, so the last flag is false.
        val count = specifier.parent?.children?.count { it.type == "import_specifier" } ?: 1
        val clause = line.child("import_clause")
        // a default or namespace import keeps the statement alive
        val hasExtras = clause?.children?.any { it.type == "identifier" || it.type == "namespace_import" } == true
        // The last flag is true only for the sole named specifier with no default or namespace
        // import beside it.
        return ImportUse(line, specifier, count == 1 && !hasExtras)
    }

    // One value returns bare; several return an array, so ["a", "b"] gives "return [a, b]".
    override fun renderReturn(args: List<String>): String =
        "return ${args.singleOrNull() ?: args.joinToString(", ", "[", "]")}"

    // Parameters use the same shape as renderReturn: one name bare, several as [a, b].
    override fun renderParams(params: List<String>): String =
        params.singleOrNull() ?: params.joinToString(", ", "[", "]")


    // A type is written only when output is typed and the spec has one. Any label in the spec is
    // not written.
    override fun parameter(spec: ParameterSpec) =
        if (typed && spec.type != null) "${spec.name}: ${spec.type}" else spec.name

    // Declaring gives `const [a, b] = v` or `let`; otherwise a plain assignment `[a, b] = v`.
    override fun renderAssignment(names: List<String>, value: String, declare: Boolean, isMutable: Boolean) =
        if (declare) renderDeclaration(names.singleOrNull() ?: names.joinToString(", ", "[", "]"), value, isMutable)
        else "${names.singleOrNull() ?: names.joinToString(", ", "[", "]")} = $value"
    // For x, 1 and mutable false, this gives const x = 1.
    override fun renderDeclaration(name: String, value: String, mutable: Boolean) = "${if (mutable) "let" else "const"} $name = $value"

    // For "f", ["x"], isThis and isAwait this gives "await this.f(x)".
    override fun renderCall(name: String, args: List<String>, isThis: Boolean, isAwait: Boolean) =
        "${if (isThis) "this." else ""}$name(${args.joinToString(", ")})".let {
            if (isAwait) "await $it"
            else it
        }

    // Always null; the named-argument form is not rendered for TypeScript.
    override fun renderNamedArgument(owner: String, member: String): String? = null

    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> =
        buildString {
            // `private` and return types are written only for typed output.
            if (spec.method && spec.private && typed) append("private ")
            if (spec.method && spec.static) append("static ")
            if (spec.async) append("async ")
            // Methods get no function keyword. A private static async method f(a: number)
            // returning number therefore starts "private static async f(a: number): number {",
            // while a plain async function starts "async function f(".
            if (!spec.method) append("function ")
            append("${spec.name}(${spec.parameters.joinToString(", ") { parameter(it) }})")
            if (typed) spec.returns?.let { append(": $it") }
        }.let { signature ->
            val middle = spec.expression?.let { listOf("${indent}return $it") }
                ?: spec.body
            // The closing brace has no indent, and lines from spec.body are used as given.
            listOf("$signature {") + middle + listOf("}")
        }
}
