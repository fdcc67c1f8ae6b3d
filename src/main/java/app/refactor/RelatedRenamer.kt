package app.refactor

import com.altatix.codewriter.FileMove
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.RenameScope
import com.altatix.refactor.rename.related.KnownRelated
import com.altatix.refactor.rename.related.RelatedRename
import com.altatix.refactor.target.SymbolTarget
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Path
import java.util.SortedMap
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Streams a rename plan, publishing a fuller one each time another contribution
 * to the refactor arrives, within the [options] scope.
 */
internal class RelatedRenamer(
    private val target: SymbolTarget,
    private val folder: Path,
    private val oldName: String,
    private val newName: String,
    private val options: RenameOptions,
    private val loadFile: suspend (String) -> String?,
    internal val providers: List<RelatedRenameProvider>,
    private val contributors: List<RenameContributor>,
    private val resolveDefinitionPath: suspend (RenameJob) -> String,
    private val renamers: RenamerRegistry,
    private val usageCollector: UsageCollector?,
    private val dialects: ValidatorRegistry,
    private val own: suspend (RenameJob, String) -> Contribution,
    private val clock: () -> Long,
) {

    /** Produces the progressive plans, folding in every contribution the refactor makes. */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend operator fun invoke(scope: ProducerScope<PlanSoFar>) {
        val name = newName.trim()
        // A non-null result from toSafeName is taken as the error message.
        dialects.forPath(target.path)?.toSafeName(name)?.let { throw RefactorException(422, it) }
        // The trimmed name is what is compared and used.
        if (name == oldName) throw RefactorException(422, "That is already its name.")
        val job = RenameJob(
            folder,
            target,
            oldName,
            name,
            options,
            AsyncTextCache(target.allBuffers, loadFile),
        )
        if (!renamers.canRename(job))
            throw RefactorException(422, "Nothing can rename in .${target.path.substringAfterLast('.')} files.")

        val planId = UUID.randomUUID().toString()
        val lock = Mutex()
        // The own rename, every accepted contributor and the optional extra lane each count once.
        val accepted = contributors.filter { it.accepts(job) }
        val relatedAccepted = providers.filter { it.canRename(job) }
        val hasExtraWork = options.known != null || relatedAccepted.isNotEmpty()
        val totalContributions = 1 + accepted.size + if (hasExtraWork) 1 else 0
        val contributions = sortedMapOf<Int, Contribution>()
        val pending = Ref.IntRef().apply { element = totalContributions }
        val earlyUsages = Ref.ObjectRef<Contribution>()
        val sawOwn = Ref.BooleanRef()

        // Outside project scope, the definition's path is resolved once and shared by every publish.
        // In project scope every file is in it, so the target's own path stands in.
        val definitionPath: Deferred<String> = if (options.scope == RenameScope.PROJECT) {
            CompletableDeferred(target.path)
        } else {
            scope.async { resolveDefinitionPath(job) }
        }

        val ownRename = scope.async { own(job, oldName) }

        // Publish the plan as soon as the symbol's own rename is ready.
        scope.launch {
            ContributionAwaiter(
                ownRename, definitionPath, lock, contributions, sawOwn, pending, earlyUsages, job, planId, oldName, name, folder,
                this@RelatedRenamer, scope,
            ).collectContributions()
        }
        // Usages found early are shown until the own rename arrives.
        usageCollector?.let { collector ->
            scope.launch {
                ContributionStorer(
                    collector, job, lock, sawOwn, earlyUsages, definitionPath, contributions, pending, planId, oldName, name, folder,
                    this@RelatedRenamer, scope,
                ).storeContribution()
            }
        }
        // Each contribution owns a stable slot so completion order cannot replace another contribution.
        accepted.forEachIndexed { index, contributor ->
            scope.launch {
                RenameCollector(
                    index, contributor, job, definitionPath, lock, contributions, sawOwn, pending, earlyUsages, planId, oldName, name,
                    folder, this@RelatedRenamer, scope,
                )(this)
            }
        }
        // Related renames run in their own lane and count as one contribution.
        if (hasExtraWork) {
            scope.launch {
                RelatedRenameCollector(
                    options.known, relatedAccepted, this@RelatedRenamer, ownRename, job, options, definitionPath, lock,
                    contributions, sawOwn, pending, earlyUsages, planId, oldName, name, folder, scope, accepted,
                ).launchRelated(this)
            }
        }
    }

    /**
     * The flow's shared step: stores [result] in slot [index] (limited to the scope), lowers the
     * pending count and publishes the plan built from everything stored so far.
     */
    internal suspend fun runRename(
        definitionPath: Deferred<String>,
        lock: Mutex,
        contributions: SortedMap<Int, Contribution>,
        sawOwn: Ref.BooleanRef,
        pending: Ref.IntRef,
        earlyUsages: Ref.ObjectRef<Contribution>,
        job: RenameJob,
        planId: String,
        oldName: String,
        name: String,
        folder: Path,
        scope: ProducerScope<PlanSoFar>,
        index: Int?,
        result: Contribution?,
        addedPending: Int = 0,
    ) {
        // The definition path is awaited before taking the lock, so a slow resolve does not
        // hold up other publishes.
        val knownSet = setOf(definitionPath.await())
        lock.withLock {
            if (index != null && result != null) {
                contributions[index] = result.within {
                    RenameScopeFilter.isInKnownSet(it, job, knownSet)
                }
            }
            if (index == 0) {
                sawOwn.element = true
            }
            // Each call lowers pending by one, minus any addedPending it passes; calls
            // that pass 1 leave it unchanged. With two accepted contributors and the extra
            // lane, pending starts at 4 and reaches 0 after the own rename, both contributors
            // and the lane's last step.
            pending.element += addedPending - 1
            // Before the own rename arrives, early usages lead the list. Once slot 0 is filled
            // they are dropped, so the own rename replaces them.
            val all: List<Contribution> = if (sawOwn.element) {
                contributions.values.toList()
            } else {
                buildList {
                    earlyUsages.element?.let(::add)
                    addAll(contributions.values)
                }
            }
            val sa = PlanBuilder.buildPlan(all, job.bases.awaitAllTexts())
            val plan = RefactorPlan(
                planId,
                "Rename $oldName to $name",
                RefactorKind.RENAME,
                folder.toString(),
                sa.edits,
                sa.moves,
                sa.conflicts,
                sa.sources,
                clock(),
                sa.groups,
                sa.moveGroups,
                sa.notes,
            )
            // Sending under the lock keeps published plans in the order they were built.
            scope.send(PlanSoFar(plan, pending.element))
        }
    }

    /** [known], a related rename the request already holds, anchored in its file; null once its text no longer matches. */
    internal suspend fun anchorKnown(job: RenameJob, known: KnownRelated): RelatedRename? {
        val line = known.line
        val character = known.character
        // Without a place it renames the file alone.
        if (line == null || character == null) {
            return RelatedRename(known.kind, known.path, null, known.from, known.to, known.moveTo)
        }
        val text = job.bases.loadText(known.path)
        val start = text.lines.offsetAt(line, character)
        if (!text.text.startsWith(known.from, start)) return null
        return RelatedRename(
            known.kind, known.path, text.lines.rangeOf(start, start + known.from.length), known.from, known.to, known.moveTo,
        )
    }

    /**
     * The related renames left once the own rename ([own]) is in: each suggestion once, and none on a
     * place the own rename already changes.
     */
    internal fun remainingRelated(related: List<RelatedRename>, own: Contribution): List<RelatedRename> =
        related.distinctBy { it.key }.filter { rename ->
            val at = rename.at ?: return@filter true
            own.changes[rename.path].orEmpty().none { it.range.overlaps(at) }
        }

    /**
     * One related rename as a contribution: the rename of the symbol at its place, as [own] makes the
     * subject's, and its file's move, in its kind's group. Without a place it is the move alone.
     */
    internal suspend fun contributeRelated(job: RenameJob, related: RelatedRename): Contribution {
        val group = ChangeGroup(related.kind.id, related.kind, relatedLabel(related.kind))
        val renamed = related.at?.let { at ->
            val text = job.bases.loadText(related.path).text
            val target = SymbolTarget(related.path, text, at.startLine, at.startColumn, job.target.allBuffers)
            own(job.copy(target = target, oldName = related.from, newName = related.to), related.from)
        } ?: Contribution.EMPTY
        val moves = listOfNotNull(related.moveTo?.let { FileMove(related.path, it) })
        return renamed.copy(moves = renamed.moves + moves).inGroup(group)
    }

    private fun relatedLabel(kind: GroupKind): String = when (kind) {
        GroupKind.VARIABLE -> "Related variables"
        GroupKind.INHERITOR -> "Inheritors"
        GroupKind.TEST -> "Tests"
        else -> kind.id
    }
}
