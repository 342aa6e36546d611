package com.telveria.march.protocol

/**
 * Offline parser for constrained spoken commands.
 *
 * Deterministic implementation of [IntentRouter].
 *
 * Scope rules:
 *  - Match ONLY the current node's choice keywords, plus a fixed global
 *    command set (help/back/repeat/quiet) and all hazard keywords. Anything
 *    else in the child's speech is irrelevant by construction.
 *  - Small normalization, synonym-tolerant via each choice's keyword list
 *    and label.
 *  - Two or more matching choices → [Heard.Ambiguous] (UI disambiguates with
 *    buttons). Global/hazard wins only if no choice matched.
 */
object IntentMatcher : IntentRouter {

    private val YES = listOf("yes", "yeah", "yep", "yup", "affirmative", "correct", "that's right", "yes sir", "yes ma'am")
    private val NO = listOf("no", "nope", "nah", "negative")
    private val NEXT = listOf("next", "done", "okay", "ok", "ready", "got it", "continue", "move on", "go ahead", "finished", "keep going")

    // A keyword preceded by one of these within the same clause counts as negated.
    private val NEGATIONS = setOf(
        "no", "not", "don't", "dont", "isn't", "isnt", "can't", "cant", "cannot", "won't", "wont", "didn't", "didnt",
        "hasn't", "hasnt", "haven't", "havent", "never", "aren't", "arent", "wasn't", "wasnt", "doesn't", "doesnt",
    )

    // Words that end the backwards negation scan: a negation before one of
    // these does not reach the keyword after it.
    private val CLAUSE_BREAKS = setOf("and", "but", "or", "then", "now")

    private val GLOBALS: List<Pair<Command, List<String>>> = listOf(
        Command.HELP to listOf("help", "options", "what do i do", "what now", "what do i say", "help me"),
        Command.BACK to listOf("go back", "back", "previous", "undo"),
        Command.REPEAT to listOf("repeat", "say again", "again", "say that again", "come again", "pardon", "what", "one more time"),
        Command.QUIET to listOf("be quiet", "quiet", "silence", "pause", "mute", "stop listening", "shut up"),
    )

    /** (node id, keywords) */
    val HAZARDS: List<Pair<String, List<String>>> = listOf(
        "hz-snake" to listOf("snake", "rattlesnake", "rattler"),
        "hz-storm" to listOf("storm", "lightning", "thunder"),
        "hz-rock" to listOf("rocks", "rock slide", "rockslide", "falling rocks", "landslide"),
        "hz-fire" to listOf("fire", "smoke", "flames"),
        "hz-lion" to listOf("mountain lion", "cougar", "lion"),
        "hz-bear" to listOf("bear"),
        "hz-water" to listOf("flood", "flash flood"),
        "hz-power" to listOf("power line", "live wire"),
    )

    /** Lowercase, straighten curly apostrophes, replace matched patterns with spaces and trim. */
    fun normalize(s: String): String =
        s.lowercase()
            .replace('\u2019', '\'')
            .replace('\u2018', '\'')
            .replace(Regex("[^a-z0-9' ]"), " ")
            .replace(Regex(" +"), " ")
            .trim()

    override fun route(text: String, node: Node): Heard = match(text, node)

