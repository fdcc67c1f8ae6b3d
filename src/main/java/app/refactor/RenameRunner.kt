/*
 * Builds a fresh RelatedRenamer for each request and runs it inside a channelFlow, so its
 * concurrent pieces can send into one stream. The plan flow yields ever fuller PlanSoFar values,
 * and rename keeps only the last of them. The related-renames flow wraps a RelatedRenameProducer
 * around the same kind of renamer and appends an empty list once everything has finished. Both
 * overloads share the construction in renamer and differ only in how file texts are fetched.
 */
package app.refactor

import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.rename.PlanSoFar
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.related.RelatedRename
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.last

/**
 * Runs renames: the symbol's own rename through its language server ([renames]), the extra
 * [contributors], the related renames the [finders] suggest, and the text-search usages ([names])
 * shown until the server answers; [scanner] checks the new name against the file's language.
 */
internal class RenameRunner(
    private val renames: RenameService,
    private val contributors: List<RenameContributor>,
    private val finders: List<RelatedRenameProvider>,
    private val scanner: ValidatorRegistry,
    private val names: UsageCollector?,
) {
    /**
     * Holds only the language server's rename, so canRename is true only when that service accepts
     * the job.
     */
    private val registry = RenamerRegistry(listOf(renames))

    /** The language server's rename, which makes each job's own rename. */
    fun getService(): RenameService = renames

    /** The finished plan for renaming [old] at [target] to [new]. */
    suspend fun rename(
        folder: Path,
        target: SymbolTarget,
        old: String,
        new: String,
        options: RenameOptions,
        fetchText: suspend (String) -> String?,
    ): RefactorPlan = renameFlow(folder, target, old, new, options, fetchText).last().plan

    /** Ever fuller plans for the rename, the last with nothing pending. */
    fun renameFlow(
        folder: Path,
        target: SymbolTarget,
        old: String,
        new: String,
        options: RenameOptions,
        fetchText: suspend (String) -> String?,
    ): Flow<PlanSoFar> = channelFlow {
        // The renamer is invoked with the flow's producer scope, and channelFlow completes only
        // after it and any coroutines it launched there have finished.
        renamer(folder, target, old, new, options, fetchText)(this)
    }

    /**
     * The related renames suggested for the rename, a list at a time as the finders answer; an empty
     * list closes the stream once all have.
     */
    fun renameFlow(
        folder: Path,
        target: SymbolTarget,
        old: String,
        new: String,
        options: RenameOptions,
        text: AsyncTextCache,
    ): Flow<List<RelatedRename>> = flow {
        emitAll(channelFlow {
            // The text cache's resolveText is passed as the renamer's loader, so the renamer and
            // the producer read files through one cache.
            RelatedRenameProducer(
                new, old, folder, target, options, text, renamer(folder, target, old, new, options, text::resolveText),
            ).produce(this)
        })
        // Emitted only after emitAll returns, once the inner channelFlow has completed, so it
        // always comes last and tells the collector that every finder has answered.
        emit(emptyList())
    }

    /**
     * The resolver and own-usage lambdas receive this runner, which gives them its services for
     * each job.
     */
    private fun renamer(
        folder: Path,
        target: SymbolTarget,
        old: String,
        new: String,
        options: RenameOptions,
        fetchText: suspend (String) -> String?,
    ) = RelatedRenamer(
        target = target,
        folder = folder,
        oldName = old,
        newName = new,
        options = options,
        loadFile = fetchText,
        providers = finders,
        contributors = contributors,
        resolveDefinitionPath = { job -> RenameNameResolver(this, job).resolve() },
        renamers = registry,
        usageCollector = names,
        dialects = scanner,
        own = { job, name -> RenameUsagesProvider(this, job, name).provide() },
        clock = System::currentTimeMillis,
    )
}
