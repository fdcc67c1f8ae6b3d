/*
 * Gives the refactoring engine its C++ rules: the kind-name sets passed to the base class sort the
 * parse tree's nodes, and the overrides answer questions about that tree and write new C++ text.
 * Questions about a name climb a few ancestors or descend a few declarator fields, each with a
 * small step limit, so an odd tree gives null instead of a long walk. findDeclaratorName and
 * findFunctionDeclarator are shared by getNameNode, getParameters, getInitializer, isFunction and
 * getParameterList, so all of them see the same name and parameter list for a declaration. The
 * render methods end each statement with the Spec terminator and write deduced types with `auto`.
 */
package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * The sets hold parse-tree kind names. getDeclaration below stops only on a kind in
 * kinds.declarations, so a declaration kind left out of that set is never found as a declaration.
 */
open class CppLanguage : BaseLanguageRules(
    kinds = Kinds(
        statementLists = setOf("compound_statement"),
        scopes = setOf("function_definition", "lambda_expression"),
        namedFunctions = setOf("function_definition"),
        typeBodies = setOf("field_declaration_list"),
        loops = setOf("for_statement", "for_range_loop", "while_statement", "do_statement"),
        calls = setOf("call_expression"),
        identifiers = setOf("identifier", "field_identifier"),
        expressions = setOf(
            "string_literal",
            "raw_string_literal",
            "number_literal",
            "char_literal",
            "true",
            "false",
            "null",
            "nullptr",
            "this",
            "qualified_identifier",
            "initializer_list",
            "template_function",
        ),
        notExpressions = setOf(
            "expression_statement",
            "assignment_expression",
            "update_expression",
            "return_statement",
            "break_statement",
            "continue_statement",
            "compound_statement",
        ),
        atomic = setOf(
            "call_expression",
            "field_expression",
            "subscript_expression",
            "parenthesized_expression",
            "this",
            "string_literal",
            "raw_string_literal",
            "number_literal",
            "char_literal",
            "true",
            "false",
            "null",
            "nullptr",
            "qualified_identifier",
        ),
        declarations = setOf(
            "function_definition",
            "declaration",
            "field_declaration",
            "class_specifier",
            "struct_specifier",
            "enum_specifier",
            "union_specifier",
            "type_definition",
            "alias_declaration",
        ),
        functions = setOf("function_definition"),
    ),
) {
    // These constants back the overridden properties below. TERMINATOR is also appended by every
    // render method that writes a statement.
    private object Spec {
        const val LANGUAGE = "cpp"
        const val TITLE = "C++"
        val EXTENSIONS = setOf("cpp", "cc", "cxx", "c++", "h", "hpp", "hh", "hxx", "h++", "ipp", "tpp")
        const val TERMINATOR = ";"
        const val TYPED = true
        const val SNAKE_CASE = true
    }

    override val language: String
        get() = Spec.LANGUAGE

    override val title: String
        get() = Spec.TITLE

    override val extensions: Set<String>
        get() = Spec.EXTENSIONS

    override val statementTerminator: String
        get() = Spec.TERMINATOR

    override val typed: Boolean
        get() = Spec.TYPED

    override fun usesSnakeCase(): Boolean = Spec.SNAKE_CASE

    // Besides a function_definition, any node whose declarator chain reaches a function_declarator
    // within 6 levels counts, so a plain prototype such as `int f(int);` is also a function.
    override fun isFunction(fn: SyntaxNode): Boolean = fn.kind == "function_definition" ||
    findFunctionDeclarator(fn) != null

    // Gives the node that names the called function. For `ns::f(x)` it is `f` from the qualified
    // name, for `obj.m()` the field `m`, and for `f<int>()` the template's name. A target with no
    // such field is returned whole, and a node that is not a call gives null.
    override fun calleeOf(call: SyntaxNode): SyntaxNode? {
        if (!isCallExpression(call)) return null
        val target = call.field("function") ?: return null
        return when (target.kind) {
            "qualified_identifier" -> target.field("name") ?: target
            "field_expression" -> target.field("field") ?: target
            "template_function" -> target.field("name") ?: target
            else -> target
        }
    }

    // The role depends on the parent's kind and on which field of the parent the name fills. Null
    // means the identifier is not a variable use, such as a type name, a namespace or a label.
    override fun getUseRole(name: SyntaxNode, file: ParsedFile): UseRole? {
        if (name.kind != "identifier" && name.kind != "field_identifier") return null
        // A name with no parent counts as a read.
        val parent = name.parent ?: return UseRole.READ
        // fieldName is the slot the name fills in its parent, such as "declarator", "left" or
        // "size".
        val field = name.fieldName
        when (parent.kind) {
            "init_declarator", "for_range_loop", "parameter_declaration", "optional_parameter_declaration" ->
                return if (field == "declarator") UseRole.DECLARE else UseRole.READ

            "assignment_expression" -> {
                if (field == "left") {
                    val operator = parent.field("right") ?: name
                    // The source between the left operand and the right operand is the operator,
                    // for example "=" or "+=", so the role follows the operator. With no right
                    // operand the span ends at the name itself.
                    return roleOf(sourceTextBetween(name, operator, file))
                }
                // The right-hand side of an assignment is only read.
                return UseRole.READ
            }

            "update_expression" -> return UseRole.READ_WRITE
            "field_expression" -> return if (field == "field") null else UseRole.READ
            "pointer_declarator", "reference_declarator", "array_declarator" -> {
                // An array's size, as in `char buf[n]`, is only read.
                if (field == "size") return UseRole.READ
                // Skip nested pointer/reference/array declarators to reach the owning declaration
                var cur: SyntaxNode = parent
                // Declarators nest, as in `int *&p` or `int *a[3]`, so climb through every
                // wrapper. A chain with no parent gives no role.
                while (cur.kind == "pointer_declarator" ||
                    cur.kind == "reference_declarator" || cur.kind == "array_declarator"
                ) {
                    cur = cur.parent ?: return null
                }
                // The name counts as declared only when the wrappers end at one of these owners.
                // Any other owner gives no role.
                if (cur.kind == "init_declarator" || cur.kind == "declaration" ||
                    cur.kind == "parameter_declaration" ||
                    cur.kind == "optional_parameter_declaration" || cur.kind == "for_range_loop"
                ) {
                    return UseRole.DECLARE
                }
                return null
            }

            "declaration" -> return if (field == "declarator") UseRole.DECLARE else UseRole.READ
            "alias_declaration", "using_declaration", "namespace_definition", "class_specifier",
            "struct_specifier", "union_specifier", "enum_specifier", "preproc_include",
            "preproc_def", "qualified_identifier", "scoped_identifier", "field_designator",
            "function_declarator", "labeled_statement", "goto_statement",
            -> return null

            else -> return UseRole.READ
        }
    }

    // Only the node's own kind is tested, never its children, so a caller has to walk the tree to
    // find every escape. `this` maps to SELF, which Extract Method uses to leave the object out of
    // the new method's parameters.
    override fun getEscape(use: SyntaxNode, file: ParsedFile): Escape? {
        return when (use.kind) {
            "return_statement", "co_return_statement" -> Escape.RETURN
            "this" -> Escape.SELF
            "continue_statement" -> Escape.CONTINUE
            "break_statement" -> Escape.BREAK
            "co_await_expression" -> Escape.AWAIT
            "co_yield_statement" -> Escape.YIELD
            else -> null
        }
    }

    // A declaration's name is dug out of its declarator. For `int *p = 0;` the path runs through
    // the init_declarator and then the pointer_declarator to the identifier `p`.
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.kind) {
        "declaration", "field_declaration", "function_definition" -> node.field("declarator")?.let {
            findDeclaratorName(it)
        }

        else -> super.getNameNode(node)
    }

    // Example: from `b` in `int a = b;` the walk meets the init_declarator and then the
    // declaration. That declaration's name node is `a`, so the result is null. From `a` the same
    // walk returns the declaration.
    override fun getDeclaration(node: SyntaxNode): SyntaxNode? {
        var cur: SyntaxNode? = node.parent
        var steps = 0
        // Look at most 5 ancestors up. Only the first declaration found is checked, and it is
        // returned only if its declared name is this exact node.
        while (cur != null && steps < 5) {
            if (kinds.declarations.contains(cur.kind)) {
                return if (getNameNode(cur) === node) cur else null
            }
            cur = cur.parent
            steps++
        }
        return null
    }

    // Null when fn has no function declarator within the depth findFunctionDeclarator searches.
    override fun getParameterList(fn: SyntaxNode): SyntaxNode? = findFunctionDeclarator(fn)?.field("parameters")

    // Only ordinary and defaulted parameter declarations are kept. A parameter with no declarator,
    // such as the bare `int` in `void f(int)`, or one whose name cannot be found is dropped, so
    // the list can be shorter than the written parameters.
    override fun getParameters(fn: SyntaxNode, file: ParsedFile): List<ParameterNode> = getParameterList(fn)
        ?.namedChildren
        ?.filter {
            it.kind == "parameter_declaration" || it.kind == "optional_parameter_declaration"
        }
        ?.mapNotNull { param ->
            val decl = param.field("declarator") ?: return@mapNotNull null
            val name = findDeclaratorName(decl) ?: return@mapNotNull null
            val type = getParameterTypeText(param, name, file)
            // The default value is null when the parameter has none.
            ParameterNode(param, name, type, param.field("default_value"))
        }
        ?: emptyList()

    override fun getReturnType(fn: SyntaxNode): SyntaxNode? = fn.field("type")

    // Climbs from the declared name to its owning declaration, parameter or range-for loop and
    // returns the trimmed text of its type field. From `x` in `int x = 1;` the parent
    // init_declarator is not an owner, steps becomes 1, and the declaration is then accepted.
    override fun getWrittenType(decl: SyntaxNode, file: ParsedFile): String? {
        var cur: SyntaxNode? = decl.parent
        var steps = 0
        while (cur != null && steps < 4) {
            if (cur.kind == "declaration" || cur.kind == "parameter_declaration" ||
                cur.kind == "optional_parameter_declaration" || cur.kind == "for_range_loop"
            ) {
                break
            }
            cur = cur.parent
            steps++
        }
        // The loop can also stop after 4 steps on a node that is not an owner. The steps check
        // rejects that case, so only a matching owner within 4 ancestors is used.
        val owner = cur?.takeIf { steps < 4 } ?: return null
        val type = owner.field("type") ?: return null
        val text = file.textOf(type)?.trim() ?: return null
        // Deduced types have no written type, so they give null. Other spellings such as "auto&"
        // are returned unchanged.
        return text.takeUnless { it == "auto" || it == "const auto" }
    }

    // Private means internal linkage: a `static` among the declaration's own named children, or
    // any enclosing anonymous namespace, however far up.
    override fun isPrivate(decl: SyntaxNode, file: ParsedFile): Boolean {
        for (child in decl.namedChildren) {
            if (child.kind == "storage_class_specifier" &&
                file.textOf(child) == "static"
            ) {
                return true
            }
        }
        var cur: SyntaxNode? = decl.parent
        while (cur != null) {
            // A namespace with no name gives internal linkage, the same as `static`.
            if (cur.kind == "namespace_definition" && cur.field("name") == null) return true
            cur = cur.parent
        }
        return false
    }

    // Unlike isPrivate, an enclosing anonymous namespace does not count here, so such a
    // declaration is private but not static.
    override fun isStatic(decl: SyntaxNode, file: ParsedFile): Boolean {
        return decl.namedChildren.any {
            it.kind == "storage_class_specifier" && file.textOf(it) == "static"
        }
    }

    // A node with a parse error, an include, a preprocessor call or a using declaration counts as
    // part of the file's header.
    override fun isFileHeader(decl: SyntaxNode): Boolean = decl.hasError || decl.kind == "preproc_include" ||
    decl.kind == "preproc_call" || decl.kind == "using_declaration"

    // Climbs at most 3 ancestors to an init_declarator. From `a` in `int *a = p;` the
    // pointer_declarator is passed at step 0 and the init_declarator is found at step 1. The
    // result is the declarator's value field, which is null when that field is missing.
    override fun getInitializer(name: SyntaxNode, file: ParsedFile): SyntaxNode? {
        var cur: SyntaxNode? = name.parent
        var steps = 0
        while (cur != null && steps < 3) {
            if (cur.kind == "init_declarator") {
                val declarator = cur.field("declarator") ?: return null
                // The name must be the one this init_declarator declares. In `int a = b;`, reached
                // from `b`, the declared name is `a`, so `b` gets null instead of the initializer.
                if (findDeclaratorName(declarator) !== name) return null
                return cur.field("value")
            }
            cur = cur.parent
            steps++
        }
        return null
    }

    // The type is always deduced. For example, ("n", "a + b", false) gives "const auto n = a +
    // b;".
    override fun renderDeclaration(name: String, value: String, mutable: Boolean): String = if (mutable) {
        "auto $name = $value${Spec.TERMINATOR}"
    } else {
        "const auto $name = $value${Spec.TERMINATOR}"
    }

    // Example: name "sum", returns "int", and parameters a and b typed int, with expression "a +
    // b" and indent "  ", give the lines "int sum(int a, int b) {", "  return a + b;" and "}". The
    // head and the closing brace get no indent.
    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        val head = buildString {
            // A private free function gets `static` for internal linkage. Methods skip it, since
            // `static` would change what a member means.
            if (spec.static || (spec.private && !spec.method)) append("static ")
            // A null return type is written as void.
            append(spec.returns ?: "void")
            append(' ')
            append(spec.name)
            append('(')
            append(spec.parameters.joinToString(", ") { parameter(it) })
            append(')')
        }
        // An expression becomes a single indented return line. Otherwise the body lines are added
        // as they are, without the indent.
        val body = spec.expression?.let { listOf("${indent}return $it${Spec.TERMINATOR}") } ?: spec.body
        return buildList {
            add("$head {")
            addAll(body)
            add("}")
        }
    }

    // The method flag is not used, so a method call is written as a plain call on the implicit
    // object. The literal flag prefixes `co_await`.
    override fun renderCall(name: String, args: List<String>, method: Boolean, literal: Boolean): String {
        val call = "$name(${args.joinToString(", ")})"
        return if (literal) "co_await $call" else call
    }

    // single() throws unless there is exactly one argument.
    override fun renderReturn(args: List<String>): String = "return ${args.single()}${Spec.TERMINATOR}"

    override fun renderAssignment(fields: List<String>, value: String, declare: Boolean, mutable: Boolean): String? = when {
        // Only a single target is supported, so several fields, or none, give null.
        fields.size != 1 -> null
        // A declaring assignment is written as an `auto` declaration, made `const` when it is not
        // mutable.
        declare -> renderDeclaration(fields[0], value, mutable)
        else -> "${fields[0]} = $value${Spec.TERMINATOR}"
    }

    // This is null unless exactly one name is given.
    override fun renderParams(names: List<String>): String? = names.singleOrNull()

    // A parameter with no type is written as auto.
    override fun parameter(param: ParameterSpec): String = "${param.type ?: "auto"} ${param.name}"

    // This is the trailing return type form, so "int" gives " -> int".
    override fun typeAnnotation(text: String): String = " -> $text"

    // C++ has no named arguments, so this is always null.
    override fun renderNamedArgument(base: String, key: String): String? = null

    // Wraps a statement in a dummy function so it can be parsed on its own
    override fun probeSource(name: String): String = "void __probe__() {\n${name.removeSuffix(";")};\n}\n"

    // Gets a parameter's type text, qualifiers and pointer or reference marks included, from the
    // source before its name.
    private fun getParameterTypeText(param: SyntaxNode, name: SyntaxNode, file: ParsedFile): String? {
        val start = file.startOffset(param)
        val end = file.startOffset(name)
        // The slice runs from the start of the parameter to the start of its name, so qualifiers
        // and pointer or reference marks are kept. `const int* p` gives "const int*". An empty
        // slice gives null.
        if (end > start) {
            val slice = file.text.substring(start, end).trim()
            return slice.takeIf { it.isNotEmpty() }
        }
        // This is used when the name does not start after the parameter does.
        return param.field("type")?.let { file.textOf(it) }
    }

    // Follows the declarator field down from fn. The result is null when fn has no declarator, the
    // chain ends, or no function_declarator is met within 6 levels.
    private fun findFunctionDeclarator(fn: SyntaxNode): SyntaxNode? {
        var cur: SyntaxNode? = fn.field("declarator") ?: return null
        var steps = 0
        // Function declarators can sit under pointer or reference declarators. Follow the
        // declarator field at most 6 levels down.
        while (cur != null && steps < 6) {
            if (cur.kind == "function_declarator") return cur
            cur = cur.field("declarator")
            steps++
        }
        return null
    }

    // Example: for `void Foo::bar()`, the function_declarator's declarator is the qualified name
    // `Foo::bar`, and its name part `bar` is returned. Destructor and operator names are returned
    // whole.
    private fun findDeclaratorName(node: SyntaxNode): SyntaxNode? {
        var cur: SyntaxNode? = node
        var steps = 0
        // This is bounded to 8 steps. A qualified name descends into its last part, and any other
        // node descends through declarator, then name.
        while (cur != null && steps < 8) {
            when (cur.kind) {
                "identifier", "destructor_name", "operator_name", "field_identifier" -> return cur
                "qualified_identifier" -> cur = cur.field("name")
                else -> cur = cur.field("declarator") ?: cur.field("name")
            }
            steps++
        }
        return null
    }
}
