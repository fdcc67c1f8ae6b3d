/*
 * Classifies the identifier at a char offset in a source file by kind and builds a dotted name for
 * it. describeSymbol parses the text and tests the node's parent for parameter lists and member
 * access. It then walks upward for a declaration whose name is that node, and the private helpers
 * choose the kind and qualify the name. Any failure gives SYMBOL with the bare name.
 */
package app.refactor

import com.altatix.refactor.target.SymbolDescription
import com.altatix.refactor.target.SymbolKind

object SymbolClassifier {
     fun describeSymbol(
        path: String,
        text: String,
        nameStart: Int,
        name: String
    ): SymbolDescription {
        val fallback = SymbolDescription(SymbolKind.SYMBOL, name)
        val parsed = ParsedFile.create(path, text) ?: return fallback
        val node = parsed.nodeAt(nameStart) ?: return fallback
        val lang = parsed.language
        val parent = node.parent()
        // Only the immediate parent is tested, so a name sitting directly in a parameter list is a
        // PARAMETER with no further lookup.
        if (parent?.type() in parameterListTypes) return SymbolDescription(SymbolKind.PARAMETER, name)
        // Matches only the member name of an access such as obj.prop: the node must be the
        // parent's last child, with at least one child before it.
        if (parent != null && parent.type() in memberAccessTypes && parent.children().lastOrNull() === node && parent.children().size > 1) {
            // The qualifier is the name of the nearest enclosing type; without one the bare name is
            // used.
            val qualifier = parent.childSequence().firstOrNull { it.type() in lang.types }
                ?.let { findNameNode(it)?.let { n -> parsed.textOf(n) } }
            return SymbolDescription(SymbolKind.PROPERTY, listOfNotNull(qualifier, name).joinToString("."))
        }
        var current: SyntaxNode? = node
        var steps = 0
        // The walk covers the node itself and at most five ancestors; past that the fallback is
        // returned.
        while (current != null && steps < 6) {
            val kind = when {
                // Identity (===) with the declaration's name node means only the name being
                // declared matches, not other identifiers inside the declaration.
                lang.types.contains(current.type()) && findNameNode(current) === node ->
                    parsed.kindFromSourceText(current, node)

                // A function is a METHOD when its nearest type-or-function ancestor is a type, else a
                // FUNCTION.
                lang.functions.contains(current.type()) && findNameNode(current) === node ->
                    if (current.isInsideType(lang.types, lang.functions)) SymbolKind.METHOD else SymbolKind.FUNCTION

                // Other declarations match only when one of the declarators from
                // DeclarationNodes.findDeclarators is this very node; otherwise the walk goes on
                // upward.
                current.type() in DeclarationNodes.declarationKinds ->
                    if (DeclarationNodes.findDeclarators(current).any { it === node }) kindFromNode(
                        current, lang.types, lang.functions
                    ) else null

                else -> null
            }
            if (kind != null) return SymbolDescription(kind, parsed.qualifiedName(current, name, kind))
            current = current.parent()
            steps++
        }
        return fallback
    }

    private fun findNameNode(node: SyntaxNode): SyntaxNode? {
        // Prefers child("name"), else the first child whose type ends in identifier, such as
        // type_identifier.
        return node.child("name") ?: node.children().firstOrNull { it.type().endsWith("identifier") }
    }

    private val memberAccessTypes = setOf("attribute", "member_expression")
    private val parameterListTypes = setOf("parameters", "formal_parameters", "parameter_list", "lambda_parameters")

    // Classifies a type declaration by the keywords between its start and its name
    private fun ParsedFile.kindFromSourceText(node: SyntaxNode, name: SyntaxNode): SymbolKind {
        // For public enum class Color the header is "public enum class ", giving keywords {public,
        // enum, class} and so ENUM. Keywords are tested before node types, with interface first.
        val header = text.substring(startOffset(node), startOffset(name))
        val keywords = Regex("[a-z]+").findAll(header).map { it.value }.toSet()
        return when {
            "interface" in keywords || "protocol" in keywords -> SymbolKind.INTERFACE
            "enum" in keywords -> SymbolKind.ENUM
            "object" in keywords -> SymbolKind.OBJECT
            "struct" in keywords || node.type().contains("struct") -> SymbolKind.STRUCT
            "trait" in keywords || node.type().contains("trait") -> SymbolKind.TRAIT
            node.type().contains("interface") -> SymbolKind.INTERFACE
            node.type().contains("enum") -> SymbolKind.ENUM
            node.type().contains("object") -> SymbolKind.OBJECT
            node.type() == "type_spec" || node.type().contains("alias") -> SymbolKind.TYPE
            else -> SymbolKind.CLASS
        }
    }

    private fun kindFromNode(node: SyntaxNode, types: Set<String>, functions: Set<String>): SymbolKind {
        // Parameter-like declarations other than class_parameter are PARAMETER outright, while
        // class_parameter is decided by what encloses it.
        if (node.type().contains("parameter") && node.type() != "class_parameter") return SymbolKind.PARAMETER
        val owner = node.childSequence().firstOrNull { it.type() in types || it.type() in functions }
        return when {
            // With no enclosing type or function, a class_parameter is a PROPERTY and anything
            // else a VARIABLE.
            owner == null -> if (node.type() == "class_parameter") SymbolKind.PROPERTY else SymbolKind.VARIABLE
            // An enclosing function makes it a VARIABLE; a field declaration, or one as parent, makes
            // it a FIELD.
            owner.type() in functions -> SymbolKind.VARIABLE
            node.type() in fieldDeclarationTypes || node.parent()?.type() in fieldDeclarationTypes -> SymbolKind.FIELD
            else -> SymbolKind.PROPERTY
        }
    }

    private val fieldDeclarationTypes =
        setOf("field_declaration", "public_field_definition", "field_definition")

    private fun SyntaxNode.isInsideType(
        types: Set<String>,
        functions: Set<String>
    ): Boolean {
        // True only when the first node from childSequence that is a type or function is a type;
        // no such node gives false.
        val owner = childSequence().firstOrNull { it.type() in types || it.type() in functions }
        return owner != null && owner.type() in types
    }

    private fun ParsedFile.qualifiedName(node: SyntaxNode, name: String, kind: SymbolKind): String {
        if (kind === SymbolKind.VARIABLE || kind === SymbolKind.PARAMETER) return name
        // Type names from childSequence are reversed. For example, names [Inner, Outer] with
        // package a.b and a kind whose type flag is set give a.b.Outer.Inner.name.
        val outerTypes = node.childSequence()
            .filter { it.type() in language.types }
            .mapNotNull { findNameNode(it)?.let { nameNode -> textOf(nameNode) } }
            .toList()
            .asReversed()
        val packagePrefix = if (kind.type) listOfNotNull(packageName()) else emptyList()
        return (packagePrefix + outerTypes + name).joinToString(".")
    }

    private fun ParsedFile.packageName(): String? {
        val packageNode = root.children().firstOrNull {
            it.type() == "package_declaration" || it.type() == "package_header" || it.type() == "package_clause"
        } ?: return null
        val nameNode = packageNode.children().firstOrNull { it.type() != "package" && it.isNamed } ?: return null
        // Whitespace is stripped and a trailing semicolon dropped, so "com . example ;" becomes
        // com.example; an empty result becomes null.
        return textOf(nameNode).replace(Regex("\\s+"), "").removeSuffix(";").ifEmpty { null }
    }

}
