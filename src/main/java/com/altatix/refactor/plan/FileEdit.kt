package com.altatix.refactor.plan

/**
 * With created and deleted left false, this is a plain in-place edit of an existing file.
 */
data class FileEdit(
  val path: String,
  /** Base the edits were written against. */
  val base: BaseText,
  val changes: List<Change>,
  val created: Boolean = false,
  val deleted: Boolean = false,
)
