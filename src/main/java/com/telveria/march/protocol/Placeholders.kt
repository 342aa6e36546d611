package com.telveria.march.protocol

/**
 * Fills `{key}` placeholders from [values]. Unknown keys render as
 * 'not logged yet'.
 */
object Placeholders {
    /**
     * Keys are lowercase letters, digits or underscores; `{Name}` stays literal.
     */
    private val re = Regex("""\{([a-z0-9_]+)\}""")

    fun fill(s: String, values: Map<String, String>): String =
        re.replace(s) { m ->
            values[m.groupValues[1]] ?: "not logged yet"
        }
}
