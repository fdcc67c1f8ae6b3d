/*
 * Declares a refactoring card. createOffer decides at once whether the card is listed at a spot,
 * returning null to hide it. prepareOperation suspends, also receives the FileScope, and resolves
 * the spot into an OperationStep.
 */
package app.refactor

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind

/**
 * One refactoring card: offered at a spot when it applies there, and prepared into the
 * [OperationStep] whose form the user fills in.
 */
interface OperationProvider {
    val kind: OperationKind

    /** The card's menu entry at [spot], or null when it does not apply there. */
    fun createOffer(source: ParsedSource, spot: CodeSpot): Offer?

    /**
     * Works out what the card acts on at [spot]; fails with a [RefactorException] (422) when it
     * does not apply there.
     */
    suspend fun prepareOperation(source: ParsedSource, spot: CodeSpot, scope: FileScope): OperationStep
}
