package com.altatix.refactor.operation

import com.altatix.refactor.form.FormField
import com.altatix.refactor.plan.Contribution

/**
 * The result of one operation: its contributions, plus optional warnings, a block reason and a
 * form.
 */
data class Outcome(
    val title: String,
    val contributions: List<Contribution>,
    val warnings: List<String> = emptyList(),
    /** Why the operation is blocked, or null when it is not. */
    val blocked: String? = null,
    /** A form to fill in, or null when there is none. */
    val form: List<FormField>? = null,
)
