package com.altatix.refactor.replace

/** One replace-all query. */
data class ReplaceQuery(
	/** Text to search for; a regexp when [regex]. */
	val text: String,
	/** Replacement text. */
	val replacement: String,
	val regex: Boolean = false,
	val matchCase: Boolean = false,
	val wholeWords: Boolean = false,
	/** File name mask; empty by default. */
	val mask: String = "",
	/** Directory to limit the scan; empty by default. */
	val directory: String = "",
)
