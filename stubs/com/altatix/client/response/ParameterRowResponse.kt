// Stand-in for the maker's client response types: one parameter row of a change-signature form.
package com.altatix.client.response

/** A parameter [id] with its [name], [type], [default] and argument [value]; [original] is its old index. */
data class ParameterRowResponse(
    val id: String,
    val name: String,
    val type: String,
    val default: String,
    val value: String,
    val original: Int?,
)
