/*
 * Groups found places with a certainty flag and a source string.
 */
package com.altatix.refactor.symbols

import com.altatix.refactor.server.FoundPlace

data class Places(
    val places: List<FoundPlace>,
    val certain: Boolean,
    val source: String,
)
