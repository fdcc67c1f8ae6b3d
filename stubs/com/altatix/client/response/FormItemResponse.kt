// Stand-in for the maker's client response types: one item of a facts or places field.
package com.altatix.client.response

/** An item's [label], [value] and [tone], the place it points at, and whether it is in a [test]. */
data class FormItemResponse(
    val label: String,
    val value: String,
    val tone: String,
    val path: String?,
    val range: TextRangeResponse?,
    val test: Boolean,
)
