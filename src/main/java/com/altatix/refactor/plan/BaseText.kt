package com.altatix.refactor.plan

import app.refactor.LineIndex

/**
 * The base a change set is built on: the text as the editor holds it, and the
 * text that is `onDisk`, if any.
 */
data class BaseText(val text: String, val onDisk: String?) {
    /** The text differs from what is on disk. */
    val unsaved: Boolean get() = text != onDisk

    /** Line index over [text], built once on first use. */
    val lines: LineIndex by lazy { LineIndex(text) }

    companion object {
        /**
         * Base for text that is not on disk: onDisk is null, so unsaved is true.
         */
        val NEW = BaseText("", null)
    }
}