    fun match(text: String, node: Node): Heard {
        val norm = normalize(text)
        if (norm.isEmpty()) return Heard.Unknown(text)
        val tokens = norm.split(' ')

        // Build the phrase table: the node's choices, then the global
        // commands, then the hazards. Each phrase keeps its table position
        // as its order.
        val phrases = mutableListOf<Phrase>()
        val single = node.choices.size == 1
        node.choices.forEachIndexed { i, c ->
            val base = buildList {
                addAll(c.keywords)
                add(c.label)
                // Standard synonyms for yes/no/next intents. With ONE choice
                // both affirmative and next words advance.
                if (single) { addAll(YES); addAll(NEXT) }
                else when (c.intent) { "yes" -> addAll(YES); "no" -> addAll(NO); "next" -> addAll(NEXT) }
            }.map { normalize(it) }.filter { it.isNotEmpty() }.distinct()
            base.forEach { p -> phrases += Phrase(p.split(' '), Target.ChoiceT(i), phrases.size) }
        }
        GLOBALS.forEach { (c, kws) ->
            kws.forEach { p -> phrases += Phrase(normalize(p).split(' '), Target.GlobalT(c), phrases.size) }
        }
        HAZARDS.forEach { (id, kws) ->
            kws.forEach { p -> phrases += Phrase(normalize(p).split(' '), Target.HazardT(id), phrases.size) }
        }
        // Longest phrases first, then table order: multi-word phrases bind
        // their words so a short phrase can't re-match inside them
        // ("go back" must not also fire "back").
        val table = phrases.sortedWith(compareByDescending<Phrase> { it.tokens.size }.thenBy { it.order })

        val used = BooleanArray(tokens.size)
        val choiceScore = IntArray(node.choices.size)
        val globalHits = mutableListOf<Command>()
        val hazardHits = mutableListOf<String>()
        val noIndex = node.choices.indexOfFirst { it.intent == "no" }
        for (p in table) {
            val len = p.tokens.size
            var start = 0
            while (start + len <= tokens.size) {
                val hit = (0 until len).all { k -> !used[start + k] && tokens[start + k] == p.tokens[k] }
                if (hit) {
                    (0 until len).forEach { k -> used[start + k] = true }
                    val negated = isNegated(tokens, start, used)
                    when (val t = p.target) {
                        // A negated keyword credits the No choice instead of
                        // its own; a negated No keyword credits nothing. A
                        // single-word keyword that is itself a negation word
                        // always credits its own choice.
                        is Target.ChoiceT -> when {
                            negated && !(len == 1 && p.tokens[0] in NEGATIONS) ->
                                if (t.index != noIndex && noIndex >= 0) choiceScore[noIndex] += 1
                            else -> choiceScore[t.index] += 1
                        }
                        is Target.GlobalT -> globalHits += t.command
                        is Target.HazardT -> hazardHits += t.nodeId
                    }
                    start += len
                } else start++
            }
        }

        val hits = node.choices.indices.filter { choiceScore[it] > 0 }
        if (hits.size == 1) return Heard.Pick(node.choices[hits[0]], text)
        if (hits.size > 1) return Heard.Ambiguous(hits.map { node.choices[it] }, text)

        for (c in listOf(Command.HELP, Command.BACK, Command.REPEAT, Command.QUIET)) {
            if (c in globalHits) {
                if (c == Command.HELP) {
                    // Help prefers the node's unsure choice when it has one.
                    node.choices.firstOrNull { it.intent == "unsure" }?.let { return Heard.Pick(it, text) }
                }
                return Heard.Global(c, text)
            }
        }
        hazardHits.firstOrNull()?.let { return Heard.Hazard(it, text) }
        return Heard.Unknown(text)
    }

    /**
     * Scans up to three tokens back from [start]: a negation word there
     * negates the phrase, while a clause break or an already used token
     * stops the scan.
     */
    private fun isNegated(tokens: List<String>, start: Int, used: BooleanArray): Boolean {
        for (d in 1..3) {
            val i = start - d
            if (i < 0) return false
            val t = tokens[i]
            if (t in CLAUSE_BREAKS || used[i]) return false
            if (t in NEGATIONS) return true
        }
        return false
    }

    private data class Phrase(val tokens: List<String>, val target: Target, val order: Int)
    private sealed class Target {
        data class ChoiceT(val index: Int) : Target()
        data class GlobalT(val command: Command) : Target()
        data class HazardT(val nodeId: String) : Target()
    }

    /** Spoken hint listing what can be said at a node. */
    fun optionsPrompt(node: Node): String {
        val intents = node.choices.map { it.intent }.toSet()
        if (intents == setOf("yes", "no")) return "Say yes or no, or tap a button."
        if (node.choices.size == 1) return "Say next when you're ready, or tap the button."
        val labels = node.choices.map { it.label.substringBefore(':').trim() }
        return "Say " + labels.dropLast(1).joinToString(", ") + " or " + labels.last() + ". Or tap a button."
    }
}
