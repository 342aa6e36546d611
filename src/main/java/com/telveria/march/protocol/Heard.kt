package com.telveria.march.protocol

/**
 * Classified transcript: a picked choice, several candidates, a global
 * command, a hazard, or nothing recognised.
 */
sealed class Heard {
    /**
     * Every variant keeps the transcript it was classified from, so callers can echo it.
     */
    abstract val text: String

    data class Pick(val choice: Choice, override val text: String) : Heard()
    data class Ambiguous(val candidates: List<Choice>, override val text: String) : Heard()
    data class Global(val command: Command, override val text: String) : Heard()
    data class Hazard(val nodeId: String, override val text: String) : Heard()
    data class Unknown(override val text: String) : Heard()
}
