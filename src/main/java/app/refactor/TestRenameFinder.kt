package app.refactor

import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.related.RelatedRename

/**
 * Finds test files, and the declarations inside them, whose names mirror the renamed subject
 * so they can be renamed in step.
 *
 * Names are compared by their words, ignoring a leading `test` and trailing `test`/`tests`/`spec`/`it`.
 */
class TestRenameFinder(
    private val referenceFinder: ScopedFileCache,
) : RelatedRenameProvider {
    override fun canRename(job: RenameJob) = job.options.tests

    override suspend fun findRelated(job: RenameJob): List<RelatedRename> {
        val subject = NameConverter.splitWords(job.oldName)
        return buildList {
            for (path in referenceFinder.listFilesUnderTarget(job)) {
                // The target file is skipped here because it is renamed by the main job, and only
                // files under test paths qualify.
                if (path == job.target.path || !TestPaths.isTestPath(path)) continue
                val filePart = path.substringAfterLast('/')
                // The name ends at the first dot, so "UserTest.spec.kt" yields "UserTest" and the
                // extension ".spec.kt", which is kept as is.
                val fileName = filePart.substringBefore('.')
                // Only files whose words, after dropping test markers, equal the subject's words
                // match. A file that merely contains the subject is not enough.
                if (nameSegments(fileName) != subject) continue
                val renamedFileName = NameConverter.replaceNameVariants(fileName, job.oldName, job.newName) ?: continue
                val directory = path.substringBeforeLast('/', "")
                // A bare file name has no directory, so the alias gets no leading slash.
                val directoryPrefix = if (directory.isEmpty()) "" else "$directory/"
                val extension = filePart.substring(fileName.length)
                val fileAlias = "$directoryPrefix$renamedFileName$extension"
                val members = collectFileRenames(job, path, subject)
                // With no matching declarations, the file rename is added on its own, with a null
                // range.
                if (members.isEmpty()) {
                    add(RelatedRename(GroupKind.TEST, path, null, filePart, "$renamedFileName$extension", fileAlias))
                } else {
                    // The file's new path rides on its first member rename.
                    members.forEachIndexed { index, member ->
                        add(member.copy(moveTo = if (index == 0) fileAlias else null))
                    }
                }
            }
        }
    }

    /** Renames of the declarations in a test file whose names mirror the renamed subject. */
    private suspend fun collectFileRenames(
        job: RenameJob,
        path: String,
        subject: List<String>,
    ): List<RelatedRename> {
        val text = job.bases.loadText(path)
        val parsed = ParsedFile.create(path, text.text) ?: return emptyList()
        return parsed.root.descendants()
            .filter { parsed.language.types.contains(it.nodeType()) }
            .mapNotNull { it.toRelatedRename(parsed, subject, job, path, text) }
            .toList()
    }

    /** The rename of this declaration if its name mirrors the subject, else null. */
    private fun SyntaxNode.toRelatedRename(
        parsed: ParsedFile,
        subject: List<String>,
        job: RenameJob,
        path: String,
        text: BaseText
    ): RelatedRename? {
        // When there is no "name" field, the first child whose type ends in "identifier" is used.
        // Nodes with neither are skipped.
        val identifier = childByFieldName("name")
            ?: children().firstOrNull { it.nodeType().endsWith("identifier") }
            ?: return null
        val oldName = parsed.textOf(identifier)
        if (nameSegments(oldName) != subject) return null
        val newName = NameConverter.replaceNameVariants(oldName, job.oldName, job.newName) ?: return null
        val start = parsed.startOffset(identifier)
        // The range spans just the identifier text, from its start offset for the length of the
        // old name.
        return RelatedRename(GroupKind.TEST, path, text.lines.rangeOf(start, start + oldName.length), oldName, newName)
    }

    /** A name's words with a leading `test` and trailing `test`/`tests`/`spec`/`it` dropped, keeping at least one word. */
    private fun nameSegments(name: String): List<String> {
        val result = NameConverter.splitWords(name).toMutableList()
        // A lone word is kept as is, so "test" still compares as ["test"], while words [test,
        // user, tests] reduce to [user].
        if (result.size > 1 && result.first() == "test") result.removeAt(0)
        while (result.size > 1 && result.last() in testWords) result.removeAt(result.lastIndex)
        return result
    }

    companion object {
        private val testWords = setOf("test", "tests", "spec", "it")
    }
}
