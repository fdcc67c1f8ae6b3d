/*
 * Offers and prepares the extract-variable refactoring at a code spot. Both entry points take
 * candidates from ExtractionAnalyzer.findCandidates and pass them through keepExtractableNodes,
 * which drops expressions that read names declared only by enclosing nodes. createOffer names the
 * first surviving candidate, or offers nothing. prepareOperation throws a 422 RefactorException
 * when no candidate exists or none survives; otherwise it hands the survivors and the file's
 * loaded text to an ExtractVariableStep.
 */
package app.refactor

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind

internal class ExtractVariableOperation : OperationProvider {
    override val kind = OperationKind.EXTRACT_VARIABLE

    /** Offered when some candidate expression at [spot] can be extracted. */
    override fun createOffer(parsed: ParsedSource, spot: CodeSpot): Offer? {
        // The first survivor is the exact selection when one matched, otherwise the most specific
        // covering expression.
        val node = keepExtractableNodes(
            ExtractionAnalyzer.findCandidates(parsed, spot), spot, parsed,
        ).firstOrNull() ?: return null

        return Offer(
            kind,
            "Extract `${ExtractionAnalyzer.summarizeText(parsed.textOf(node))}` as a variable",
        )
    }

    /**
     * Prepares extraction of the candidate expressions at [spot], or fails with the reason none can
     * be extracted.
     */
    override suspend fun prepareOperation(
        parsed: ParsedSource,
        spot: CodeSpot,
        fileScope: FileScope,
    ): OperationStep.Preview {
        val candidates = ExtractionAnalyzer.findCandidates(parsed, spot)
        if (candidates.isEmpty()) {
            throw RefactorException(422, "Select an expression to extract: a value, a call or a calculation.")
        }
        val nodes = keepExtractableNodes(candidates, spot, parsed)
        if (nodes.isEmpty()) {
            // Either branch of keepExtractableNodes empties the list only when the first candidate
            // has unshadowed reads, so this map always has an entry to report.
            val blocked = ExtractionAnalyzer.findUnshadowedReads(candidates.first(), parsed).entries.first()
            throw RefactorException(
                422,
                "`${blocked.key}` exists only inside the ${blocked.value.kind.replace('_', ' ')} " +
                    "around it, so a variable declared before the statement cannot read it: extract the " +
                    "whole ${blocked.value.kind.replace('_', ' ')}, or use Extract Method to pass " +
                    "`${blocked.key}` in.",
            )
        }
        val originalText = fileScope.treeRef.loadText(parsed.path)
        return ExtractVariableStep(parsed, nodes, originalText)
    }

    private fun keepExtractableNodes(
        nodes: List<SyntaxNode>,
        spot: CodeSpot,
        parsed: ParsedSource,
    ): List<SyntaxNode> {
        val selected = nodes.firstOrNull() ?: return emptyList()
        // With a selection, a first candidate reading enclosing-only names blocks all candidates.
        if (!spot.caret && ExtractionAnalyzer.findUnshadowedReads(selected, parsed).isNotEmpty()) {
            return emptyList()
        }
        // At the caret, each candidate is judged on its own, so a broader ancestor can survive
        // when a narrower one is dropped.
        return nodes.filter { ExtractionAnalyzer.findUnshadowedReads(it, parsed).isEmpty() }
    }
}
