/*
 * Immutable labelled entry; every field but label has a default: tone "info", path and range null.
 */
package com.altatix.refactor.form

import com.altatix.refactor.plan.TextRange

data class FormItem(
    val label: String,
    val value: String = "",
    val tone: String = "info",
    val path: String? = null,
    val range: TextRange? = null,
    val test: Boolean = false,
)
