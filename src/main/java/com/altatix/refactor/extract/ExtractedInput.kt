package com.altatix.refactor.extract

/**
 * A name read by the extracted region but declared outside it.
 *
 * @property name the name declared outside the extracted region and read inside it.
 * @property type the declared type of [name], or null when unknown.
 */
internal data class ExtractedInput(val name: String, val type: String?)
