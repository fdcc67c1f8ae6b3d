/*
 * Groups an operation step with a text cache and source text.
 */
package app.refactor

internal class SourceContext(
	val config: OperationStep,
	val tree: AsyncTextCache,
	val text: String,
)
