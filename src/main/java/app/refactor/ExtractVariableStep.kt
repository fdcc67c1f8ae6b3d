/*
 * Builds and applies an extract-variable edit for one expression chosen from the candidate nodes.
 * The form fields and apply both call findReplacements, and its per-index cache means the
 * equivalence search for a target runs once, whichever caller comes first. apply reads the chosen
 * index, the name and the toggles. It checks the name with the path's validator and finds an
 * anchor statement, then inserts the declaration before that statement and replaces each
 * occurrence with the name. The outcome carries the single change, the flow warnings from
 * collectWarnings, and the rebuilt fields followed by facts about the declaration.
 */
package app.refactor

import com.altatix.refactor.extract.Anchor
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange

/**
 * Extracts one of [targets] into a new local variable, declared before the
 * statement that encloses it, optionally replacing every equivalent occurrence.
 */
internal class ExtractVariableStep(
    private val context: ParsedSource,
    private val targets: List<SyntaxNode>,
    private val text: BaseText,
    private val settings: ValidatorRegistry = ValidatorRegistry.default,
) : OperationStep.Preview {
    override val kind = OperationKind.EXTRACT_VARIABLE

    /**
     * The step is named after the first target's summarized text in backticks, whichever target
     * the user later picks, so targets must not be empty.
     */
    override val subject: String
        get() = "`" + (ExtractionAnalyzer.summarizeText(context.textOf(targets.first()))) + "`"

    /**
     * Like subject, the range always points at the first target, turned into line positions by
     * rangeOf.
     */
    override val range: TextRange
        get() = rangeOf(targets.first())

    /**
     * Maps a target index to its replaceable occurrences. findReplacements fills it lazily and
     * nothing shown clears it, so results stay fixed for the life of the step.
     */
    private val cache = HashMap<Int, List<SyntaxNode>>()

    /**
     * The initial form matches what apply uses by default: the first target, its first suggested
     * name, replace-all on and mutability off.
     */
    override val fields: List<FormField>
        get() = buildFields(0, NameSuggester.suggestNames(targets.first(), context).first(), true, false)

    /**
     * The form fields: the name, the expression choice when there are several
     * targets, the replace-all toggle when there are several occurrences, and
     * the mutability toggle when the grammar supports it.
     */
    private fun buildFields(subject: Int, base: String, all: Boolean, mutable: Boolean): List<FormField> {
        // An index outside targets throws here. apply clamps its index before calling, and fields
        // passes 0.
        val target = targets[subject]
        val equivalents = findReplacements(subject)
        val result = ArrayList<FormField>()
        // The field shows base, which may be a name the user typed rather than a suggestion, and
        // still offers every suggestion for the chosen target.
        result.add(FormField.Name("name", "Name", base, NameSuggester.suggestNames(target, context)))
        // The choice appears only with two or more targets, and its current value is the chosen
        // index as text, which apply parses back.
        if (targets.size > 1) {
            val current = subject.toString()
            // Each option's value is its index as text, and its detail is the node kind with
            // underscores turned into spaces, so binary_expression shows as binary expression.
            val options = targets.mapIndexed { index, node ->
                FormOption(index.toString(), ExtractionAnalyzer.summarizeText(context.textOf(node), 60), node.kind().replace('_', ' '), rangeOf(node))
            }
            result.add(FormField.Choice("expression", "Expression", current, options))
        }
        // With only the target itself there is nothing to replace, so the toggle is left out.
        if (equivalents.size > 1) {
            // With three equivalents the label reads Replace all 3 occurrences, and the toggle
            // carries one range per occurrence so each can be shown.
            val label = "Replace all ${equivalents.size} occurrences"
            val description = "Every place in this function written the same way reads the variable."
            result.add(FormField.Toggle("all", label, all, description, equivalents.map { rangeOf(it) }))
        }
        if (context.grammar.supportsMutable()) {
            // The label shows the first word of a mutable declaration, for example "var" from "var
            // x = ...".
            val label = "Declare as changeable (${context.grammar.renderDeclaration("x", "", true).substringBefore(' ')})"
            result.add(FormField.Toggle("mutable", label, mutable))
        }
        return result
    }

    /**
     * The occurrences equivalent to the target within its enclosing scope,
     * keeping only those without unshadowed reads (the target itself always
     * stays); cached per target index.
     */
    private fun findReplacements(subject: Int): List<SyntaxNode> {
        // Both buildFields and apply ask for the same index, so the equivalence search runs once
        // per target.
        cache[subject]?.let { return it }
        val target = targets[subject]
        // The search is bounded by the nearest ancestor the grammar treats as a scope. A target
        // with no such ancestor searches from the file's root.
        val scope = context.ancestors(target).firstOrNull { context.grammar.isScope(it) } ?: context.parsed.root
        val source = context
        // An occurrence other than the target is kept only when findUnshadowedReads returns
        // nothing for it. The identity check keeps the target whatever it reads.
        val fitting = ExtractionAnalyzer.findEquivalentOccurrences(target, scope, source).filter { it === target || ExtractionAnalyzer.findUnshadowedReads(it, source).isEmpty() }
        // The list is never empty: if filtering drops every occurrence, the target alone is
        // rewritten, and collectWarnings depends on this when it takes occurrences.first().
        val result = fitting.ifEmpty { listOf(target) }
        cache[subject] = result
        return result
    }

    /**
     * Choices are read in a fixed order: the index comes first, because the fallback name and the
     * occurrences depend on the chosen target. A blocked name or a missing anchor returns before
     * any edit is built.
     */
    override suspend fun apply(input: SettingsReader): Outcome {
        // A missing or non-numeric choice falls back to the first target, and an out-of-range one
        // is clamped: "7" with three targets selects index 2.
        val subject = input.getString("expression", "0").toIntOrNull()?.coerceIn(targets.indices) ?: 0
        val target = targets[subject]
        // The default name is the chosen target's first suggestion, the same one fields shows when
        // index 0 is chosen.
        val base = NameSuggester.suggestNames(target, context).first()
        // A name that is blank after trimming falls back to the first suggestion.
        val name = input.getString("name", base).trim().ifEmpty { base }
        // The default of true matches the toggle's initial state in fields.
        val all = input.getBoolean("all", true)
        // Mutability defaults to off, matching the toggle's initial state in fields.
        val mutable = input.getBoolean("mutable", false)
        /**
         * The fields rebuilt with the values just read, shown with the result.
         */
        val fields = buildFields(subject, name, all, mutable)
        /**
         * What the extraction rewrites: every equivalent occurrence, or - with
         * the option off - only the target.
         */
        val occurrences = if (all) findReplacements(subject) else listOf(target)
        // The same title labels the blocked, anchorless and successful outcomes, and the change
        // group.
        val operation = "Extract variable $name"
        // A non-null value from toSafeName is shown as the message, and nothing is changed; the
        // fields still go back so the name can be edited.
        settings.forPath(context.path)?.toSafeName(name)?.let { message ->
            return Outcome(operation, emptyList(), blocked = message, form = fields)
        }
        // Without an anchor there is no statement to declare before, so no edit is made.
        val naming = Anchor.findAnchor(occurrences, context) ?: return Outcome(
            operation, emptyList(), emptyList(),
            "There is no block around `${ExtractionAnalyzer.summarizeText(context.textOf(target))}` to declare a variable in: it is a function's expression body.",
            fields,
        )
        // The anchor's statement is where the declaration goes. Its start offset drives both the
        // same-line test and the inline insert point.
        val place = naming.statement
        val content = context.content
        // lineStart is the offset where the statement's line begins, so the text between it and
        // the statement tells whether anything else comes first on that line.
        val lineStart = IndentKit.lineStart(content, context.startOffset(place))
        /**
         * Whether only whitespace precedes the statement on its line; otherwise
         * the declaration goes inline before it, closed by the terminator.
         */
        val alone = content.substring(lineStart, context.startOffset(place)).isBlank()
        // The declaration copies the chosen target's source text unchanged. With the Go rules, the
        // name total and the text a + b give total := a + b.
        val declaration = context.grammar.renderDeclaration(name, context.textOf(target), mutable)
        // The insert and every replacement go into one change, whose origin is the grammar's title
        // and whose group is the extract operation.
        val change = ChangeBuilder(Origin.Syntax(context.grammar.title), ChangeGroup("extract", GroupKind.CODE, operation))
        if (alone) {
            // The declaration goes at the start of the statement's line, prefixed with indentOf for
            // that statement, and ends in a newline, so the statement keeps its line.
            change.insertAt(context.path, text, lineStart, "${context.indentOf(place)}$declaration\n", ChangeKind.DECLARATION)
        } else {
            // An empty terminator still gets ";" so the inline declaration stays apart from the
            // statement that follows on the same line.
            val terminator = context.grammar.statementTerminator.ifEmpty { ";" }
            // The declaration goes at the statement's own offset, for example "val x = a + b; "
            // placed in front of it on the same line.
            change.insertAt(context.path, text, context.startOffset(place), "$declaration$terminator ", ChangeKind.DECLARATION)
        }
        // Every occurrence, the target included, is replaced by the bare name, with offsets taken
        // from the parsed source like the insert's.
        occurrences.forEach { occurrence ->
            /**
             * A parenthesized occurrence directly inside a call is replaced
             * together with its parentheses.
             */
            val span = unwrapParens(occurrence)
            change.addEdit(
                context.path, text, context.startOffset(span), context.endOffset(span), name
            )
        }
        // The warnings come from the same occurrences that were replaced, so the counts in the
        // warnings and in the facts agree.
        return Outcome(operation, listOf(change.toContribution()), collectWarnings(occurrences, naming), null, fields + buildFacts(occurrences, place))
    }

    /**
     * The facts shown with the outcome: where the variable was declared and
     * how many places it replaced.
     */
    private fun buildFacts(occurrences: List<SyntaxNode>, place: SyntaxNode): FormField.Facts {
        val items = listOf(
            FormItem("declared", "before line ${context.lineNumber(context.startOffset(place))}"),
            FormItem("replaces", "${occurrences.size} ${if (occurrences.size == 1) "place" else "places"}"),
        )
        return FormField.Facts("facts", items)
    }

    /** The flow facts the extraction has to tell the user about. */
    private fun collectWarnings(occurrences: List<SyntaxNode>, naming: Anchor): List<String> {
        val warnings = ArrayList<String>()
        val place = naming.statement
        // The first occurrence supplies the text in the messages and is the node whose calls and
        // reads are examined. With replace-all off the list holds only the target, so it is the
        // target then.
        val subject = occurrences.first()
        /**
         * When the statement is a loop, an occurrence evaluated on every turn
         * now reads the value from before the loop.
         */
        if (context.grammar.isLoop(place)) {
            // An occurrence counts as run on every turn unless some ancestor between it and the
            // statement is one that isStatementList accepts.
            val reRun = occurrences.any { occurrence -> context.ancestors(occurrence).takeWhile { isOtherThan(place, it) }.none { context.grammar.isStatementList(it) } }
            if (reRun) {
                warnings.add("The loop works `${ExtractionAnalyzer.summarizeText(context.textOf(subject))}` out on every turn; the variable keeps the value from before the loop.")
            }
        }
        // With a single occurrence nothing runs fewer times, so no warning is given.
        if (countCalls(subject) > 0 && occurrences.size > 1) {
            // For example, a call found at three places gives The call in it ran at 3 places; it
            // now runs once.
            warnings.add("The call in it ran at ${occurrences.size} places; it now runs once.")
        }
        /**
         * Names the expression reads that are written between the declaration
         * and the last occurrence, outside the occurrences themselves.
         */
        val inputs = NameUseFinder.collectUses(subject, context.parsed, context.grammar).map { it.name }.toSet()
        // The examined span starts where the declaration is inserted, at the anchor statement's
        // start.
        val spanStart = context.startOffset(place)
        // maxOf needs at least one occurrence, which both the all and the target-only lists
        // provide.
        val spanEnd = occurrences.maxOf { context.startOffset(it) }
        // Uses are collected from the anchor's naming.list rather than from the whole parsed file.
        val changed = NameUseFinder.collectUses(naming.list, context.parsed, context.grammar).filter {
            // The span is half-open, from the statement's start up to the start of the last
            // occurrence, so a write inside that occurrence's own text falls outside it.
            it.role.writes && it.name in inputs && it.start >= spanStart && it.start < spanEnd
                // writes inside a replaced occurrence don't count
                && occurrences.none { occurrence -> it.start >= context.startOffset(occurrence) && it.end <= context.endOffset(occurrence) }
        }.map { it.name }.distinct()
        // For example, if x is assigned after the declaration point but before a later occurrence
        // of x + 1, the warning names `x`.
        if (changed.isNotEmpty()) {
            warnings.add("${changed.joinToString(", ") { "`$it`" }} changes before a place it replaces; the variable keeps the value from before.")
        }
        return warnings
    }

    /**
     * The occurrence's parent when that is a parenthesized expression with a
     * single child, sitting directly in a call and not a field of its parent;
     * otherwise the occurrence itself.
     */
    private fun unwrapParens(occurrence: SyntaxNode): SyntaxNode {
        // A node needs both a parent and a grandparent to be unwrapped; lacking either, it is
        // replaced alone.
        val wrapper = occurrence.parent() ?: return occurrence
        val arguments = wrapper.parent() ?: return occurrence
        // Only a wrapper that is not a named field of its parent is taken, so the parentheses of a
        // call's argument list go together with the expression.
        return if (wrapper.kind() == "parenthesized_expression" && wrapper.children().size == 1 && context.grammar.isExpression(arguments) && wrapper.ownerField() == null) wrapper else occurrence
    }

    /** The calls [expression] contains, itself included. */
    private fun countCalls(expression: SyntaxNode): Int {
        // An explicit stack walks deep trees without recursion.
        val stack = ArrayDeque(listOf(expression))
        var result = 0
        while (stack.isNotEmpty()) {
            // Nodes are taken from the end of the deque, so the walk is depth-first. The order
            // does not change the count.
            val node = stack.removeLast()
            // The root is tested too, so f(x) counts 1 and f(g(x)) counts 2.
            if (context.grammar.isCallExpression(node)) result++
            for (child in node.children()) stack.addLast(child)
        }
        return result
    }

    /**
     * True unless ancestor is exactly the carrier node. collectWarnings uses it with takeWhile to
     * stop the ancestor walk at the anchor statement.
     */
    private fun isOtherThan(carrier: SyntaxNode?, ancestor: SyntaxNode) = ancestor !== carrier
    /**
     * Turns a node's start and end offsets into a line-based range through the source's line
     * table.
     */
    private fun rangeOf(node: SyntaxNode): TextRange = context.lineTable.rangeOf(context.startOffset(node), context.endOffset(node))
}
