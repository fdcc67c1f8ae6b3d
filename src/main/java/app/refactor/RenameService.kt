package app.refactor

import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.PreparedRename
import com.altatix.languageserver.WorkspacePlan
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.target.SymbolTarget
import java.util.Comparator
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position

/**
 * Each nested lookup issues one server query against context.workspace at a single LSP Position.
 */
internal class RenameService(
    private val replaceContext: ReplaceContext,
    private val scopedDefinitionWaitMillis: Long,
) {

    /** Looks up the references to the job's target, leaving out the declaration. */
    private class RenameLookup(
        private val context: ReplaceContext,
        private val job: RenameJob,
    ) {
        /**
         * LSP positions are zero-based, and the target's line and column are passed unchanged, so
         * they must already be zero-based.
         */
        suspend fun renameLookup(): NavigationResult = context.root.references(
            context.workspace,
            Position(job.target.line, job.target.column),
            includeDeclaration = false,
        )
    }

    private class WorkspacePlanLookup(
        private val context: ReplaceContext,
        private val line: Int,
        private val column: Int,
        private val newName: String,
    ) {
        /**
         * newName is passed through unchecked here, so any check on whether the name is valid is
         * left to planRename.
         */
        suspend fun planWorkspace(): WorkspacePlan = context.root.planRename(
            context.workspace,
            Position(line, column),
            newName,
        )
    }

    /**
     * Orders ranges by start alone. Two ranges with the same start compare as 0, so a sorted set
     * keeps only one of them, while a stable sort keeps their input order.
     */
    private class TextRangeStartComparator : Comparator<TextRange> {
        override fun compare(
            a: TextRange,
            b: TextRange,
        ): Int = compareValues(a.start, b.start)
    }

    /**
     * Unlike RenameLookup, this search includes the declaration, so the result also covers the
     * symbol's own definition site.
     */
    private class ReferenceSearch(
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun searchReferences(): NavigationResult = context.root.references(
            context.workspace,
            position,
            includeDeclaration = true,
        )
    }

    private class ReferenceSearchRunner(
        private val service: RenameService,
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun runReferenceSearch(scope: CoroutineScope): NavigationResult =
            service.queryServerFor {
                ReferenceSearch(context, position).searchReferences()
            }
    }

    private class PrepareRenameLookup(
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun prepareRename(): PreparedRename = context.root.prepareRename(context.workspace, position)
    }

    private class ScopedDefinitionLookup(
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun resolveScopedDefinition(): NavigationResult = context.root.definition(context.workspace, position)
    }

    private class ScopedLookupRunner(
        private val service: RenameService,
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun runScopedLookup(scope: CoroutineScope): NavigationResult =
            service.queryServerFor {
                ScopedDefinitionLookup(context, position).resolveScopedDefinition()
            }
    }

    private class SymbolDefinitionLookup(
        private val context: ReplaceContext,
        private val target: SymbolTarget,
    ) {
        suspend fun resolveSymbolDefinition(): NavigationResult = context.root.definition(
            context.workspace,
            Position(target.line, target.column),
        )
    }

    private class ReferenceLookup(
        private val context: ReplaceContext,
        private val job: RenameJob,
    ) {
        suspend fun resolveReferences(): NavigationResult = context.root.navigate(
            context.workspace,
            Position(job.target.line, job.target.column),
        )
    }

    private class BaseNameResolver(
        private val job: RenameJob,
    ) {
        /**
         * The result is nullable, so callers must handle a symbolName for which the bases give no
         * text.
         */
        suspend fun resolveBaseName(symbolName: String): String? = job.bases.resolveText(symbolName)
    }

    private class DefinitionLookup(
        private val context: ReplaceContext,
        private val job: RenameJob,
    ) {
        suspend fun resolveDefinition(): NavigationResult = context.root.definition(
            context.workspace,
            Position(job.target.line, job.target.column),
        )
    }
}
