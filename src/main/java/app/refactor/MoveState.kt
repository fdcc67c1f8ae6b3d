package app.refactor

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.BaseText

/**
 * One move: the declaration node, both files, and the import edits collected along the way.
 */
class MoveState internal constructor(
    val symbolName: String,
    val declaration: SyntaxNode,
    val sourceContext: ParsedSource,
    val sourceText: BaseText,
    val targetPath: String,
    val targetContext: ParsedSource?,
    val targetText: BaseText,
    val users: List<MoveUser>,
    val sharedNames: Set<String>,
    /** True when the source file still uses the moved name once the declaration has left it. */
    val usedInSource: Boolean,
    internal val sourceChanges: ChangeBuilder,
    internal val importChanges: ChangeBuilder,
    val warnings: MutableList<String>
) {
    /** Import lines the moved declaration needs in the destination file. */
    val targetImports = LinkedHashSet<String>()

    /** Import lines the source file needs once the declaration has left it. */
    val sourceImports = LinkedHashSet<String>()

    /** Names of sibling declarations in the source that the moved code refers to. */
    val siblingNames = LinkedHashSet<String>()
}
