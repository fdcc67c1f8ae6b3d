package com.altatix.refactor.plan

/**
 * Where a piece of an answer came from.
 */
sealed interface Origin {
  val label: String

  /** The index. */
  data object TextSearch : Origin {
    override val label: String
      get() = "Text search"

    /**
     * toString prints "Index", while label reads "Text search".
     */
    override fun toString() = "Index"
  }

  /** Syntax-based analysis for a language. */
  data class Syntax(val language: String) : Origin {
    override val label: String
      get() = "$language syntax"
  }

  /** A language server. */
  data class Server(val adapterId: String, val title: String) : Origin {
    /**
     * Built from title rather than adapterId, so two adapters sharing a title show the same label.
     */
    override val label: String
      get() = "$title server"
  }
}
