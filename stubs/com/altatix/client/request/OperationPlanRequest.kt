// Stand-in for the maker's client request types: the body of a plan-operation call.
package com.altatix.client.request

/** The card's form [values] by field key. */
data class OperationPlanRequest(val values: Map<String, Any> = emptyMap())
