/*
 * Holds a name, parameter rows and a return text.
 */
package com.altatix.refactor.signature

import com.altatix.refactor.form.ParameterRow

data class Signature(
    val name: String,
    val rows: List<ParameterRow>,
    val returns: String,
) {

    val renamed: Map<Int, String>
        get() = rows.mapNotNull { row -> row.original?.let { it to row.name } }.toMap()

    /**
     * Old indices below before that no row keeps: before 3 with originals 0 and 2 gives [1].
     */
    fun removed(before: Int): List<Int> = (0 until before).filter { old -> rows.none { it.original == old } }
}
