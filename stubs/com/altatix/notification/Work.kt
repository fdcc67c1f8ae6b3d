// Stand-in for the maker's notification module: a piece of work shown while it runs.
package com.altatix.notification

/** A running piece of work: its [kind], the [title] shown, and the [folder] it works in. */
data class Work(val kind: String, val title: String, val folder: String)
