package com.altatix.refactor.delete

import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.plan.BaseText
import app.refactor.ParsedSource

/**
 * An import together with the source file it belongs to.
 *
 * @property file the parsed source file.
 * @property base the base text of [file].
 * @property import the import in [file].
 */
internal data class ImportPlace(
    val file: ParsedSource,
    val base: BaseText,
    val import: ImportUse,
)
