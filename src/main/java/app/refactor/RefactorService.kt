/*
 * Serves the refactoring API: renames (preparing, running, streaming related renames and
 * progress), text find and replace, operation cards, applying kept plans, and undo. Most entry
 * points first call currentFolder, which clears kept plans and cards whenever the open folder
 * differs from the last one seen. Long work runs inside a task from tasks, which is marked done,
 * cancelled or failed before any exception is rethrown. Plans are saved in plans by id, and
 * applyPlan (or rename with apply set) later loads one. The applier turns it into a change set,
 * changes receives that set, and the plan is then removed. File text is read through fetchText,
 * which turns a missing file into null.
 */
package app.refactor

import com.altatix.cache.CacheReport
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.OperationPlanRequest
import com.altatix.client.request.OperationRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameOptionsRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.OperationInspectionResponse
import com.altatix.client.response.OperationPlanResponse
import com.altatix.client.response.PreparedRenameResponse
import com.altatix.client.response.RefactorOffersResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.RelatedRenamesResponse
import com.altatix.client.response.RenameProgressResponse
import com.altatix.client.response.RenameResponse
import com.altatix.client.response.TextMatchesResponse
import com.altatix.codewriter.ChangeSet
import com.altatix.notification.Work
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.RenameScope
import com.altatix.refactor.rename.related.KnownRelated
import com.altatix.refactor.replace.ReplaceQuery
import com.altatix.refactor.target.SymbolTarget

import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Only the rename refactor reads host. planCache, symbolIndex and the derived planStore are shared
 * by several of the helpers built below.
 */
