/*
 * Pairs a file path with a TextRange, compared by value as a data class.
 */
package com.altatix.refactor.server

import com.altatix.refactor.plan.TextRange

data class FoundPlace(val path: String, val range: TextRange)
