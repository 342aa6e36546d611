/*
 * Checks how IntentMatcher maps heard text to a Heard result for one node. Choice keywords and
 * yes/no synonyms come first; then negation, clause breaks, ambiguity, global commands and
 * hazards. It also checks text normalizing and the options prompt. The helpers build bare choices
 * and nodes, so each result depends only on labels, intents and keywords.
 */
package com.telveria.march.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class IntentMatcherTest {
    /**
     * Each test choice leads to "x" with ack "ok" and no action.
     */
    private fun c(label: String, intent: String, vararg kw: String) = Choice(label, intent, "x", "ok", kw.toList(), null)
    private fun node(vararg cs: Choice) = Node("n", "g", null, "T", "t", "s", emptyList(), "routing", cs.toList(), emptyList(), false)

    private val yes = c("Yes: breathing", "yes", "breathing")
    private val no = c("No", "no", "gasping")
    private val yesNo = node(yes, no)
    private val bleed = c("Bleeding", "bleed", "blood")
    private val back = c("Back injury", "spine", "back")
    private val wounds = node(bleed, back)
    private val unsure = c("Not sure", "unsure")

    private fun m(text: String, n: Node) = IntentMatcher.match(text, n)

    @Test fun synonymsAndKeywordsPick() {
        // "Yeah" is not a keyword but counts as the yes intent. The result keeps the original
        // text, case included.
        assertEquals(Heard.Pick(yes, "Yeah"), m("Yeah", yesNo))
        assertEquals(Heard.Pick(no, "nope"), m("nope", yesNo))
        assertEquals(Heard.Pick(bleed, "lots of blood"), m("lots of blood", wounds))
        // one choice: both affirmative and next words advance
        val only = c("Continue", "next")
        // A node with a single choice takes both an affirmative word and a word like "got it" as
        // that choice.
        assertEquals(Heard.Pick(only, "yes"), m("yes", node(only)))
        assertEquals(Heard.Pick(only, "got it"), m("got it", node(only)))
    }

    @Test fun negationCreditsNoAndStopsAtClauseBreaks() {
        // A negated keyword of the yes choice counts for the node's no choice.
        assertEquals(Heard.Pick(no, "he is not breathing"), m("he is not breathing", yesNo))
        assertEquals(Heard.Pick(no, "no"), m("no", yesNo))
        // a negated No keyword credits nothing
        assertEquals(Heard.Unknown("not gasping"), m("not gasping", yesNo))
        // no No choice here: negated keyword credits nothing; a clause break ends the negation
        assertEquals(Heard.Unknown("it isn't blood"), m("it isn't blood", wounds))
        // The comma ends the leading "no", so "bleeding" still counts for the bleed choice.
        assertEquals(Heard.Pick(bleed, "no, but it's bleeding"), m("no, but it's bleeding", wounds))
        // negation reaches only three tokens back
        assertEquals(Heard.Pick(yes, "not that he is breathing"), m("not that he is breathing", yesNo))
    }

    @Test fun twoChoicesHitIsAmbiguous() {
        // Both choices are listed in the node's order, not in the order they were heard.
        assertEquals(Heard.Ambiguous(listOf(bleed, back), "back and blood"), m("back and blood", wounds))
    }

    @Test fun globalsWhenNoChoiceMatched() {
        // "go back" binds both words, so the choice keyword "back" does not fire
        assertEquals(Heard.Global(Command.BACK, "go back"), m("go back", wounds))
        // "back" on its own is the choice keyword, not the BACK command.
        assertEquals(Heard.Pick(back, "back"), m("back", wounds))
        assertEquals(Heard.Global(Command.REPEAT, "say again"), m("say again", wounds))
        assertEquals(Heard.Global(Command.QUIET, "be quiet"), m("be quiet", wounds))
        assertEquals(Heard.Global(Command.HELP, "what do I do"), m("what do I do", wounds))
        // A node that offers an "unsure" choice takes "help" as that choice, not as the HELP
        // command.
        assertEquals(Heard.Pick(unsure, "help"), m("help", node(bleed, unsure)))
    }

    @Test fun hazardThenUnknown() {
        // Hazard words are checked after choices and globals; the result holds the hazard node id
        // and the unchanged text.
        assertEquals(Heard.Hazard("hz-snake", "There's a rattlesnake!"), m("There's a rattlesnake!", wounds))
        assertEquals(Heard.Unknown("purple elephant"), m("purple elephant", wounds))
        // Text made only of punctuation is Unknown, not an error.
        assertEquals(Heard.Unknown("?!"), m("?!", wounds))
    }

    @Test fun normalizeStraightensPunctuatesAndCollapses() {
        // The curly apostrophe becomes straight, case is lowered, the comma and hyphen become
        // spaces, "!!" is dropped, and spaces are collapsed and trimmed.
        assertEquals("it's bleeding a lot", IntentMatcher.normalize("  It\u2019s   BLEEDING,a-lot!! "))
        // Single curly quotes become straight apostrophes and are kept.
        assertEquals("'ok'", IntentMatcher.normalize("\u2018OK\u2019"))
    }

    @Test fun optionsPromptForms() {
        assertEquals("Say yes or no, or tap a button.", IntentMatcher.optionsPrompt(yesNo))
        assertEquals("Say next when you're ready, or tap the button.", IntentMatcher.optionsPrompt(node(bleed)))
        assertEquals(
            "Say Bleeding, Back injury or Not sure. Or tap a button.",
            IntentMatcher.optionsPrompt(node(c("Bleeding: heavy", "a"), back, unsure))
        )
    }
}
