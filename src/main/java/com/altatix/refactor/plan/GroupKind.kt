package com.altatix.refactor.plan

/**
 * What an edit is for, when it needs to be singled out.
 */
enum class GroupKind(val id: String, val related: Boolean = false) {
  USAGES("usages"),
  COMMENTS("comments"),
  TEXT("text"),
  DYNAMIC("dynamic"),
  REPLACE("replace"),
  CODE("code"),
  CALLS("calls"),
  IMPORTS("imports"),
  ALSO("also"),
  /**
   * Only these last three set related; every kind above leaves it false.
   */
  VARIABLE("variable", related = true),
  INHERITOR("inheritor", related = true),
  TEST("test", related = true),
}
