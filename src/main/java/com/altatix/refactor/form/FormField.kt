package com.altatix.refactor.form

import com.altatix.refactor.plan.TextRange

/** One field of a plan's form, described by its role. */
sealed interface FormField {
    /**
     * The one member every kind of field carries, including Facts, which has no label. Code
     * holding any FormField can read only this without first matching on the kind. Each variant
     * takes it as its first constructor argument, and as a data class property it counts in that
     * variant's equality and hashing.
     */
    val key: String

    /** A member name: the value with a list of suggested names. */
    data class Name(
        override val key: String,
        val label: String,
        val value: String,
        val suggestions: List<String> = emptyList(),
    ) : FormField

    /** A free-text value with an optional placeholder. */
    data class Text(
        override val key: String,
        val label: String,
        val value: String,
        val placeholder: String = "",
        val required: Boolean = false,
    ) : FormField

    /** An on/off option: its [hint] explains what it does, and its
     *  [ranges] mark the text the option concerns. */
    data class Toggle(
        override val key: String,
        val label: String,
        val value: Boolean,
        val hint: String = "",
        val ranges: List<TextRange> = emptyList(),
    ) : FormField

    /** A pick-exactly-one choice among [options]. */
    data class Choice(
        override val key: String,
        val label: String,
        val value: String,
        val options: List<FormOption>,
    ) : FormField

    /** A pick-many choice among [options]. */
    data class Picks(
        override val key: String,
        val label: String,
        val values: Set<String>,
        val options: List<FormOption>,
    ) : FormField

    /** The method's value inputs, one row per parameter. */
    data class Parameters(
        override val key: String,
        val label: String,
        val rows: List<ParameterRow>,
        val typed: Boolean,
        val fixed: Boolean = false,
    ) : FormField

    /** A destination file: its path, with each [FormOption] suggesting a file. */
    data class File(
        override val key: String,
        val label: String,
        val value: String,
        val suggestions: List<FormOption>,
    ) : FormField

    /** A list of items shown without a label. */
    data class Facts(
        override val key: String,
        val items: List<FormItem>,
    ) : FormField

    /** A labelled list of places. */
    data class Places(
        override val key: String,
        val label: String,
        val items: List<FormItem>,
    ) : FormField
}
