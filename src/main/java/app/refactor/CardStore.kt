/*
 * Offers, opens and plans refactoring cards. offers and inspect parse the spot's text with the
 * language registry and ask the providers. inspect keeps the prepared step with its scope under
 * the kind's id, replacing any earlier card of that kind. plan later applies form values to that
 * step and turns its contributions into a plan over the scope's current texts.
 */
package app.refactor

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.RefactorPlan
import java.util.concurrent.ConcurrentHashMap

/**
 * The refactoring cards: which are offered at a spot, the card last opened of each kind (kept
 * under the kind's id, which the client plans it by), and the plan a card gives with the form's
 * values.
 */
class CardStore(
    private val languages: LanguageRegistry = LanguageRegistry.getDefault(),
    private val providers: List<OperationProvider> = listOf(
        ExtractVariableOperation(),
        ExtractMethodProvider(),
        InlineOperation(),
        ChangeSignatureOperation(),
        SafeDeleteOperation(),
        MoveToFileOperation(),
    ),
) {
    /**
     * The step is kept with its scope so plan can read every file's text the step may touch.
     */
    private class Kept(val step: OperationStep, val scope: FileScope)

    /**
     * Keyed by kind id, so opening a second card of a kind drops the first.
     */
    private val kept = ConcurrentHashMap<String, Kept>()

    /** How long a card is kept, in words. */
    val policy: String = "the card last opened of each kind, until the folder changes"

    /** The cards that apply at [spot]. */
    fun offers(spot: CodeSpot): List<Offer> {
        val source = ParsedSource.create(spot.path, spot.text, languages)
        // Providers that return null do not apply at this spot. Offers keep the providers' list
        // order.
        return providers.mapNotNull { it.createOffer(source, spot) }
    }

    /**
     * Opens the card [kind] at [spot] and keeps it for [plan]; gives the file's path with the
     * prepared step.
     */
    suspend fun inspect(kind: OperationKind, spot: CodeSpot, scope: FileScope): Pair<String, OperationStep> {
        // The first provider whose kind matches serves the card, or the request is refused with
        // 400.
        val provider = providers.firstOrNull { it.kind == kind }
            ?: throw RefactorException(400, "There is no refactoring called ${kind.id}.")
        val source = ParsedSource.create(spot.path, spot.text, languages)
        val step = provider.prepareOperation(source, spot, scope)
        kept[kind.id] = Kept(step, scope)
        return spot.path to step
    }

    /**
     * Applies the form's values [input] to the card kept under [id]: the plan of its changes, or
     * null when the outcome is blocked, with the outcome itself.
     */
    suspend fun plan(id: String, input: SettingsReader): Pair<RefactorPlan?, Outcome> {
        // A missing card is a 404 with a hint to reopen it, for example after clear.
        val card = kept[id] ?: throw RefactorException(
            404,
            "That refactoring card is no longer open.",
            "open it again.",
        )
        val outcome = card.step.apply(input)
        if (outcome.blocked != null) return null to outcome
        // Texts are awaited only now, so the plan is built against the files as they are at
        // planning time.
        val result = PlanBuilder.buildPlan(outcome.contributions, card.scope.treeRef.awaitAllTexts())
        return result.toPlan(outcome.title, card.step.kind.plan, card.scope.path.toString()) to outcome
    }

    /** How many cards are kept. */
    fun count(): Int = kept.size

    /** Drops the kept cards. */
    fun clear() = kept.clear()
}
