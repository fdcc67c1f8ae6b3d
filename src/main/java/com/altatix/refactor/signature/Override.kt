/*
 * Holds a function node and a name node with their ParsedSource and BaseText.
 */
package com.altatix.refactor.signature

import app.refactor.ParsedSource
import app.SyntaxNode
import com.altatix.refactor.plan.BaseText

data class Override(
    val file: ParsedSource,
    val base: BaseText,
    val function: SyntaxNode,
    val name: SyntaxNode,
)
