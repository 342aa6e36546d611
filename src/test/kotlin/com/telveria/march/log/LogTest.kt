/*
 * Checks TimeFmt's elapsed, spoken and clock forms, HandoffReport's lines, spoken summary and
 * share text, and Incident's JSON round trip and first-entry lookups. Times are epoch
 * milliseconds; clock times use UTC unless a zone is given, so epoch 0 reads 12:00 AM.
 */
package com.telveria.march.log

import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test
import java.time.ZoneId

class LogTest {
    private val utc = ZoneId.of("UTC")
    private val min = 60_000L
    /**
     * Builds a log entry whose text defaults to its kind.
     */
    private fun e(at: Long, kind: String, text: String = kind) = LogEntry(at, kind, text)

    @Test fun elapsedFormats() {
        // 125,000 ms is 2:05; 3,725,999 ms is 1:02:05.999, and the partial second is dropped.
        assertEquals("02:05", TimeFmt.elapsed(0, 125_000))
        assertEquals("1:02:05", TimeFmt.elapsed(0, 3_725_999))
        // A start after now gives 00:00, not a negative time.
        assertEquals("00:00", TimeFmt.elapsed(5_000, 0))
    }

    @Test fun spokenDurationWording() {
        assertEquals("less than a minute", TimeFmt.spokenDuration(0, 59_999))
        assertEquals("less than a minute", TimeFmt.spokenDuration(min, 0))
        assertEquals("1 minute", TimeFmt.spokenDuration(0, min))
        assertEquals("18 minutes", TimeFmt.spokenDuration(0, 18 * min))
        assertEquals("1 hour and 1 minute", TimeFmt.spokenDuration(0, 61 * min))
        // Whole hours keep "and 0 minutes" in the wording.
        assertEquals("2 hours and 0 minutes", TimeFmt.spokenDuration(0, 120 * min))
    }

    @Test fun clockUsesGivenZone() {
        assertEquals("12:00 AM", TimeFmt.clock(0, utc))
        assertEquals("1:05 PM", TimeFmt.clock(13 * 60 * min + 5 * min, utc))
        // New York is UTC-5 at epoch 0, so it reads 7:00 PM.
        assertEquals("7:00 PM", TimeFmt.clock(0, ZoneId.of("America/New_York")))
    }

    @Test fun handoffReportListsEveryEvent() {
        val steps = (1..10).map { e(it * 1000L, LogEntry.STEP, "step$it") }
        val inc = Incident(0, listOf(
            e(min, LogEntry.TOURNIQUET), e(2 * min, LogEntry.TOURNIQUET), e(3 * min, LogEntry.TOURNIQUET2),
            e(4 * min, LogEntry.CPR), e(5 * min, LogEntry.AED), e(6 * min, LogEntry.AED),
            e(7 * min, LogEntry.EPI, "Epinephrine given"), e(8 * min, LogEntry.NOTE, "bee sting"),
        ) + steps)
        // Now is 10 minutes after the start, so the tourniquet at minute 1 shows 09:00.
        val r = HandoffReport.build(inc, 10 * min, utc, "47.60620 N")
        // Only the first TOURNIQUET entry is reported, while both AED entries count as prompts.
        // Steps follow the order of the entry list, not time order, so the note at minute 8 comes
        // before the steps at 1 to 10 seconds.
        assertEquals(listOf(
            "Started 12:00 AM (10:00 ago)",
            "TOURNIQUET ON 12:01 AM (09:00)",
            "SECOND TOURNIQUET 12:03 AM (07:00)",
            "CPR started 12:04 AM (06:00)",
            "AED used (2 prompts)",
            "Epinephrine given 12:07 AM",
            "Location: 47.60620 N",
            "Steps:",
            "12:08 AM  bee sting",
        ) + (1..10).map { "12:00 AM  step$it" }, r.lines)
        assertTrue(r.spoken, r.spoken.startsWith("Handoff summary. Care started at 12:00 AM, 10 minutes ago. Tourniquet on at 12:01 AM. That is 9 minutes."))
        // The spoken form names only the last eight steps, step3 to step10, and leaves notes out.
        assertTrue(r.spoken, r.spoken.endsWith("Steps taken: step3. step4. step5. step6. step7. step8. step9. step10."))
        assertFalse(r.spoken, r.spoken.contains("step2.") || r.spoken.contains("bee sting"))
        // The share text is a fixed header line, then every line, each ending in a newline.
        assertEquals("M.A.R.C.H. handoff (bystander care log, not a medical record)\n" + r.lines.joinToString("\n") + "\n", r.shareText)
    }

    @Test fun handoffReportMinimal() {
        val r = HandoffReport.build(Incident(0, listOf(e(0, LogEntry.AED))), 30_000, utc, null)
        // 30 s reads 00:30; one AED entry gives "1 prompt"; a null location adds no Location line;
        // the Steps heading stays even with no steps.
        assertEquals(listOf("Started 12:00 AM (00:30 ago)", "AED used (1 prompt)", "Steps:"), r.lines)
        assertEquals("Handoff summary. Care started at 12:00 AM, less than a minute ago. A E D used.", r.spoken)
    }

    @Test fun incidentJsonRoundTripAndFirstEntryWins() {
        val inc = Incident(42, listOf(e(5, LogEntry.TOURNIQUET, "TQ \"left\" leg"), e(9, LogEntry.TOURNIQUET), e(7, "custom")))
        // The round trip must also survive quotes inside entry text.
        assertEquals(inc, Incident.fromJson(inc.toJson()))
        // Of the two tourniquet entries, the one listed first (at 5) gives tourniquetAt.
        assertEquals(5L, inc.tourniquetAt)
        assertNull(inc.cprStartedAt)
        // A JSON object without the entry list fails, and so does text that is not JSON.
        assertThrows(JSONException::class.java) { Incident.fromJson("{\"startedAt\":1}") }
        assertThrows(JSONException::class.java) { Incident.fromJson("not json") }
    }
}
