package com.altatix.refactor.code

/** Description of a function to write: its signature, and either body lines or a single expression. */
public data class FunctionSpec(
    val name: String,
    val parameters: List<ParameterSpec>,
    val returns: String?,
    val body: List<String> = emptyList(),
    val expression: String? = null,
    val method: Boolean = false,
    val async: Boolean = false,
    val `private`: Boolean = true,
    val static: Boolean = false,
)
