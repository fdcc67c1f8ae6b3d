/*
 * Finds the old name inside comments and string literals and offers each match as a possible
 * rename change. `contribute` keeps the scoped files that map to a code language and searches them
 * in parallel for the old name. Each candidate file is parsed, its comment and string nodes are
 * gathered, and every whole-word match inside those nodes becomes a change. All changes share one
 * comments group.
 */
package app.refactor

import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.rename.RenameJob
import com.altatix.sourceparser.Language

class CommentRenameContributor(private val source: ScopedFileCache) : RenameContributor {

    /**
     * Runs only when the job's comments option is enabled.
     */
    override fun accepts(job: RenameJob) = job.options.comments

    override suspend fun contribute(job: RenameJob): Contribution {
        // A file whose language lookup returns null, or whose language's code is not true, is
        // dropped.
        val files = source.listScopedFiles(job).filter { Language.forPath(it) { "" }?.code == true }
        val candidates = ParallelSearch.searchFiles(files, job.oldName, job.bases)
        val changes = HashMap<String, MutableList<Change>>()
        for (path in candidates) {
            val loaded = job.bases.loadText(path)
            // A file that fails to parse is skipped and does not abort the contribution.
            val parsed = ParsedFile.create(path, loaded.text) ?: continue
            val list = mutableListOf<Change>()
            for (node in collectStringNodes(parsed.root)) {
                val kind = if (node.isComment) ChangeKind.COMMENT else ChangeKind.STRING
                // The search is bounded to this node's offsets, so matches in ordinary code
                // elsewhere in the file are ignored.
                for (index in WordSearch.findWholeWordIndices(
                    loaded.text, job.oldName, parsed.startOffset(node), parsed.endOffset(node),
                )) {
                    // Each index is converted to a line range spanning the old name's length;
                    // certainty is only POSSIBLE because the match is purely textual.
                    list += Change(
                        loaded.lines.rangeOf(index, index + job.oldName.length), job.oldName, job.newName,
                        kind, Certainty.POSSIBLE,
                        Origin.Syntax(parsed.language.label), group = commentGroup.id,
                    )
                }
            }
            // Files with no matches get no map entry.
            if (list.isNotEmpty()) changes[path] = list
        }
        // The group is listed only when at least one change exists.
        return Contribution(changes = changes, groups = if (changes.isEmpty()) emptyList() else listOf(commentGroup))
    }

    // Collects comment and string nodes; other nodes are descended into.
    private fun collectStringNodes(root: SyntaxNode): List<SyntaxNode> {
        val result = mutableListOf<SyntaxNode>()
        // Uses an explicit stack instead of recursion, so deep trees cannot exhaust the call
        // stack; results come out in reverse child order.
        val stack = ArrayDeque<SyntaxNode>().apply { addLast(root) }
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            val kind = node.type
            // A matched node's children are not visited, so a string nested in a string node isn't
            // collected twice and its matches aren't reported twice.
            if (node.isComment || kind.contains("string")) {
                result += node
            } else {
                for (child in node.children) stack.addLast(child)
            }
        }
        return result
    }

    companion object {
        private val commentGroup = ChangeGroup("comments", GroupKind.COMMENTS, "In comments and strings")
    }
}
