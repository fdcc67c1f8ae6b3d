// Stand-in for the maker's client response types: an opened refactoring card.
package com.altatix.client.response

/** The card [id] opened in [file]: its [title], [subject], [range] and form [fields]. */
data class OperationInspectionResponse(
    val file: String,
    val id: String,
    val title: String,
    val subject: String,
    val range: TextRangeResponse,
    val fields: List<FormFieldResponse>,
)
