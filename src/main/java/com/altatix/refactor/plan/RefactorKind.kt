package com.altatix.refactor.plan

/** The verbs the editor offers. */
enum class RefactorKind(val id: String) {
  /**
   * Each id is the lowercase form of its constant's name.
   */
  RENAME("rename"),
  MOVE("move"),
  REPLACE("replace"),
  EXTRACT("extract"),
  INLINE("inline"),
  SIGNATURE("signature"),
  DELETE("delete"),
}
