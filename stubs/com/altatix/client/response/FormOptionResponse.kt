// Stand-in for the maker's client response types: one option of a choice, picks or file field.
package com.altatix.client.response

/** An option's [value], its [label] and [detail], and the [range] it concerns, if any. */
data class FormOptionResponse(
    val value: String,
    val label: String,
    val detail: String,
    val range: TextRangeResponse?,
)
