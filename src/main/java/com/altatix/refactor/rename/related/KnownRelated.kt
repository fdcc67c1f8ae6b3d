package com.altatix.refactor.rename.related

import com.altatix.refactor.plan.GroupKind

/**
 * One known related rename: `path`/`line`/`character` anchor the edit, `from`/`to` give the
 * substitution, and `moveTo` pins a destination.
 */
data class KnownRelated(
	val kind: GroupKind,
	val path: String,
	val line: Int?,
	val character: Int?,
	val from: String,
	val to: String,
	val moveTo: String?,
)
