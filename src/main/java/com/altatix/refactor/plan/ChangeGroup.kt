package com.altatix.refactor.plan

/** A group that changes are bucketed under.
 */
data class ChangeGroup(
    val id: String,
    val kind: GroupKind,
    val label: String,
) {
    /**
     * Change.group holds this id string, not a ChangeGroup instance.
     */
    companion object {
        /** The built-in "usages" group, the default bucket for every edit. */
        const val USAGES = "usages"
    }
}
