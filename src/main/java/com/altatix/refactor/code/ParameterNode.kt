package com.altatix.refactor.code

import syntax.SyntaxNode

/**
 * A parameter in a function declaration.
 *
 * @property node the parameter node as a [SyntaxNode].
 * @property name the parameter name as a [SyntaxNode].
 * @property type the parameter type name, if present.
 * @property default the parameter default value expression node, if present.
 * @property label the parameter external label, if present.
 */
public data class ParameterNode(
    public val node: SyntaxNode,
    public val name: SyntaxNode,
    public val type: String?,
    public val default: SyntaxNode?,
    public val label: String? = null,
)
