package app.refactor

import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.RenameScope
import com.altatix.refactor.target.SymbolTarget
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Path
import java.util.UUID

/**
 * Streams a rename plan, publishing a fuller one each time another contribution
 * to the refactor arrives, within the [options] scope.
 */
internal class RelatedRenamer(
    private val target: SymbolTarget,
    private val path: Path,
    private val oldName: String,
    private val newName: String,
    private val options: RenameOptions,
    private val loadFile: suspend (String) -> String,
    private val relatedProviders: List<RelatedRenameProvider>,
    private val contributors: List<RenameContributor>,
    private val resolveNames: suspend (RenameJob) -> String,
    private val renamers: RenamerRegistry,
    private val usageCollector: UsageCollector?,
    private val dialects: DialectRegistry,
    private val own: suspend (RenameJob, String) -> Contribution,
    private val clock: () -> Long,
) {

    /** Produces the progressive plans, folding in every contribution the refactor makes. */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend operator fun invoke(scope: ProducerScope<PlanSoFar>) {
        val name = newName.trim()
        // A non-null result from toSafeName is taken as the error message.
        dialects.rulesFor(target.path)?.toSafeName(name)?.let { throw RefactorException(422, it) }
        // The trimmed name is what is compared and used.
        if (name == oldName) throw RefactorException(422, "That is already its name.")
        val job = RenameJob(
            path,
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
        val relatedAccepted = relatedProviders.filter { it.canRename(job) }
        val hasExtraWork = options.known != null || relatedAccepted.isNotEmpty()
        val totalContributions = 1 + accepted.size + if (hasExtraWork) 1 else 0
        val contributions = sortedMapOf<Int, Contribution>()
        var pending = totalContributions
        var last: Contribution? = null
        var sawOwn = false

        // Outside project scope, the scope's name is resolved once and shared by every publish.
        val known = if (options.scope == RenameScope.PROJECT) {
            null
        } else {
            scope.async { resolveNames(job) }
        }

        suspend fun runRename(index: Int?, result: Contribution?, planContributions: Int = 0) {
            // The scope's names are awaited before taking the lock, so a slow resolve does not
            // hold up other publishes.
            val knownSet = setOfNotNull(known?.await())
            lock.withLock {
                if (index != null && result != null) {
                    contributions[index] = result.within {
                        RenameScopeFilter.isInKnownSet(it, job, knownSet)
                    }
                }
                if (index == 0) {
                    sawOwn = true
                }
                // Each call lowers pending by one, minus any planContributions it passes; calls
                // that pass 1 leave it unchanged. With two accepted contributors and the extra
                // lane, pending starts at 4 and reaches 0 after the own rename, both contributors
                // and the lane's closing call.
                pending += planContributions - 1
                // Before the own rename arrives, early usages lead the list. Once slot 0 is filled
                // they are dropped, so the own rename replaces them.
                val all: List<Contribution> = if (sawOwn) {
                    contributions.values.toList()
                } else {
                    buildList {
                        last?.let(::add)
                        addAll(contributions.values)
                    }
                }
                val sa = PlanBuilder.buildPlan(all, job.bases.awaitAllTexts())
                val plan = RefactorPlan(
                    planId,
                    "Rename $oldName to $name",
                    RefactorKind.RENAME,
                    path.toString(),
                    sa.edits,
                    sa.moves,
                    sa.conflicts,
                    sa.scanned,
                    clock(),
                    sa.groups,
                    sa.moveGroups,
                    sa.notes,
                )
                // Sending under the lock keeps published plans in the order they were built, so
                // pending never rises between sends.
                scope.send(PlanSoFar(plan, pending))
            }
        }

        val ownRename = scope.async { own(job, oldName) }

        // Publish the plan as soon as the symbol's own rename is ready.
        scope.launch {
            runRename(0, ownRename.await())
        }
        // Usages found early are shown until the own rename arrives.
        usageCollector?.let { collector ->
            scope.launch {
                last = collector.collectUsages(job)
                // Usages are not part of totalContributions, so passing 1 leaves pending
                // unchanged.
                runRename(null, null, 1)
            }
        }
        // Each contribution owns a stable slot so completion order cannot replace another contribution.
        accepted.forEachIndexed { index, contributor ->
            scope.launch {
                // Slot 0 belongs to the own rename, so contributors start at 1.
                runRename(index + 1, contributor.contribute(job))
            }
        }
        // Related renames run in their own lane and count as one contribution.
        if (hasExtraWork) {
            scope.launch {
                relatedAccepted.forEachIndexed { offset, provider ->
                    val collected = provider.relatedRenames(job)
                    // Slots after the contributors' 1..accepted.size range keep related renames
                    // from overwriting them. Each passes 1, so only the closing call counts.
                    runRename(accepted.size + 1 + offset, collected, 1)
                }
                // This closing call is the lane's single counted contribution.
                runRename(null, null)
            }
        }
    }
}
