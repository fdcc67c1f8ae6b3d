// Stand-in for the maker's language-server module: the workspace edit a server proposes, in order.
package com.altatix.languageserver

/** A server's edit to the workspace: its [steps] (document edits and file operations), in order. */
data class WorkspacePlan(val steps: List<Step>) {
    /** One step of the plan. */
    sealed interface Step

    /** True when no step changes anything. */
    val isEmpty: Boolean
        get() = steps.all { it is DocumentEdits && it.edits.isEmpty() }
}
