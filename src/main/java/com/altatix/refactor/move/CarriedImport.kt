package com.altatix.refactor.move

// -- Import carrying -----------------------------------------------------------

/** A carried import statement line and the bare name it brought into scope, if any. */
data class CarriedImport(val line: String, val name: String?)
