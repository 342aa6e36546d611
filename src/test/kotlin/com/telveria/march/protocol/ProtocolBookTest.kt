/*
 * Checks ProtocolBook parsing, ProtocolValidator's problems and dead-cycle checks,
 * ProtocolRunner's navigation, and the shipped protocols.json. The json and jn helpers build raw
 * JSON for the parser. The n, ch and book helpers build the same structures directly, so validator
 * and runner tests skip parsing. The shipped book must pass the same checks with no problems.
 */
package com.telveria.march.protocol

import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test
import java.io.File

class ProtocolBookTest {
    /**
     * An empty version argument drops the "version" key altogether.
     */
    private fun json(nodes: String, version: String = "\"version\":\"1\",") =
        "{$version\"sources\":{\"s\":\"S\"},\"protocols\":[{\"id\":\"p\",\"title\":\"P\",\"start\":\"a\"}]," +
            "\"knowledgeGroups\":[{\"id\":\"g\",\"title\":\"G\"}],\"nodes\":[$nodes]}"
    private fun jn(id: String, extra: String = "") =
        "{\"id\":\"$id\",\"group\":\"g\",\"title\":\"T\",\"text\":\"t\",\"speech\":\"s\",\"status\":\"routing\"$extra}"

    /**
     * Unless choices are given, each next id becomes one choice with intents i0, i1 and so on.
     */
    private fun n(id: String, vararg next: String, end: Boolean = false, status: String = "routing", group: String = "g",
                  phase: String? = null, sources: List<String> = emptyList(), onEnter: List<String> = emptyList(),
                  choices: List<Choice> = next.mapIndexed { i, to -> ch(to, "i$i") }) =
        Node(id, group, phase, "T", "t", "s", sources, status, choices, onEnter, end)
    private fun ch(next: String, intent: String, action: String? = null) = Choice("L", intent, next, "ok", emptyList(), action)
    /**
     * Each start id becomes a protocol entry with id "p-" plus the start id.
     */
    private fun book(vararg nodes: Node, starts: List<String> = listOf("a")) = ProtocolBook(
        "1", false, "", emptyMap(), mapOf("s" to "S"),
        starts.map { ProtocolEntry("p-$it", "P", "", it) }, listOf(KnowledgeGroup("g", "G")),
        nodes.associateBy { it.id }, nodes.map { it.id }, emptyList(), emptyList()
    )

    @Test(expected = IllegalArgumentException::class)
    fun duplicateNodeIdAbortsParse() { ProtocolBook.parse(json(jn("a", ",\"end\":true") + "," + jn("a", ",\"end\":true"))) }

    @Test(expected = JSONException::class)
    fun missingRequiredKeyThrowsJsonException() { ProtocolBook.parse(json(jn("a", ",\"end\":true"), version = "")) }

    @Test fun parseDefaultsBlankAckActionAndPhase() {
        val b = ProtocolBook.parse(json(
            jn("a", ",\"phase\":\"\",\"choices\":[{\"label\":\"Tourniquet on\",\"intent\":\"yes\",\"next\":\"b\",\"ack\":\" \",\"action\":\"\"}]") +
                "," + jn("b", ",\"phase\":\"M\",\"end\":true")
        ))
        val c = b.node("a").choices.single()
        // A blank ack is replaced by "Okay." followed by the label.
        assertEquals("Okay. Tourniquet on.", c.ack)
        // An empty action and an empty phase both parse as null.
        assertNull(c.action)
        assertNull(b.node("a").phase)
        assertEquals("M", b.node("b").phase)
        // nodeOrder keeps the order in which nodes appear in the file.
        assertEquals(listOf("a", "b"), b.nodeOrder)
    }

    @Test fun validatorReportsEachProblem() {
        // Each defect is placed so that it produces exactly one message: a bad phase, a bad
        // onEnter, a bad action, a repeated intent, a missing target, a bad status, group or
        // source, no choices on a non-end node, a "verified" node without sources, a missing
        // start, and an unreachable node.
        val bad = book(
            n("a", "b", "c", "zz", phase = "Q", onEnter = listOf("dance"),
                choices = listOf(ch("b", "yes", action = "fly"), ch("c", "yes"), ch("zz", "no"))),
            n("b", status = "bogus", group = "nope", sources = listOf("s", "who")),
            n("c", end = true, status = "verified"),
            n("orphan", end = true),
            starts = listOf("a", "missing")
        )
        assertEquals(
            listOf(
                "a: bad phase Q", "a: unknown onEnter dance",
                "a: unknown action fly", "a: duplicate intent yes", "a: choice 'L' points to missing zz",
                "b: bad status bogus", "b: unknown group nope", "b: dead end (no choices and not an end node)",
                "b: unknown source who",
                "c: medical step without a source",
                "protocol p-missing: missing start missing",
                "orphan: unreachable from any protocol start",
            ).sorted(),
            ProtocolValidator.problems(bad).sorted()
        )
    }

    @Test fun cycleWithoutExitCannotFinish() {
        // a reaches end node c through b; d and e only loop into each other, so neither can reach
        // an end.
        val b = book(n("a", "b", "d"), n("b", "c"), n("c", end = true), n("d", "e"), n("e", "d"))
        assertEquals(listOf("d", "e"), ProtocolValidator.nodesThatCannotFinish(b))
    }

    @Test fun runnerStartChooseBackJumpStop() {
        val b = book(n("a", "b"), n("b", "c"), n("c", end = true), starts = listOf("a"))
        val r = ProtocolRunner(b)
        assertEquals("a", r.start("p-a").id)
        // At the start node, back has nowhere to go and returns null.
        assertNull(r.back())
        // Choosing a choice that does not belong to the current node throws.
        assertThrows(IllegalArgumentException::class.java) { r.choose(b.node("b").choices[0]) }
        assertEquals("b", r.choose(b.node("a").choices[0]).id)
        assertEquals("a", r.back()!!.id)
        assertFalse(r.canGoBack)
        r.jump("c")
        // jump records the node it left, so back returns to a.
        assertTrue(r.canGoBack)
        assertEquals("a", r.back()!!.id)
        r.jump("c")
        // start resets the history, so back is not possible after a restart.
        assertEquals("a", r.start("p-a").id)
        assertFalse(r.canGoBack)
        r.stop()
        assertNull(r.currentId)
        assertFalse(r.canGoBack)
    }

    @Test fun shippedBookIsConsistent() {
        // The path is relative to the working directory, so the test runs from the module
        // directory.
        val b = ProtocolBook.parse(File("src/main/assets/protocols.json").readText())
        assertEquals(emptyList<String>(), ProtocolValidator.problems(b))
        assertEquals(emptyList<String>(), ProtocolValidator.nodesThatCannotFinish(b))
        assertEquals("march", b.protocols.first().id)
        // Every hazard id the matcher can return must exist as a node in the shipped book.
        IntentMatcher.HAZARDS.forEach { (id, _) -> assertTrue(id, id in b.nodes) }
    }
}
