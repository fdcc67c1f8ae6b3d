package com.altatix.refactor.operation

import app.refactor.ParsedSource
import syntax.SyntaxNode
import com.altatix.refactor.plan.BaseText

/** One reference to a callable — the call [call] naming it by [name], with the file that holds it. */
data class CallSite(
    val file: ParsedSource,
    val base: BaseText,
    val call: SyntaxNode,
    val name: SyntaxNode,
) {
    /** The receiver text before the call's name, or null when there is none — the operator between receiver and
     *  name is dropped. */
    fun receiver(): String? {
        // There is no receiver when the call's node is the name itself or starts where the name
        // starts.
        val head = (file.grammar.calleeOf(call) ?: return null)
            .takeIf { it !== name && file.startOffset(it) != file.startOffset(name) } ?: return null
        // For `a?.b` this gives `a`, and `Foo::bar` gives `Foo`.
        return file.content.substring(file.startOffset(head), file.startOffset(name))
            .trimEnd('.', ':', '?', ' ', '\n', '\t').ifBlank { null }
    }
}
