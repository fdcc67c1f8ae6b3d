package com.altatix.refactor.plan

/** A conflict with its reason and, if any, the path of the file it concerns.
 */
data class Conflict(val path: String?, val reason: String)
