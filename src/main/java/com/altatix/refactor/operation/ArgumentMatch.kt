package com.altatix.refactor.operation

import app.refactor.ParsedFile
import com.altatix.refactor.code.ArgumentNode

/** Matching a call's argument list onto the callee's parameters — each argument to the parameter it fills. */
internal data class ArgumentMatch(val byParameter: Map<Int, ArgumentNode>, val failure: String? = null) {
    companion object {
        /** Match the [args] onto [params] by label (a parameter's name, or its entry in [labels] unless `_`) and
         *  otherwise by position, a trailing argument going to the last parameter. A named argument matching no
         *  parameter, a spread, or more arguments than parameters fails the match. */
        fun matchArguments(
            args: List<ArgumentNode>, params: List<String>, labels: List<String?>, file: ParsedFile,
        ): ArgumentMatch {
            val index = HashMap<String, Int>()
            // A label and the parameter's own name both map to the same index; a repeated key
            // keeps the later parameter.
            params.forEachIndexed { i, p -> index[p] = i; labels.getOrNull(i)?.takeIf { it != "_" }?.let { index[it] = i } }
            val matched = HashMap<Int, ArgumentNode>()
            var positional = 0
            for (arg in args) {
                // Labelled and trailing arguments leave the positional count unchanged.
                val slot = when {
                    // With no parameters lastIndex is -1, which the range check below rejects.
                    arg.trailing -> params.lastIndex
                    arg.label != null -> index[arg.label] ?: return ArgumentMatch(matched, "it names `${arg.label}`, which is no parameter")
                    else -> positional++
                }
                val value = file.textOf(arg.value)
                if (value.startsWith("*") || value.startsWith("...")) return ArgumentMatch(matched, "it spreads a list into its arguments")
                if (slot !in params.indices) return ArgumentMatch(matched, "it passes more arguments than there are parameters")
                // A later argument filling the same slot replaces the earlier one.
                matched[slot] = arg
            }
            return ArgumentMatch(matched)
        }
    }
}
