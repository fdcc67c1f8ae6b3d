// Stand-in for the maker's client response types: the answer to plan-operation.
package com.altatix.client.response

/**
 * The card's [plan] when one was worked out, its [title], [warnings], the reason it is [blocked]
 * and the [form] to fill in again, when there is one.
 */
data class OperationPlanResponse(
    val plan: RefactorPlanResponse?,
    val title: String,
    val warnings: List<String>,
    val blocked: String?,
    val form: List<FormFieldResponse>?,
)
