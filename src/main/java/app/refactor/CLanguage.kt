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
     * A non-concrete call result is declared const.
     */
    override fun renderDeclaration(name: String, call: String, concrete: Boolean): String =
        if (concrete) "int $name = $call;" else "const int $name = $call;"

    override fun renderCall(name: String, parameters: List<String>, nullable: Boolean, value: Boolean): String =
        "$name(${parameters.joinToString(", ")})"
}
