/*
 * Holds the Python rules for a language-neutral refactoring layer: the Kinds table sorts
 * syntax-tree node type names into the categories that BaseLanguageRules works with, and the
 * overrides answer questions about single nodes. getUseRole is the core classifier, and getEscape,
 * getCapturedNames and patternUseRole build on it. getOuterNames feeds getInitializer.
 * getParameters and renderFunction agree on the implicit `self`: reading drops a leading receiver
 * inside a class body, and rendering a method adds one back. The render methods turn
 * already-formatted strings into Python source text.
 */
package app.refactor

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * The base class decides node categories from the Kinds table. typeBodies is empty because class
 * bodies are recognised by the isTypeBody override instead. Operator, conditional, lambda and
 * await nodes are listed as expressions but not as atomic, while parenthesized_expression is
 * atomic only.
 */
class PythonLanguage : BaseLanguageRules(
    kinds = Kinds(
        statementLists = setOf("block", "module"),
        scopes = setOf("function_definition", "lambda"),
        namedFunctions = setOf("function_definition"),
        typeBodies = setOf(),
        loops = setOf("for_statement", "while_statement"),
        calls = setOf("call"),
        identifiers = setOf("identifier"),
        expressions = setOf(
            "call",
            "attribute",
            "subscript",
            "binary_operator",
            "boolean_operator",
            "comparison_operator",
            "not_operator",
            "unary_operator",
            "string",
            "concatenated_string",
            "integer",
            "float",
            "true",
            "false",
            "none",
            "list",
            "dictionary",
            "set",
            "tuple",
            "list_comprehension",
            "dictionary_comprehension",
            "set_comprehension",
            "generator_expression",
            "conditional_expression",
            "lambda",
            "await",
        ),
        notExpressions = setOf("assignment", "augmented_assignment", "expression_statement"),
        atomic = setOf(
            "call",
            "attribute",
            "subscript",
            "string",
            "integer",
            "float",
            "true",
            "false",
            "none",
            "list",
            "dictionary",
            "set",
            "tuple",
            "parenthesized_expression",
            "list_comprehension",
            "dictionary_comprehension",
            "set_comprehension",
        ),
        declarations = setOf("function_definition", "class_definition", "assignment"),
        wrappers = setOf("decorated_definition"),
        functions = setOf("function_definition"),
    ),
) {
    private val displayName = "Python"
    private val fileExtensions = setOf("py", "pyi")
    private val languageKey = "python"
    override var typed: Boolean = false

    override val language get() = languageKey

    override val title get() = displayName

    // Python statements end at the line break, so rendered statements get no terminator text.
    override val statementTerminator get() = ""

    override val extensions get() = fileExtensions

    override fun usesSnakeCase() = true

    override fun supportsMutable() = false

    // True only for a block whose parent is a class_definition, so a function body or the module
    // is never a type body. getDeclaration and getParameters rely on this test.
    override fun isTypeBody(node: SyntaxNode) =
        node.type() == "block" && node.parent()?.type() == "class_definition"

    // Extra nodes are filtered out of the argument list before mapping. For `f(a, b=2)` this gives
    // two entries: `a` with no label, and `b=2` with label `b` and the `2` node as its value.
    override fun getArguments(node: SyntaxNode, file: ParsedFile) = getArgumentList(node)
        ?.namedChildren()
        .orEmpty()
        .filterNot { it.isExtra }
        .map { operand ->
            if (operand.type() == "keyword_argument") {
                // When a keyword argument has no `value` field, the whole node stands in as the
                // value.
                ArgumentNode(
                    node = operand,
                    value = operand.childByField("value") ?: operand,
                    label = operand.childByField("name")?.let(file::text),
                )
            } else {
                // Any other named child, such as a plain expression or a splat, serves as both
                // node and value and carries no label.
                ArgumentNode(operand, operand, null)
            }
        }

    // Returns null for identifiers that are not variable uses, such as member names, keyword
    // labels, definition names and import names. Binding positions give DECLARE and augmented
    // targets give READ_WRITE; every other identifier gives READ. In `x += y`, `x` is READ_WRITE
    // and `y` is READ.
    override fun getUseRole(node: SyntaxNode, file: ParsedFile): UseRole? {
        // Only identifier nodes are classified; any other node type yields null.
        if (node.type() != "identifier") return null
        // A parentless identifier is treated as a read.
        val parent = node.parent() ?: return UseRole.READ
        // The field name this identifier occupies in its parent, for example `left`, `name` or
        // `attribute`.
        val label = node.fieldName()
        // In `a.b`, `a` reads and `b` gives null. In `f(k=v)`, `k` gives null and `v` reads.
        return when (parent.type()) {
            "attribute" -> if (label == "attribute") null else UseRole.READ
            "keyword_argument" -> if (label == "name") null else UseRole.READ
            "function_definition", "class_definition" ->
                if (label == "name") null else UseRole.READ
            // `global` and `nonlocal` refer to outer names; the rest declare.
            "parameters",
            "lambda_parameters",
            "list_splat_pattern",
            "dictionary_splat_pattern",
            "as_pattern_target",
            "global_statement",
            "nonlocal_statement",
            ->
                if (parent.type().endsWith("statement")) null else UseRole.DECLARE
            "named_expression" ->
                if (label == "name") UseRole.DECLARE else UseRole.READ
            "as_pattern" ->
                if (parent.children().size > 1 && parent.children().last() === node) UseRole.DECLARE else UseRole.READ
            "splat_pattern" -> if (file.text(node) == "_") null else UseRole.DECLARE
            "keyword_pattern" ->
                if (parent.children().firstOrNull() === node) null else UseRole.READ
            "typed_parameter" ->
                if (parent.children().firstOrNull() === node) UseRole.DECLARE else UseRole.READ
            "default_parameter", "typed_default_parameter" ->
                if (label == "name") UseRole.DECLARE else UseRole.READ
            "assignment" -> if (label == "left") UseRole.DECLARE else UseRole.READ
            "augmented_assignment" -> if (label == "left") UseRole.READ_WRITE else UseRole.READ
            // Nested patterns declare when the outermost one is a `left` target.
            "pattern_list", "tuple_pattern", "list_pattern" -> {
                // Climbs through the chain of enclosing tuple, list and bare patterns to the
                // outermost one. The start node is itself a pattern, so the sequence is never
                // empty and `last()` cannot throw. In `(a, [b, c]) = x`, `b` climbs list_pattern
                // then tuple_pattern, which is the `left` target.
                val root = generateSequence(parent) { it.parent() }.takeWhile {
                    // Climbing stops at the first ancestor that is not a tuple, list or bare
                    // pattern, which leaves the outermost pattern as the last element.
                    it.type() in PATTERNS
                }.last()
                // The `left` field belongs to both assignments and for loops, so `a, b = p` and
                // `for a, b in items` both declare `a` and `b`.
                if (root.fieldName() == "left") UseRole.DECLARE else UseRole.READ
            }
            "for_statement", "for_in_clause" ->
                if (label == "left") UseRole.DECLARE else UseRole.READ
            "dotted_name" -> node.patternUseRole(parent, file)
            // `import os` or `from os import path` names a module, not a reader.
            "aliased_import", "import_from_statement", "import_statement" -> null
            else -> UseRole.READ
        }
    }

    // Acts only when the dotted name sits directly in a match pattern; anywhere else the
    // identifier yields null. In `case Color.RED:` there are two leaves, so `Color` reads and
    // `RED` gives null. In `case x:` there is one leaf, so `x` declares. In `case Point(...)`,
    // `Point` reads.
    private fun SyntaxNode.patternUseRole(parent: SyntaxNode, file: ParsedFile): UseRole? = when (parent.parent()?.type()) {
        // Dotted names inside match patterns.
        "case_pattern", "class_pattern", "keyword_pattern" -> {
            // Only identifier children count, so the dots between parts are ignored.
            val leaves = parent.children().filter { it.type() == "identifier" }
            // A class pattern, or a dotted name with several parts, is a reference. Its first
            // identifier reads and the rest yield nothing; a lone name is a capture that declares.
            if (parent.parent()?.type() == "class_pattern" || leaves.size != 1) {
                // A class name or dotted value is read through its first identifier.
                if (leaves.firstOrNull() === this) UseRole.READ else null
            } else if (file.text(this) == "_") {
                // `_` is the wildcard and binds nothing.
                null
            } else {
                // A lone, non-wildcard name in a pattern is a capture that binds a new variable.
                UseRole.DECLARE
            }
        }
        else -> null
    }

    // A `self` or `cls` counts as SELF only when getUseRole says READ. This leaves out the
    // receiver in a parameter list, where it is DECLARE, and a receiver that is assigned to.
    // Control-flow node types map one-to-one to their Escape kinds.
    override fun getEscape(node: SyntaxNode, file: ParsedFile) = when (node.type()) {
        "identifier" -> if (
            file.text(node) in RECEIVERS &&
            getUseRole(node, file) == UseRole.READ
        ) {
            Escape.SELF
        } else {
            null
        }
        "return_statement" -> Escape.RETURN
        "await" -> Escape.AWAIT
        "yield" -> Escape.YIELD
        "continue_statement" -> Escape.CONTINUE
        "break_statement" -> Escape.BREAK
        else -> null
    }

    // A decorated definition recurses into the definition it wraps. An assignment yields its
    // target only when that target is a single identifier, so `a, b = t` and `self.x = 1` give
    // null. Other nodes use their `name` field and give null when they have none.
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.type()) {
        "decorated_definition" -> node.childByField("definition")?.let { getNameNode(it) }
        "assignment" -> node.childByField("left")?.takeIf { it.type() == "identifier" }
        else -> node.childByField("name")
    }

    // Maps a name identifier to the node that declares it. A function or class name is passed to
    // outermostWrapper, and decorated_definition is listed as a wrapper kind above. Identifiers in
    // any other position give null.
    override fun getDeclaration(node: SyntaxNode): SyntaxNode? = node.parent()
        ?.let { parent ->
            if (parent.type() == "assignment") {
                // The node that holds the assignment; checking it decides whether the assignment
                // counts as a declaration.
                val top = parent.parent()
                // Only a `left` assignment at module level or directly in a class body is
                // returned. When there is no grandparent, `isTypeBody` is tested on the assignment
                // itself, which is never a block, so the result is null.
                parent.takeIf {
                    node.fieldName() == "left" &&
                        (top?.type() == "module" || isTypeBody(top ?: parent))
                }
            } else {
                (if ((parent.type() == "function_definition" || parent.type() == "class_definition") && node.fieldName() == "name") parent else null)
                    ?.let { outermostWrapper(it) }
            }
        }

    // Children that are not one of the four parameter shapes map to null and are dropped; this
    // covers punctuation, separators and splats. `def f(a, b=1, c: int = 2)` yields `a`; `b` with
    // default `1`; and `c` with type text `int` and default `2`.
    override fun getParameters(node: SyntaxNode, file: ParsedFile) = getParameterList(node)?.children().orEmpty().mapNotNull { operand ->
        when (operand.type()) {
            "identifier" -> ParameterNode(operand, operand, null, null)
            "default_parameter" ->
                operand.childByField("name")?.let { name ->
                    ParameterNode(
                        operand,
                        name,
                        type = null,
                        default = operand.childByField("value"),
                    )
                }
            "typed_default_parameter" ->
                operand.childByField("name")?.let { name ->
                    ParameterNode(
                        operand,
                        name,
                        type = operand.childByField("type")?.let(file::text),
                        default = operand.childByField("value"),
                    )
                }
            "typed_parameter" ->
                operand.children().firstOrNull { it.type() == "identifier" }?.let { name ->
                    ParameterNode(
                        operand,
                        name,
                        type = operand.childByField("type")?.let(file::text),
                        default = null,
                    )
                }
            else -> null
        }
    }.let { parameters ->
        // A method's receiver is implicit; it lives in no call site.
        val routine = generateSequence(node.parent()) {
            // Starts at the function's parent and skips decorator wrappers. For a decorated
            // method, this passes the decorated_definition and lands on the class's block.
            it.parent()
        }.firstOrNull { it.type() != "decorated_definition" }

        // Drops a leading `self` or `cls` only when the first non-decorator ancestor is a class
        // body. `def f(self, x)` in a class yields just `x`; a plain function keeps all its
        // parameters.
        if (routine != null && isTypeBody(routine) && parameters.firstOrNull()?.let {
                // Only the first parameter is tested, so a `self` in a later position is kept.
                file.text(
                    it.name,
                ) in RECEIVERS
            } == true) {
            parameters.drop(1)
        } else {
            parameters
        }
    }

    // Returns the annotation text of a typed parameter or an annotated assignment. For `x: int =
    // 1` this is `int`.
    override fun getWrittenType(node: SyntaxNode, file: ParsedFile) = node.parent()
        ?.takeIf { it.type() in ANNOTATIONS }
        ?.childByField("type")
        ?.let(file::text)

    // True only for one leading underscore: `_helper` is true, while `__init__`, `__x` and an
    // unnamed node are false.
    override fun isPrivate(node: SyntaxNode, file: ParsedFile) = getNameNode(node)
        ?.let(file::text)
        ?.let { it.startsWith("_") && !it.startsWith("__") }
        ?: false

    // Returns the right-hand node for the `left` target of an assignment, so `x = f()` gives the
    // `f()` node. Any other position gives null.
    override fun getInitializer(node: SyntaxNode, file: ParsedFile) = node.parent()
        ?.takeIf { it.type() == "assignment" && node.fieldName() == "left" }
        ?.childByField("right")
        ?.takeIf {
            // The right-hand side is dropped when the enclosing function declares the target
            // `global` or `nonlocal`. With no enclosing function the comparison is against null,
            // which is not false, so the initializer is kept.
            generateSequence(node.parent()) { it.parent() }.firstOrNull {
                // Only the nearest enclosing function counts. That is the scope whose global or
                // nonlocal statements getOuterNames reads.
                it.type() ==
                    "function_definition"
            }?.let {
                file.text(
                    node,
                ) !in getOuterNames(it, file).map(OuterName::name)
            } != false
        }

    override fun getOuterNames(node: SyntaxNode, file: ParsedFile): List<OuterName> {
        // Names the function declares `global` or `nonlocal`, skipping nested scopes.
        if (node.type() != "function_definition") return emptyList()
        // Collects entries in the order the statements are met, so `global a, b` adds `a` and then
        // `b`.
        val outcome = mutableListOf<OuterName>()
        // Children are queued reversed and taken from the end, so statements are visited
        // depth-first in source order.
        val scan = ArrayDeque(node.childByField("body")?.children().orEmpty().asReversed())
        while (scan.isNotEmpty()) {
            // removeLast treats the deque as a stack, giving a depth-first walk without recursion.
            val item = scan.removeLast()
            when (item.type()) {
                "lambda", "function_definition", "class_definition" -> continue
                "global_statement", "nonlocal_statement" -> {
                    // Gives "global" or "nonlocal".
                    val kind = item.type().removeSuffix("_statement")
                    // Each identifier in the statement becomes its own entry, and all of them
                    // share the statement node and the kind.
                    item.children().filter { it.type() == "identifier" }.mapTo(outcome) {
                        OuterName(file.text(it), kind, item)
                    }
                }
                else -> scan += item.children().asReversed()
            }
        }
        return outcome
    }

    // Returns the loop variables a comprehension binds that are visible inside `scope`. `[y for x
    // in xs for y in x]` gives {x, y}, unless `scope` lies within `xs`. Any node that is not a
    // comprehension gives an empty set.
    override fun getCapturedNames(node: SyntaxNode, scope: SyntaxNode, file: ParsedFile): Set<String> {
        if (node.type() !in COMPREHENSIONS) return emptySet()
        // The clauses are kept in source order, so the first for_in_clause is the one whose
        // iterable is checked below.
        val clauses = node.children().filter { it.type() == "for_in_clause" }
        // Python 3 evaluates the first iterable in the enclosing scope.
        clauses.firstOrNull()?.childByField("right")?.let {
            // The first iterable runs in the enclosing scope, so a scope that lies inside it sees
            // none of the comprehension's loop variables.
            if (file.startOffset(scope) >= file.startOffset(it) &&
                file.endOffset(scope) <= file.endOffset(it)
            ) {
                return emptySet()
            }
        }
        // A set, so a name bound by two clauses appears once.
        val names = HashSet<String>()
        clauses.forEach { clause ->
            val scan = ArrayDeque(listOfNotNull(clause.childByField("left")))
            while (scan.isNotEmpty()) {
                val atom = scan.removeLast()
                // Walks the whole target subtree, so `for (k, (v, w)) in ...` yields k, v and w.
                // Only identifiers that getUseRole marks as declarations are kept.
                if (atom.type() == "identifier" && getUseRole(atom, file) == UseRole.DECLARE) names += file.text(
                    atom,
                )
                // Every child is pushed, including attribute and subscript parts. The getUseRole
                // test above keeps their identifiers out of the result.
                scan += atom.children()
            }
        }
        return names
    }

    // Handles an identifier inside the imported name of a `from` import. It climbs through
    // aliased_import, so `from os import path as p` resolves to the aliased entry. A plain `import
    // os`, or a dotted name under any other field, returns null.
    override fun findImportUse(node: SyntaxNode) = node.parent()
        ?.takeIf { it.type() == "dotted_name" }
        ?.let { reference -> reference.parent()?.takeIf { it.type() == "aliased_import" } ?: reference }
        ?.let { reference ->
            val declaration = reference.parent() ?: return@let null

            // The flag is true when the `from` import lists exactly one name, as in `from os
            // import path`.
            if (declaration.type() == "import_from_statement" && reference.fieldName() == "name") {
                // Bundles the statement, the name or alias node, and whether that name is the
                // statement's only one.
                ImportUse(
                    declaration,
                    reference,
                    declaration.childrenByField("name").size == 1,
                )
            } else {
                null
            }
        }

    // `returns` does not change the text; a Python declaration is a bare assignment with no
    // keyword.
    override fun renderDeclaration(target: String, value: String, returns: Boolean) = "$target = $value"

    // The parameters and the comma-joined body are joined with a single space and nothing else is
    // added.
    fun renderLambda(parameters: String, body: List<String>) = "$parameters ${body.joinToString(", ")}"

    // `renderCall("f", ["a", "b"], method = true, async = true)` gives `await self.f(a, b)`.
    override fun renderCall(name: String, arguments: List<String>, method: Boolean, async: Boolean) =
        ((if (method) "self." else "") + "$name(${arguments.joinToString(", ")})").let { if (async) "await $it" else it }

    // Several values join into a tuple return, such as `return a, b`.
    override fun renderReturn(values: List<String>) = "return ${values.joinToString(", ")}"

    // Several targets produce tuple unpacking, such as `a, b = f()`. `multi` and `returns` do not
    // change the text.
    override fun renderAssignment(targets: List<String>, value: String, multi: Boolean, returns: Boolean) = "${targets.joinToString(", ")} = $value"

    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        // A method gets an explicit `self` first, matching the receiver that getParameters drops
        // when reading.
        val parameters = (
            (if (spec.method) listOf("self") else emptyList()) +
                spec.parameters.map { it.toParameterName() }
            )
            .joinToString(", ")
        // An async spec gives `async def` in the header.
        val prefix = if (spec.async) "async " else ""
        val annotation = spec.returns?.let { " -> $it" }.orEmpty()
        // A method that is async and named `g`, with parameter `x: int` and return type `str`,
        // gives `async def g(self, x: int) -> str:`.
        val header = "${prefix}def ${spec.name}($parameters)$annotation:"

        // An expression body becomes a single `return` line. An empty body becomes `pass`, because
        // Python needs at least one statement in a block.
        val body = spec.expression?.let {
            // Only the expression form gets `indent` prepended here; lines from `spec.body` are
            // used exactly as given.
            listOf("${indent}return $it")
        } ?: (spec.body.ifEmpty { listOf("${indent}pass") })
        // The header line always comes first, followed by at least one body line.
        return listOf(header) + body
    }

    override fun renderParams(params: List<String>) = null

    // Gives the name plus annotation without any default, unlike renderParameter.
    override fun parameter(spec: ParameterSpec) = spec.toParameterName()

    // Gives `x: int` when a type is present and `x` alone otherwise.
    private fun ParameterSpec.toParameterName() = type?.let { "$name: $it" } ?: name

    // A keyword default has no spaces around `=` unless there is an annotation, as PEP 8 asks:
    // `x=1` but `x: int = 1`.
    override fun renderParameter(spec: ParameterSpec) = spec.toParameter()

    private fun ParameterSpec.toParameter() = default?.let {
        if (type != null) {
            "${toParameterName()} = $it"
        } else {
            "$name=$it"
        }
    } ?: toParameterName()

    // Gives the same arrow form that renderFunction places after the parameter list.
    override fun typeAnnotation(type: String) = " -> $type"

    // Gives keyword-argument text such as `key=value`, with no spaces around `=`.
    override fun renderNamedArgument(target: String, member: String) = "$target=$member"

    // getEscape and getParameters use RECEIVERS, getCapturedNames uses COMPREHENSIONS, and
    // getUseRole uses PATTERNS. getWrittenType uses ANNOTATIONS, which includes `assignment` so
    // that `x: int = 1` yields `int`.
    private companion object {
        val RECEIVERS = setOf("self", "cls")
        val COMPREHENSIONS = setOf(
            "list_comprehension",
            "set_comprehension",
            "dictionary_comprehension",
            "generator_expression",
        )
        val PATTERNS = setOf("pattern_list", "tuple_pattern", "list_pattern")
        val ANNOTATIONS = setOf(
            "typed_default_parameter",
            "typed_parameter",
            "assignment",
        )
    }
}