class RefactorService(
    host: Host,
    private val workspace: ChangeWriter,
    private val tasks: TaskTracker = TaskTracker.default(),
    internal val plans: PlanHolder = InMemoryPlanHolder(),
    private val symbolIndex: ValidatorRegistry = ValidatorRegistry.default,
    private val planCache: FileSymbolLoader = FileWalker(),
    private val cards: CardStore = CardStore(),
) : RefactorApi {

    /**
     * changes supplies the open folder and receives every applied change set. It is also handed to
     * the rename service, the scoped cache and the declaration finder.
     */
    private val changes = RenameRefactor(host)
    private val relatedRenamer = RenameService(changes, symbolIndex)
    /**
     * planStore is shared by the comment, text and dynamic contributors, the test finder and the
     * usage collector.
     */
    private val planStore = ScopedFileCache(planCache, changes)
    private val renamer = RenameRunner(
        renames = relatedRenamer,
        contributors = listOf(
            CommentRenameContributor(planStore),
            TextRenameContributor(planStore),
            DynamicReferenceContributor(planStore, relatedRenamer, symbolIndex),
        ),
        finders = listOf(VariableRenameFinder(relatedRenamer), ServerRelatedRenameProvider(relatedRenamer), TestRenameFinder(planStore)),
        scanner = symbolIndex,
        names = UsageCollector(planStore),
    )
    /**
     * Replace planning and text search both read files straight through planCache rather than
     * through planStore.
     */
    private val replacer = ReplacePlanner(planCache)
    private val textFinder = TextReplaceSearch(planCache)
    private val applier = PlanApplier(workspace)
    private val operationRunner = PlaceSearch(
        declarations = UsageFinder(changes),
        usages = ReferenceFinder(planCache),
    )

    /** The folder last worked in; when it changes, kept plans and cards are dropped. */
    private val lastFolder = AtomicReference<Path?>()

    /**
     * No task is tracked here, and the target carries no other buffers, only the request's own
     * file text.
     */
    override suspend fun prepareRename(request: PrepareRenameRequest): PreparedRenameResponse {
        val folder = currentFolder()
        val target = SymbolTarget(request.file, request.text, request.line, request.character)
        val prepared = relatedRenamer.prepareRename(folder, target, ::fetchText)
        return ResponseMapper.toPreparedRename(prepared)
    }

    override suspend fun rename(request: RenameRequest): RenameResponse {
        val folder = currentFolder()
        // buffers maps paths to text; removing the request's own file leaves request.text as that
        // file's only source.
        val target = SymbolTarget(request.file, request.text, request.line, request.character, request.buffers - request.file)
        // The name is resolved before the task begins, so a caret on no name fails with 422
        // without creating a task.
        val old = renameSymbol(request)
        val task = tasks.begin(Work("rename", "Rename $old", folder.toString()))
        val plan = try {
            renamer.rename(folder, target, old, request.newName, toRenameOptions(request.options), ::fetchText)
                .also { task.done("") }
        } catch (e: CancellationException) {
            task.cancel()
            throw e
        } catch (e: InterruptedException) {
            task.cancel()
            throw e
        } catch (e: Throwable) {
            task.fail(ErrorReports.describe(e))
            throw e
        }
        // The plan is kept even when it is applied at once. If apply or applyChangeSet throws,
        // removePlan is never reached, so the plan stays loadable by id.
        plans.savePlan(plan)
        // A plan that is not direct is only returned, even when apply was asked for, and it waits
        // for applyPlan.
        if (!request.apply || !plan.direct) return RenameResponse(ResponseMapper.toPlanResponse(plan))
        val changeSet = applier.apply(plan)
        changes.applyChangeSet(changeSet)
        plans.removePlan(plan.id)
        return RenameResponse(
            plan = ResponseMapper.toPlanResponse(plan),
            changeSet = ResponseMapper.toChangeSetResponse(changeSet, summarize(plan, changeSet)),
        )
    }

    /**
     * The body runs only when the flow is collected, so the folder check happens at collection
     * time. One text cache is shared by the rename flow and the collector, so each file is fetched
     * through it. No task is tracked. Errors go to the catch handler.
     */
    override fun relatedRenames(request: RenameRequest): Flow<RelatedRenamesResponse> = flow {
        val folder = currentFolder()
        val target = SymbolTarget(request.file, request.text, request.line, request.character, request.buffers - request.file)
        val cache = AsyncTextCache(target.allBuffers, ::fetchText)
        renamer.renameFlow(
            folder, target, old = renameSymbol(request), new = request.newName,
            options = toRenameOptions(request.options), text = cache,
        ).collect(RelatedRenamesCollector(this, cache))
    }.catch(RelatedRenamesErrorHandler())

    /**
     * The collector gets both the service and the flow collector. Exceptions are rethrown after
     * the task is updated, so they still reach the downstream catch handler.
     */
    override fun renameProgress(request: RenameRequest): Flow<RenameProgressResponse> = flow {
        val folder = currentFolder()
        val target = SymbolTarget(request.file, request.text, request.line, request.character, request.buffers - request.file)
        val old = renameSymbol(request)
        val task = tasks.begin(Work("rename", "Rename $old", folder.toString()))
        try {
            renamer.renameFlow(
                folder, target, old, request.newName,
                toRenameOptions(request.options), ::fetchText,
            ).collect(RenameProgressCollector(this@RefactorService, this))
            task.done("")
        } catch (e: CancellationException) {
            task.cancel()
            throw e
        } catch (e: InterruptedException) {
            task.cancel()
            throw e
        } catch (e: Throwable) {
            task.fail(ErrorReports.describe(e))
            throw e
        }
    }.catch(RenameProgressErrorHandler())

    /** The name under the caret. */
    private fun renameSymbol(request: RenameRequest): String {
        // The line and character are turned into an offset within request.text. A null validator
        // for this path or a null token both end in the 422 below.
        val locator = LineIndex(request.text)
        val taking = symbolIndex.forPath(request.file)
        return taking?.locateToken(request.text, locator.offsetAt(request.line, request.character))?.second
            ?: throw RefactorException(422, "Nothing here can be renamed.", "put the caret on a name.")
    }

    override suspend fun replace(request: ReplaceRequest): RefactorPlanResponse {
        val folder = currentFolder()
        // The arguments are positional, in the order text, replacement, regex, matchCase,
        // wholeWords, mask, directory.
        val query = ReplaceQuery(request.query, request.replacement, request.regex, request.matchCase, request.wholeWords, request.mask, request.directory)
        val task = tasks.begin(Work("replace", "Find ${request.query}", folder.toString()))
        val plan = try {
            replacer.run(folder, query, request.buffers, ::fetchText)
                .also { task.done("") }
        } catch (e: CancellationException) {
            task.cancel()
            throw e
        } catch (e: InterruptedException) {
            task.cancel()
            throw e
        } catch (e: Throwable) {
            task.fail(ErrorReports.describe(e))
            throw e
        }
        plans.savePlan(plan)
        return ResponseMapper.toPlanResponse(plan)
    }

    override suspend fun findText(request: FindTextRequest): TextMatchesResponse {
        // A find-only query has an empty replacement. No task is tracked and no plan is saved.
        val query = ReplaceQuery(
            text = request.query, replacement = "", regex = request.regex, matchCase = request.matchCase,
            wholeWords = request.wholeWords, mask = request.mask, directory = request.directory,
        )
        return textFinder.searchWithQuoteFallback(currentFolder(), query, request.buffers, ::fetchText)
    }

    /**
     * This does not call currentFolder, so it never clears cards itself.
     */
    override suspend fun listOffers(request: OperationRequest): RefactorOffersResponse =
        RefactorOffersResponse(offers = cards.offers(toCodeSpot(request)).map(FormResponseMapper::toOfferResponse))

    override suspend fun inspectOperation(request: OperationRequest): OperationInspectionResponse {
        // An unknown kind id is rejected with 400 before any folder check or task.
        val kind = OperationKind.fromId(request.kind)
            ?: throw RefactorException(400, "There is no refactoring called ${request.kind}.")
        val folder = currentFolder()
        val spot = toCodeSpot(request)
        val scope = FileScope(
            folder = folder,
            text = AsyncTextCache(spot.buffers + (spot.path to spot.text), ::fetchText),
            names = operationRunner,
            read = planCache,
        )
        val task = tasks.begin(Work("refactor", kind.title, folder.toString()))
        val (title, step) = try {
            cards.inspect(kind, spot, scope)
                .also { task.done("") }
        } catch (e: CancellationException) {
            task.cancel()
            throw e
        } catch (e: InterruptedException) {
            task.cancel()
            throw e
        } catch (e: Throwable) {
            task.fail(ErrorReports.describe(e))
            throw e
        }
        return FormResponseMapper.toOperationInspectionResponse(title, step)
    }

    override suspend fun planOperation(id: String, request: OperationPlanRequest): OperationPlanResponse {
        // Called only for its effect: it fails when no folder is open and clears plans and cards
        // on a folder change.
        currentFolder()
        val (plan, outcome) = cards.plan(id, SettingsReader(request.values))
        // Only a non-null plan is kept. The title, warnings, blocked flag and form are returned
        // either way.
        if (plan != null) plans.savePlan(plan)
        return OperationPlanResponse(
            plan = plan?.let(ResponseMapper::toPlanResponse),
            title = outcome.title,
            warnings = outcome.warnings,
            blocked = outcome.blocked,
            form = outcome.form?.map(FormResponseMapper::toFormFieldResponse),
        )
    }

    /** The line, character span the wire sends, as the spot a refactoring works. */
    private fun toCodeSpot(request: OperationRequest): CodeSpot {
        val locator = LineIndex(request.text)
        val fromAt = locator.offsetAt(request.line, request.character)
        val to = locator.offsetAt(request.endLine, request.endCharacter)
        // A selection made backwards still gives start at most end. For example, offsets 40 and 12
        // give a spot from 12 to 40.
        return CodeSpot(request.file, request.text, minOf(fromAt, to), maxOf(fromAt, to), request.buffers - request.file)
    }

    /**
     * There is no folder check here, so a plan from an earlier folder can still be read until some
     * call clears it.
     */
    override fun getPlan(id: String): RefactorPlanResponse =
        ResponseMapper.toPlanResponse(requirePlan(id))

    override suspend fun applyPlan(id: String, request: ApplyPlanRequest): ChangeSetResponse {
        // The plan is loaded before currentFolder runs. A folder change would clear all plans, and
        // the stale plan would then give a 404 instead of this 409.
        val plan = requirePlan(id)
        val folder = currentFolder()
        if (plan.folder != folder.toString()) {
            plans.removePlan(id)
            throw RefactorException(409, "Another folder was opened since this was worked out.", "rename again.")
        }
        // Excluded places and excluded file moves are left out of the change set.
        val changeSet = applier.apply(plan, request.excluded.toSet(), excludedMoves = request.excludedMoves.toSet())
        changes.applyChangeSet(changeSet)
        plans.removePlan(id)
        // The edit count subtracts the excluded places. For example, 12 changes with 3 excluded
        // reports 9 places.
        return ResponseMapper.toChangeSetResponse(
            changeSet,
            summarize(plan, changeSet, placesEdited = plan.changeCount - request.excluded.size),
        )
    }

    /**
     * Undo works only through workspace: it needs no kept plan and makes no folder check. The
     * returned change set is still passed to changes.
     */
    override suspend fun undo(id: String): ChangeSetResponse {
        val changeSet = workspace.undo(id)
        changes.applyChangeSet(changeSet)
        return ResponseMapper.toChangeSetResponse(changeSet, "Undid ${changeSet.title}")
    }

    private fun toRenameOptions(request: RenameOptionsRequest?): RenameOptions {
        // When no options are sent, everything is off except dynamic references, which default to
        // on, just as a null dynamic does below.
        if (request == null) return RenameOptions.NONE.copy(dynamic = true)
        return RenameOptions(
            comments = request.comments,
            text = request.text,
            variables = request.variables,
            inheritors = request.inheritors,
            tests = request.tests,
            dynamic = request.dynamic ?: true,
            scope = RenameScope.fromId(request.scope),
            openFiles = request.openFiles.toSet(),
            skipped = request.skipRelated.toSet(),
            known = request.knownRelated?.mapNotNull { known ->
                val moves = GroupKind.entries.find { group -> group.id == known.kind && group.related }
                    ?: return@mapNotNull null
                KnownRelated(moves, known.path, known.line, known.character, known.from, known.to, known.moveTo)
            },
        )
    }

    /**
     * Each cache is reported with its current count and policy, and can be cleared on demand.
     */
    fun registerCaches(registrar: CacheRegistrar) {
        registrar.register(
            name = "Refactoring plans",
            report = {
                CacheReport("Refactoring plans", "memory", plans.planCount,
                    policy = plans.policy)
            },
            clear = plans::clearPlans,
        )
        registrar.register(
            name = "Refactoring cards",
            report = {
                CacheReport("Refactoring cards", "memory", cards.count(), policy = cards.policy)
            },
            clear = cards::clear,
        )
    }

    /**
     * A missing or expired plan id gives a 404 with a hint to start again.
     */
    private fun requirePlan(id: String): RefactorPlan =
        plans.loadPlan(id) ?: throw RefactorException(
            404,
            "That refactoring is no longer kept.",
            "start it again: a plan is kept for ten minutes.",
        )

    private fun currentFolder(): Path {
        val folder = changes.requireOpenFolder()
        // getAndSet swaps atomically, so one caller sees each change. The first call compares
        // against null and clears stores that are still empty.
        if (lastFolder.getAndSet(folder) != folder) {
            plans.clearPlans()
            cards.clear()
        }
        return folder
    }

    /**
     * Only a 404 becomes null. Any other API error is rethrown as a RefactorException with the
     * same status.
     */
    private suspend fun fetchText(path: String): String? =
        try {
            workspace.readFile(path).text
        } catch (e: JetBrainsApiError) {
            if (e.statusCode != 404) throw RefactorException(e.statusCode, e.message)
            null // a missing file has no text
        }

    /**
     * Builds one of three summaries. REPLACE with 1 match in 2 files gives "Replaced 1 match in 2
     * files". Title "Rename x" with 5 places, 2 files and 1 move gives "Renamed x in 5 places
     * across 2 files, moving 1 file". Other kinds use pastTense, so "Extract method" with 3
     * changes in 1 file gives "Extracted method · 3 changes in 1 file".
     */
    private fun summarize(plan: RefactorPlan, changeSet: ChangeSet, placesEdited: Int = plan.changeCount): String {
        val files = changeSet.files.size
        if (plan.kind == RefactorKind.REPLACE) {
            return "Replaced $placesEdited ${if (placesEdited == 1) "match" else "matches"} in " +
                "$files ${if (files == 1) "file" else "files"}"
        }
        if (plan.kind != RefactorKind.RENAME) {
            return "${pastTense(plan.title)} · $placesEdited ${if (placesEdited == 1) "change" else "changes"} " +
                "in $files ${if (files == 1) "file" else "files"}"
        }
        val moves = changeSet.moves.size
        val base = plan.title.replaceFirst("Rename ", "Renamed ")
        val places = "$placesEdited ${if (placesEdited == 1) "place" else "places"} across " +
            "$files ${if (files == 1) "file" else "files"}"
        val moving = if (moves == 0) "" else {
            ", moving $moves ${if (moves == 1) "file" else "files"}"
        }
        return "$base in $places$moving"
    }

    /**
     * Prefixes are tried in list order and must be followed by a space. "Move" alone does not
     * match, and any title with no match is returned unchanged.
     */
    private fun pastTense(title: String): String =
        PAST_TENSE_BY_TITLE.firstNotNullOfOrNull { (present, past) ->
            title.removePrefix("$present ").takeIf { it != title }?.let { "$past $it" }
        } ?: title

    /**
     * List order is the order the prefixes are tried in.
     */
    private companion object {
        /** Present tense, past tense. */
        val PAST_TENSE_BY_TITLE = listOf(
            "Safe delete" to "Deleted",
            "Extract" to "Extracted",
            "Inline" to "Inlined",
            "Change" to "Changed",
            "Move" to "Moved",
        )
    }
}
