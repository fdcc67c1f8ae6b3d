/*
 * Builds a REPLACE plan from a find query. It compiles the query, lists candidate files through
 * FileSearch, and turns each non-empty match into a text edit in a single change group. Texts are
 * read once through an AsyncTextCache built from the open buffers and fetchText. The same base
 * texts are handed to PlanBuilder, so the edits line up with them.
 */
package app.refactor

import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.replace.ReplaceQuery
import java.nio.file.Path

/**
 * Works out a replace plan: every match of the query in the files it can touch becomes a change to
 * the replacement, with `$1`-style group references expanded for a regular expression.
 */
class ReplacePlanner(private val fileLister: FileSymbolLoader) {

    suspend fun run(
        folder: Path,
        query: ReplaceQuery,
        buffers: Map<String, String>,
        fetchText: suspend (String) -> String?,
    ): RefactorPlan {
        // Checked before compiling, so an empty query never reaches the pattern builder.
        if (query.text.isEmpty()) throw RefactorException(422, "Type what to find.")
        val pattern = PatternBuilder.toPattern(query)
        val cache = AsyncTextCache(buffers, fetchText)
        val files = FileSearch(fileLister).findFiles(folder, query, pattern, cache, buffers.keys)
        val group = ChangeGroup(GroupKind.REPLACE.id, GroupKind.REPLACE, "Matches")
        val changes = ChangeBuilder(Origin.TextSearch, group)
        val texts = LinkedHashMap<String, BaseText>()
        for (path in files) {
            val base = cache.loadText(path)
            texts[path] = base
            val matcher = pattern.matcher(base.text)
            // appendReplacement expands the group references; what it writes past the text before
            // the match is the expanded replacement.
            val expanded = StringBuilder()
            // Marks the offset in base.text up to which expanded holds copied text. It follows the
            // matcher's own append position, which only appendReplacement advances, so skipped
            // zero-length matches keep the two in step.
            var appendedTo = 0
            while (matcher.find()) {
                // Zero-length matches are left alone, as the search does not list them.
                if (matcher.end() == matcher.start()) continue
                // A literal replacement is used as written, so a $ in it is not read as a group
                // reference.
                val replacement = if (!query.regex) query.replacement else {
                    // For example, take the text "ab1 cd2", the regex ([a-z]+)(\d) and the
                    // replacement "$2$1". Match 0..3 gives from 0 and expanded "1ab". Match 4..7
                    // gives from 3+4-3 = 4, expanded becomes "1ab 2cd", and substring(4) is "2cd".
                    val from = expanded.length + matcher.start() - appendedTo
                    try {
                        // Java throws IllegalArgumentException for a malformed reference and
                        // IndexOutOfBoundsException for a group the pattern lacks, and both become
                        // a 422.
                        matcher.appendReplacement(expanded, query.replacement)
                    } catch (e: IllegalArgumentException) {
                        throw badReplacement(e)
                    } catch (e: IndexOutOfBoundsException) {
                        throw badReplacement(e)
                    }
                    appendedTo = matcher.end()
                    expanded.substring(from)
                }
                // The start and end offsets are in the original text, not in expanded.
                changes.addEdit(path, base, matcher.start(), matcher.end(), replacement, ChangeKind.TEXT)
            }
        }
        val result = PlanBuilder.buildPlan(listOf(changes.toContribution()), texts)
        return result.toPlan("Replace ${query.text}", RefactorKind.REPLACE, folder.toString())
    }

    private fun badReplacement(e: RuntimeException) = RefactorException(
        422, "The replacement refers to a group the expression does not have: ${e.message}.", "fix the replacement.")
}
