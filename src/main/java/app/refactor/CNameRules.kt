/*
 * Name rules for C files: BaseNameRules with the "c" extension and the C keyword set below.
 */
package app.refactor

/**
 * Handles only the "c" extension and checks names against [KEYWORDS].
 */
class CNameRules : BaseNameRules("C", setOf("c"), KEYWORDS) {

  /**
   * The set is public, so other rules can read the same C keywords.
   */
  companion object {

    /**
     * The lowercase spellings and the underscore forms are both listed, so either form is treated
     * as a keyword.
     */
    val KEYWORDS = setOf(
      "alignas", "alignof", "auto", "bool", "break", "case", "char", "const", "constexpr",
      "continue", "default", "do", "double", "else", "enum", "extern", "false", "float", "for", "goto",
      "if", "inline", "int", "long", "nullptr", "register", "restrict", "return", "short", "signed", "sizeof",
      "static", "static_assert", "struct", "switch", "thread_local", "true", "typedef", "typeof", "typeof_unqual",
      "union", "unsigned", "void", "volatile", "while", "_Alignas", "_Alignof", "_Atomic", "_BitInt", "_Bool",
      "_Complex", "_Decimal128", "_Decimal32", "_Decimal64", "_Generic", "_Imaginary", "_Noreturn", "_Static_assert",
      "_Thread_local",
    )
  }
}
