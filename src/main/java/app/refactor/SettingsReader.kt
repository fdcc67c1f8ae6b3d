package app.refactor

import com.altatix.refactor.form.ParameterRow

/**
 * A tolerant reader over a plain settings map. Each accessor coerces the raw value and falls
 * back to the default when it is absent or of the wrong type, instead of failing the call.
 */
class SettingsReader(private val values: Map<String, Any> = emptyMap()) {
    fun getString(key: String, default: String): String {
        return values[key] as? String ?: default
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return values[key] as? Boolean ?: default
    }

    fun getStringSet(key: String, default: Set<String>): Set<String> {
        val list = values[key] as? List<*> ?: return default
        // Non-string elements are dropped silently, so a list holding no strings gives an empty
        // set rather than the default.
        return list.filterIsInstance<String>().toSet()
    }

    fun getParameterRows(key: String, default: List<ParameterRow>): List<ParameterRow> {
        val list = values[key] as? List<*> ?: return default
        return list.mapNotNull { item ->
            val map = item as? Map<String, Any?> ?: return@mapNotNull null
            val id = map["id"] as? String ?: return@mapNotNull null
            ParameterRow(
                id = id,
                name = (map["name"] as? String ?: "").trim(),
                type = (map["type"] as? String ?: "").trim(),
                default = (map["default"] as? String ?: "").trim(),
                value = (map["value"] as? String ?: "").trim(),
                original = (map["original"] as? Number)?.toInt(),
            )
        }
    }

    companion object {
        private val EMPTY = SettingsReader()
    }
}
