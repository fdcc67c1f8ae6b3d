/*
 * Finds the tree-sitter declaration an identifier belongs to and the other names that declaration
 * introduces. findSiblingDeclarators walks up from the identifier and hands each declaration-kind
 * ancestor to findDeclarators. findDeclarators tries, in order, declarator fields (recursively),
 * then name/pattern/left fields searched shallowly for identifiers, then a nested variable
 * declaration, then a bare unfielded identifier child. The kind sets are plain strings matched
 * against node kinds from several grammars.
 */
package app.refactor

/** Tree-sitter declaration node helpers (identifier to declared names and scope). */
object DeclarationNodes {
    val declarationKinds: Set<String> =
        setOf(
            "class_parameter",
            "parameter",
            "variable_declaration",
            "property_declaration",
            "formal_parameter",
            "field_declaration",
            "local_variable_declaration",
            "variable_declarator",
            "constant_declaration",
            "required_parameter",
            "optional_parameter",
            "public_field_definition",
            "property_signature",
            "field_definition",
            "parameter_declaration",
            "var_spec",
            "const_spec",
            "short_var_declaration",
            "typed_parameter",
            "typed_default_parameter",
            "assignment",
            "let_declaration",
            "const_item",
            "static_item",
        )

    private val scopeKinds =
        setOf(
            "statements",
            "source_file",
            "program",
            "module",
            "field_declaration_list",
            "function_value_parameters",
            "formal_parameters",
            "parameters",
            "parameter_list",
            "class_declaration",
            "function_declaration",
            "method_declaration",
        )

    private val identifierKinds =
        setOf(
            "identifier",
            "simple_identifier",
            "property_identifier",
            "field_identifier",
            "shorthand_property_identifier_pattern",
        )

    /**
     * The substring test makes any kind containing body or block (such as class_body) a scope
     * boundary, in addition to the exact scopeKinds.
     */
    private fun SyntaxNode.isBlockLike(): Boolean =
        "body" in kind() || "block" in kind() || kind() in scopeKinds

    /** The declaration carrying this identifier and the sibling declarators beside it, or null. */
    fun findSiblingDeclarators(node: SyntaxNode): Pair<SyntaxNode, List<SyntaxNode>>?
    {
        var current = node.parent()
        var depth = 0
        // At most six ancestors are examined, and the walk stops at the first block-like one, so
        // declarations in enclosing scopes are never reached.
        while (current != null && depth < 6 && !current.isBlockLike())
        {
            if (current.kind() in declarationKinds)
            {
                // All declarators in this declaration, excluding this one and any we're inside
                val siblings =
                    findDeclarators(current)
                        .filter { it !== node && (node.startByte() < it.startByte() || node.endByte() > it.endByte()) }
                // A declaration whose only declarator is this identifier does not end the walk, so
                // an outer declaration can still supply siblings; for a node spanning 10..13, a
                // declarator spanning 8..20 fails both comparisons and is dropped.
                if (siblings.isNotEmpty()) return current to siblings
            }
            current = current.parent()
            depth++
        }
        return null
    }

    /** The SyntaxNode for each identifier being declared by a declaration node (handles lists). */
    fun findDeclarators(node: SyntaxNode): List<SyntaxNode>
    {
        // Declarators held in the "declarator" field
        val declarators = node.fieldChildren("declarator")
        // Declarator fields are resolved recursively and flattened in field order.
        if (declarators.isNotEmpty()) return declarators.flatMap { findDeclarators(it) }
        // Identifiers from all three fields are concatenated in name, pattern, left order.
        val named =
            listOf("name", "pattern", "left")
                .flatMap { node.fieldChildren(it) }
                .flatMap { collectIdentifiers(it, 0) }
        if (named.isNotEmpty()) return named
        // A declaration wrapping another declaration
        val nested =
            node.children().firstOrNull { it.kind() == "variable_declaration" || it.kind() == "variable_declarator" }
        if (nested != null) return findDeclarators(nested)
        // The node itself declares the identifiers (not field-wrapped)
        return listOfNotNull(node.children().firstOrNull { it.kind() in identifierKinds && it.fieldName() == null })
    }

    /**
     * Identifiers are accepted at depths 0 to 2 below the field child, and subtrees whose kind
     * mentions type are skipped, so type annotations inside a pattern are not returned as declared
     * names.
     */
    private fun collectIdentifiers(node: SyntaxNode, depth: Int): List<SyntaxNode> =
        when {
            node.kind() in identifierKinds -> listOf(node)
            depth >= 2 || "type" in node.kind() -> emptyList()
            else -> node.children().flatMap { collectIdentifiers(it, depth + 1) }
        }
}
