package com.altatix.refactor.code

/**
 * A parameter described as source text.
 *
 * @property name the parameter name to write in source text.
 * @property type the parameter type name, when known.
 * @property default the default value expression text, if any.
 * @property label the argument label, if any.
 */
public data class ParameterSpec(
    public val name: String,
    public val type: String? = null,
    public val default: String? = null,
    public val label: String? = null,
)
