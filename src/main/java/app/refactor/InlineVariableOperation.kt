/*
 * Builds an inline-variable refactoring step for one local declaration. Construction collects
 * every use of the name in the target scope and rejects variables written anywhere other than
 * their declaration. It then keeps only the reads that come after the declaration. `fields`
 * describes the form from those reads. `apply` turns the chosen reads into text edits with the
 * initializer, removes the declaration's lines when all uses are inlined, and attaches notes about
 * a call in the value being dropped or repeated.
 */
package app.refactor

import com.altatix.refactor.code.UseRole
import com.altatix.refactor.flow.NameUse
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.inline.InlineTarget
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange

/**
 * Replaces a local variable's reads with its initializer, and removes the declaration unless only the chosen use is
 * inlined. The declaration is removed only when it stands in a statement of its own.
 */
class InlineVariableOperation(
  private val session: ParsedSource,
  private val source: BaseText,
  private val target: InlineTarget.Local,
) : OperationStep {
  override val kind = OperationKind.INLINE
  override val subject: String
    get() = "variable `$variableName`"
  override val range: TextRange
    get() = session.lineTable.rangeOf(session.startOffset(target.declaration), session.endOffset(target.declaration))

  private val language = session.grammar
  private val variableName = session.textOf(target.declaration)
  /**
   * The `!!` makes construction throw a NullPointerException when the declaration has no
   * initializer.
   */
  private val valueNode = language.getInitializer(target.declaration, session.parsed)!!
  private val declarationStatement = language.enclosingStatement(target.declaration)
  private val uses: List<NameUse>

  // True when a use rather than the declaration was asked for, so the form offers inlining only that use.
  private val isSingleUseRequest: Boolean = target.asked !== target.declaration

  init {
    val sameName = NameUseFinder.collectUses(target.scope, session.parsed, language).filter { it.name == variableName }
    // The declaration's own write is excluded by identity, so a variable assigned only where it is
    // declared passes this check.
    val reassigned = sameName.firstOrNull { it.role.writes && it.node !== target.declaration }
    if (reassigned != null) {
      throw RefactorException(
        422,
        "`$variableName` is given another value on line ${session.lineNumber(reassigned.start)}, so it is not one " +
          "expression to put in its place.",
      )
    }

    // Uses are matched by name alone. Reads that start before the declaration are left out of
    // every count and edit.
    uses = sameName.filter { it.role == UseRole.READ && it.start > session.startOffset(target.declaration) }
  }

  override val fields: List<FormField>
    get() = buildList {
      if (isSingleUseRequest) {
        // Defaults to "all", and the label shows the full count of reads, not just the asked one.
        add(
          FormField.Choice(
            key = "which",
            label = "Inline",
            value = "all",
            options =
              listOf(
                FormOption("all", "All ${uses.size} uses, and remove the variable"),
                FormOption("this", "This use only, and keep the variable"),
              ),
          )
        )
      }
      // Always present. It shows a summary of the initializer text and the read count.
      add(
        FormField.Facts(
          key = "facts",
          items =
            listOf(FormItem("value", ExtractionAnalyzer.summarizeText(session.textOf(valueNode))), FormItem("uses", "${uses.size}")),
        )
      )
    }

  override suspend fun apply(input: SettingsReader): Outcome {
    // "this" takes effect only for a single-use request. Otherwise any input inlines every read.
    val inlineOnlyThis = isSingleUseRequest && input.getString("which", "all") == "this"
    // The asked node is matched by identity. If it is not among the reads after the declaration,
    // no use is edited.
    val chosen = if (inlineOnlyThis) uses.filter { it.node === target.asked } else uses
    val title = "Inline variable $variableName"
    val changes = ChangeBuilder(Origin.Syntax(language.title), ChangeGroup(id = "inline", kind = GroupKind.CODE, label = title))
    val valueText = session.textOf(valueNode)
    for (use in chosen) {
      val replacement =
        if (language.isShadowed(use.node, session.parsed)) {
          "{$valueText}"
        } else {
          ParenthesesHelper.wrapIfNeeded(valueText, use.node, valueNode, session)
        }

      changes.addEdit(session.path, source, use.start, use.end, replacement)
    }
    if (!inlineOnlyThis) {
      // When the declaration has no statement of its own, the returned outcome is blocked with no
      // contributions, so the use edits built above are dropped too.
      val range =
        declarationStatement
          ?.let { RemovalRanges.blankLineRange(it, session) }
        ?: return Outcome(
          title = title,
          contributions = emptyList(),
          blocked =
            "`$variableName` is not declared in a statement of its own, so its declaration cannot be taken out.",
        )
      // The range is inclusive, so its end is moved one past. For example, 10..24 deletes offsets
      // 10 to 25.
      changes.addEdit(session.path, source, range.first, range.last + 1, "", ChangeKind.DECLARATION)
    }
    return Outcome(title = title, contributions = listOf(changes.toContribution()), warnings = collectNotes(chosen.size, inlineOnlyThis))
  }

  private fun collectNotes(count: Int, inlineOnlyThis: Boolean): List<String> {
    val notes = mutableListOf<String>()
    // Walks the value's subtree level by level. Each step takes all children of the previous
    // level, `ifEmpty { null }` ends the walk at the leaves, and `any` stops at the first call.
    val hasCall = generateSequence(listOf(valueNode)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten().any { language.isCallExpression(it) }
    // Example: with zero reads and all uses inlined, the declaration is deleted and a call in its
    // value no longer runs.
    if (!inlineOnlyThis && count == 0) {
      notes.add(
        "`$variableName` is never read; inlining removes it" + (if (hasCall) ", and the call in its value with it" else "") + ".",
      )
    }
    // Example: a value containing a call with 3 chosen reads reports that it now runs at 3 places.
    if (hasCall && count > 1) {
      notes.add("The call in `$variableName`'s value ran once; it now runs at $count places.")
    }
    return notes
  }
}
