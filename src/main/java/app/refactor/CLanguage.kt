package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.ParameterSpec

/**
 * The C language preset.
 *
 * Everything else comes from [CppLanguage]; this class holds only what C spells differently.
 */
class CLanguage : CppLanguage() {
    override val language: String = "c"
    override val title: String = "C"
    override val extensions: Set<String> = setOf("c")

    /**
     * Only return, break and continue count as escapes; every other node gives null.
     */
    override fun getEscape(node: SyntaxNode, file: ParsedFile) = when (node.type()) {
        "return_statement" -> Escape.RETURN
        "break_statement" -> Escape.BREAK
        "continue_statement" -> Escape.CONTINUE
        else -> null
    }

    override fun renderParameter(spec: ParameterSpec): String {
        // A parameter with no type falls back to int.
        val type = spec.type ?: "int"
        return "$type ${spec.name}"
    }

    /**
     * A value that is not mutable is declared const.
     */
    override fun renderDeclaration(name: String, value: String, mutable: Boolean): String =
        if (mutable) "int $name = $value;" else "const int $name = $value;"

    override fun renderCall(name: String, args: List<String>, isMethod: Boolean, isAsync: Boolean): String =
        "$name(${args.joinToString(", ")})"
}
