package com.altatix.refactor.operation

/**
 * One entry of an operation menu. */
data class Offer(
    val kind: OperationKind,
    val label: String,
)
