package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.UseRole
import com.altatix.refactor.delete.ImportPlace
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.operation.ArgumentMatch
import com.altatix.refactor.operation.CallSite
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.server.FoundPlace

/**
 * Inline a method into its callers: replace every call with the
 * method body, substituting the arguments for the parameters, and
 * delete the declaration and its now-unused imports.
 *
 *  - The declaration and its imports are removed only when every
 *    call was inlined, all calls were chosen, the method has no
 *    uses other than calls and the user did not ask to keep it.
 *  - A method whose body refers to its own object ([Escape.SELF])
 *    is not inlined into a call on another object; that call
 *    stays, naming the reason.
 *
 * Inlining into a call whose arguments cannot be matched is refused
 * for that one call. Inlining a value that ran once into a body
 * that uses it a different number of times is said aloud.
 */
internal class InlineMethod(
    private val context: ParsedSource,
    private val text: BaseText,
    private val declaration: SyntaxNode,
    private val owner: SyntaxNode,
    private val body: SyntaxNode,
    private val calls: List<CallSite>,
    private val otherUses: List<FoundPlace>,
    private val imports: List<ImportPlace>,
    private val certain: Boolean,
    private val inlineOnly: SyntaxNode?
) : OperationStep {
    override val kind = OperationKind.INLINE

    private val graph = context.grammar
    private val subjectName = graph.getNameNode(declaration)?.let(context::textOf).orEmpty()

    private val parameters = graph.getParameters(declaration, context.parsed)
    private val parameterNames = parameters.map { context.textOf(it.name) }

    /** Whether anything in the body refers to its own object. */
    private val receiverSensitive =
        generateSequence(listOf(body)) { level -> level.flatMap { it.children() }.ifEmpty { null } }
            .flatten()
            .any { graph.getEscape(it, context.parsed) == Escape.SELF }

    /** Read uses of the parameters inside the body. */
    private val paramUses = NameUseFinder.collectUses(body, context.parsed, graph)
        .filter { it.role == UseRole.READ && it.name in parameterNames }

    override val subject get() = "method `$subjectName`"

    override val range: TextRange get() = context.lineTable.rangeOf(
        context.startOffset(declaration), context.endOffset(declaration)
    )

    override val fields: List<FormField> get() = buildList {
        // The choice appears only when one particular call was picked.
        if (inlineOnly != null) add(
            FormField.Choice(
                "which", "Inline", "all", listOf(
                    FormOption("all", "All ${calls.size} calls"),
                    FormOption("this", "This call only")
                )
            )
        )
        add(
            FormField.Toggle(
                "keep", "Keep the method",
                otherUses.isNotEmpty(),
                if (otherUses.isNotEmpty())
                    "${otherUses.size} uses are not calls, so it stays."
                else "Leave its declaration where it is."
            )
        )
        add(
            FormField.Facts(
                "facts", listOfNotNull(
                    FormItem("body", ExtractionAnalyzer.summarizeText(context.textOf(body))),
                    FormItem("calls", "${calls.size}"),
                    if (!certain) FormItem("found", "by name: confirm each in the preview", "warn") else null
                )
            )
        )
    }

    override suspend fun apply(input: SettingsReader): Outcome {
        val single = inlineOnly != null && input.getString("which", "all") == "this"
        // The call is chosen by node identity, not by name, so only the picked call is inlined.
        val targets = if (single) calls.filter { it.name === inlineOnly } else calls
        // The declaration always stays when one call is inlined alone or when the method has other
        // uses, whatever the toggle says.
        val keepDeclaration = single || input.getBoolean("keep", otherUses.isNotEmpty())
            || otherUses.isNotEmpty()

        val title = "Inline method $subjectName"
        val builder = ChangeBuilder(
            if (certain) Origin.Syntax(graph.title) else Origin.TextSearch,
            ChangeGroup("inline", GroupKind.CODE, title)
        )

        val notices = mutableListOf<String>()
        var failed = 0
        // A refused call is counted and skipped, so the other calls are still inlined.
        for (site in targets) {
            val inlined = inlineCall(site, notices)
            if (inlined == null) {
                failed++
                continue
            }
            builder.addEdit(
                site.file.path, site.base,
                site.file.startOffset(site.call), site.file.endOffset(site.call),
                inlined, ChangeKind.CODE, if (certain) Certainty.CERTAIN else Certainty.POSSIBLE
            )
        }

        // The declaration and its imports go only if every target call was inlined; a call left in
        // place still needs them.
        if (!keepDeclaration && failed == 0) {
            val range = RemovalRanges.blankLineRange(owner, context)
            // The range is inclusive, so its end offset is one past last.
            builder.addEdit(
                context.path, text, range.first, range.last + 1, "",
                ChangeKind.DECLARATION
            )
            for (place in imports) {
                // An import that names only this method loses its whole line; otherwise only its
                // part and separator are cut.
                val range2 = if (place.`import`.only)
                    RemovalRanges.blankLineRange(place.`import`.statement, place.file)
                else RemovalRanges.separatorRange(place.`import`.part, place.file)
                builder.addEdit(
                    place.file.path, place.base,
                    range2.first, range2.last + 1, "", ChangeKind.IMPORT
                )
            }
        } else if (failed > 0)
            notices.add(
                "$failed ${if (failed == 1) "call stays" else "calls stay"} " +
                    "as ${if (failed == 1) "it is" else "they are"}, so `$subjectName` stays too."
            )

        if (builder.isEmpty()) return Outcome(
            title, emptyList(), notices,
            "No call of `$subjectName` can be inlined."
        )

        // Repeated notices, one per call, are shown once.
        return Outcome(title, listOf(builder.toContribution()), notices.distinct())
    }

    /** The call with the body substituted in, or null when it cannot. */
    private fun inlineCall(site: CallSite, notices: MutableList<String>): String? {
        val file = site.file
        val line = file.lineNumber(file.startOffset(site.call))
        // Only a call with an explicit receiver is refused; an unqualified call runs on the same
        // object the body refers to.
        if (receiverSensitive && site.receiver() != null) {
            notices.add(
                "The call on line $line of ${site.file.path} is made on another " +
                    "object, and `$subjectName` uses its own."
            )
            return null
        }

        val arguments = file.grammar.getArguments(site.call, file.parsed)
        val match = ArgumentMatch.matchArguments(
            arguments, parameterNames, parameters.map { it.label ?: "_" }, file.parsed
        )

        match.failure?.let {
            notices.add("The call on line $line of ${site.file.path} cannot be matched: $it.")
            return null
        }

        // An unsupplied parameter takes its default from the declaration.
        val value = parameters.indices.associateWith { index ->
            val argument = match.byParameter[index]
            when {
                // The argument text comes from the call's file, and a default's text from the
                // declaration's file.
                argument != null -> file.textOf(argument.value) to argument.value
                parameters[index].default != null ->
                    context.textOf(parameters[index].default!!) to parameters[index].default!!

                else -> null
            }
        }

        // A parameter with neither an argument nor a default refuses this call only.
        val missing = value.entries.firstOrNull { it.value == null }
        if (missing != null) {
            notices.add(
                "The call on line $line of ${site.file.path} gives " +
                    "`${parameterNames[missing.key]}` no value."
            )
            return null
        }

        val built = StringBuilder()
        // The body is rebuilt by copying the text between parameter reads and splicing in values.
        // This relies on the reads sorted by start and not overlapping.
        var position = context.startOffset(body)

        for (use in paramUses.sortedBy { it.start }) {
            // Never null here, since any missing value returned above.
            val (text, expression) = value.getValue(parameterNames.indexOf(use.name))!!
            built.append(context.content, position, use.start)
            // A value is parenthesized where its use would otherwise change how it groups, e.g. `a
            // + b` read as `x * 2`.
            built.append(ParenthesesHelper.wrapIfNeeded(text, use.node, expression, context))
            position = use.end
        }

        built.append(context.content, position, context.endOffset(body))
        // A value the body reads other than once no longer runs
        // exactly once, as it did at the call.
        value.forEach { (index, matched) ->
            if (matched == null) return@forEach

            val (text, expression) = matched
            // For example, `next()` passed to a body that reads its parameter twice now runs 2
            // times. A count of 0 means it no longer runs at all.
            val used = paramUses.count { it.name == parameterNames[index] }

            if (used == 1) return@forEach

            val pure = generateSequence(listOf(expression)) { level -> level.flatMap { it.children() }.ifEmpty { null } }
                .flatten()
                .none { file.grammar.isCallExpression(it) }

            if (!pure) notices.add(
                "`${ExtractionAnalyzer.summarizeText(text)}` ran once per call; inlined, " +
                    "it runs $used times."
            )
        }

        // The whole body is parenthesized as needed to fit where the call stood.
        return ParenthesesHelper.wrapIfNeeded(built.toString(), site.call, body, file)
    }
}
