/*
 * Holds one node of a parsed tree and lets callers walk it. Each node adds itself to its parent's
 * child list as it is built, so the tree is complete once every node has been constructed with its
 * parent. Lookups by field name or kind search only direct children, descendants walks the whole
 * subtree below, and childSequence walks upward. Most members are aliases that return the same few
 * constructor values under other names.
 */
package syntax

/**
 * One node of a parsed syntax tree. A tree is read once, when it is parsed, so every node is one
 * object: nodes can be compared with `===` and kept in maps. Kinds and field names are the
 * grammar's own (`return_statement`, `field("function")`...).
 *
 * Callers read most members either as properties or as calls; both forms give the same value.
 */
class SyntaxNode(
    val type: String,
    val startByte: Int,
    val endByte: Int,
    val isNamed: Boolean,
    val isExtra: Boolean,
    val hasError: Boolean,
    /** The field of its parent this node stands in, or null. */
    val fieldName: String?,
    val parent: SyntaxNode?,
) {
    /**
     * Only a child's init block ever appends here. children and children() hand out this same
     * list, not a copy, so a caller holding it sees children added later.
     */
    private val childList = ArrayList<SyntaxNode>()

    /**
     * A parent must be built before its children, and children keep the order in which they are
     * constructed. Source order holds only if the builder creates them in that order.
     */
    init {
        parent?.childList?.add(this)
    }

    val children: List<SyntaxNode> get() = childList
    /**
     * Filters anew on every read, so each use makes a new list.
     */
    val namedChildren: List<SyntaxNode> get() = childList.filter { it.isNamed }
    val kind: String get() = type
    val nodeType: String get() = type
    val typeName: String get() = type
    /**
     * Matches any kind whose name contains "comment", so line_comment and block_comment both
     * count.
     */
    val isComment: Boolean get() = "comment" in type
    /** A punctuation or keyword token the grammar does not name. */
    val isAnonymous: Boolean get() = !isNamed

    fun type(): String = type
    fun kind(): String = type
    fun nodeType(): String = type
    fun typeName(): String = type
    fun parent(): SyntaxNode? = parent
    fun children(): List<SyntaxNode> = childList
    fun namedChildren(): List<SyntaxNode> = namedChildren
    fun fieldName(): String? = fieldName
    fun startByte(): Int = startByte
    fun endByte(): Int = endByte
    /**
     * The property isExtra already compiles to a JVM getter named isExtra(), so this function
     * takes another JVM name to avoid the clash. Kotlin callers still write isExtra().
     */
    @JvmName("extraCall") fun isExtra(): Boolean = isExtra

    /** The field this node stands in, as its parent names it. */
    fun ownerField(): String? = fieldName

    /** Comments and other extras, which stand between any two tokens. */
    fun isTrivia(): Boolean = isExtra || isComment

    /** The nodes this one is a child of, from its parent outward to the root. */
    fun childSequence(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** The first child in the field [name], or null. */
    fun field(name: String): SyntaxNode? = childList.firstOrNull { it.fieldName == name }
    fun childByField(name: String): SyntaxNode? = field(name)
    fun childByFieldName(name: String): SyntaxNode? = field(name)

    /** Every child in the field [name]. */
    fun fields(name: String): List<SyntaxNode> = childList.filter { it.fieldName == name }
    fun fieldChildren(name: String): List<SyntaxNode> = fields(name)
    fun childrenByField(name: String): List<SyntaxNode> = fields(name)
    /**
     * Differs from children() only by its argument, which is a field name and not a kind.
     */
    fun children(field: String): List<SyntaxNode> = fields(field)

    /** The child in the field [name], else the first child of that kind. */
    fun child(name: String): SyntaxNode? = field(name) ?: childOfKind(name)

    /** The first child of the kind [kind], or null. */
    fun childOfKind(kind: String): SyntaxNode? = childList.firstOrNull { it.type == kind }
    fun childIn(kind: String): SyntaxNode? = childOfKind(kind)
    fun childOfType(kind: String): SyntaxNode? = childOfKind(kind)
    fun childByType(kind: String): SyntaxNode? = childOfKind(kind)

    /** The first child of any of the [kinds], or null. */
    fun firstChildOf(vararg kinds: String): SyntaxNode? = childList.firstOrNull { it.type in kinds }
    fun firstChildOfKind(vararg kinds: String): SyntaxNode? = firstChildOf(*kinds)

    /** Every node below this one, depth first, in source order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        // The stack is seeded with the children reversed, so removeLast yields the first child
        // first, and each popped node then pushes its own children reversed. For children A and B,
        // with A holding A1, the yields are A, A1, B. This node itself is never yielded, and the
        // walk runs lazily as the sequence is read.
        val stack = ArrayDeque(childList.asReversed())
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            stack.addAll(node.childList.asReversed())
        }
    }
    fun descendantNodes(): Sequence<SyntaxNode> = descendants()

    /** The innermost node down a chain of only children: this one when it has none or several. */
    fun innerNode(): SyntaxNode = childList.singleOrNull()?.innerNode() ?: this

    /**
     * Prints the kind and the half-open byte range, as in call_expression[4, 19).
     */
    override fun toString(): String = "$type[$startByte, $endByte)"
}
