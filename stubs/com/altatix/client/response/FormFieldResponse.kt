// Stand-in for the maker's client response types: one field of a card's form.
package com.altatix.client.response

/**
 * A form field of [kind] ("name", "text", "toggle", "choice", "picks", "parameters", "file",
 * "facts", "places") under [key]. Each kind sets only its own fields; [value] is a string, or a
 * boolean for a toggle.
 */
data class FormFieldResponse(
    val kind: String,
    val key: String,
    val label: String? = null,
    val value: Any? = null,
    val suggestions: List<String> = emptyList(),
    val placeholder: String? = null,
    val required: Boolean = false,
    val hint: String? = null,
    val ranges: List<TextRangeResponse> = emptyList(),
    val options: List<FormOptionResponse> = emptyList(),
    val values: List<String> = emptyList(),
    val parameterRows: List<ParameterRowResponse> = emptyList(),
    val typed: Boolean = false,
    val fixed: Boolean = false,
    val items: List<FormItemResponse> = emptyList(),
)
