/*
 * Immutable row where only id and name are required; original defaults to null.
 */
package com.altatix.refactor.form

data class ParameterRow(val id: String, val name: String, val type: String = "", val default: String = "", val value: String = "", val original: Int? = null)
