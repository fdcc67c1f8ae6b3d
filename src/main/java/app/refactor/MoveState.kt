package app.refactor

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.BaseText

/**
 * One move: the declaration node, both files, and the import edits collected along the way.
 */
internal class MoveState(
    val symbolName: String,
    val declaration: SyntaxNode,
    val sourceContext: RefactorContext,
    val sourceText: BaseText,
    val targetPath: String,
    val targetContext: RefactorContext?,
    val targetText: BaseText,
    val users: List<MoveUser>,
    val sharedNames: Set<String>,
    val hasOtherNames: Boolean,
    private val sourceChanges: ChangeBuilder,
    val importChanges: ChangeBuilder,
    val importNames: List<String>
) {
    /** Import lines the moved declaration needs in the destination file. */
    val removedImports = LinkedHashSet<String>()

    /** Import lines the source file needs once the declaration has left it. */
    val importsToAdd = LinkedHashSet<String>()

    /** Names of sibling declarations in the source that the moved code refers to. */
    val collectedImports = LinkedHashSet<String>()
}
