package com.altatix.refactor.move

import app.refactor.ParsedSource
import syntax.SyntaxNode
import com.altatix.refactor.plan.BaseText

/** A file with its [base] text and the [names] in it that a move has to handle. */
data class MoveUser(val file: ParsedSource, val base: BaseText, val names: List<SyntaxNode>)
