/*
 * Builds the argument text for one call site under a new signature. Existing arguments are matched
 * to old parameter indices, then the signature's rows are walked in order. Each row writes its
 * matched argument through render, its own value if it is a new row, or nothing. Once a parameter
 * is skipped or an argument is named, every later argument is named too. A failed match, or a name
 * the language cannot render, refuses the whole rewrite.
 */
package com.altatix.refactor.signature

import app.refactor.LanguageSupport
import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.operation.ArgumentMatch
import com.altatix.refactor.operation.CallSite

object CallRewrite {

    /**
     * Refused carries a readable reason; Written carries the comma-joined arguments and whether a
     * trailing argument moves.
     */
    sealed interface Result {
        data class Written(val inside: String, val trailingMoves: Boolean) : Result
        data class Refused(val reason: String) : Result
    }

    fun rewriteCall(
        site: CallSite,
        oldNames: List<String>,
        labels: List<String?>,
        signature: Signature,
        render: (ArgumentNode) -> String,
    ): Result {
        val file = site.file
        val language: LanguageSupport = file.grammar
        val existing = language.getArguments(site.call, file.parsed)

        // byParameter is keyed by old parameter index, and any failure refuses before anything is
        // written.
        val matched = ArgumentMatch.matchArguments(existing, oldNames, labels, file.parsed)
        matched.failure?.let { return Result.Refused(it) }

        // A trailing argument stays where it is only when it still fills the last parameter.
        val trailing = existing.firstOrNull { it.trailing }
        val lastRow = signature.rows.lastOrNull()
        // With oldNames a, b, c, the trailing argument stays only if the last row's original is 2.
        val trailingStays = trailing != null && lastRow?.original == oldNames.lastIndex

        val written = mutableListOf<String>()
        var afterADefault = false
        for (row in signature.rows) {
            val original = row.original
            val old = original?.let { matched.byParameter[it] }

            if (old != null && old === trailing && trailingStays) continue

            val value =
                if (old != null) {
                    render(old)
                } else if (row.original == null && row.value.isNotEmpty()) {
                    row.value
                } else {
                    // Parameter left to its default: every later argument must be passed by name.
                    afterADefault = true
                    continue
                }

            val label = original?.let { labels.getOrNull(index = it) }

            // If the language labels arguments and the label is "_", the argument stays positional
            // unless an earlier one was named or skipped.
            val needsAccess =
                afterADefault ||
                    old?.label != null ||
                    (language.labelsArguments() && label != "_")
            if (needsAccess) {
                afterADefault = true
                // A label of "_" falls back to the row's own name.
                val name = label?.takeUnless { it == "_" } ?: row.name
                val rendered = language.renderNamedArgument(name, value)
                if (rendered == null) {
                    return Result.Refused(
                        "it leaves `${row.name}` to its default and passes one after it, " +
                            "which ${language.title} cannot say by name",
                    )
                }
                written += rendered
            } else {
                written += value
            }
        }

        val trailingMoves = trailing != null && !trailingStays
        return Result.Written(written.joinToString(", "), trailingMoves = trailingMoves)
    }
}
