package com.altatix.refactor.rename.related

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.TextRange

/**
 * A related rename in another file, identified by [key].
 */
data class RelatedRename(
	val kind: GroupKind,
	val path: String,
	/** Anchor in the file, if any. */
	val at: TextRange?,
	val from: String,
	val to: String,
	/** The post-rename path, when the file is moved. */
	val moveTo: String? = null,
) {
	/**
	 * Renames without an anchor all end in "file", so they share one key per kind and path.
	 */
	val key: String get() = "${kind.id}:$path:${at?.start ?: "file"}"
}
