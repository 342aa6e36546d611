/*
 * The First Aid tab shows either a list of protocols or the current step of a running session,
 * chosen by vm.sessionActive. Every value shown is read from MarchViewModel: the list from
 * vm.book.protocols, the step from vm.node, and the timer, scene, voice and location data from
 * other properties. Taps go back to the view model as calls such as startSession, choose, back,
 * repeat, micTap, readLocation and endSession. The screen reads those properties again each time
 * it recomposes. Calling for help and tap-and-send are left to the callbacks the caller passes in.
 */
package com.telveria.march.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telveria.march.MarchViewModel
import com.telveria.march.protocol.ProtocolEntry
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.telveria.march.location.Coords
import com.telveria.march.protocol.Choice
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.MutableState
import com.telveria.march.log.TimeFmt
import java.time.ZoneId
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.ui.graphics.vector.ImageVector

/** The First Aid tab: the running step while a session is active, else the protocol list. */
@Composable
fun FirstAidScreen(vm: MarchViewModel, onCall: () -> Unit, onTapSend: () -> Unit) {
    // Only the step screen receives onTapSend; the protocol list gets just the call callback.
    if (vm.sessionActive) StepScreen(vm, onCall, onTapSend) else ProtocolList(vm, onCall)
}

/**
 * Builds a scrolling column with a large call button, a heading, a short instruction, and one
 * tappable row per protocol in vm.book.protocols order. An empty list leaves only the header parts
 * on screen.
 */
@Composable
private fun ProtocolList(vm: MarchViewModel, onCall: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // large = true selects the big variant of the call button on this screen.
        CallButton(vm.emergencyNumber, onCall, large = true)
        Spacer(Modifier.height(12.dp))
        Text("FIRST AID", color = C.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(6.dp))
        Text(
            "Injury? Start the full M.A.R.C.H. (scene check first). Medical problem with no injury? Go straight to it.",
            color = C.muted, fontSize = 14.sp
        )
        Spacer(Modifier.height(12.dp))
        // The first protocol is highlighted as the primary entry point.
        vm.book.protocols.forEachIndexed { i, p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 84.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (i == 0) C.stepBg else C.card)
                    .border(1.5.dp, if (i == 0) C.red else C.border, RoundedCornerShape(16.dp))
                    .clickable { startProtocolSession(vm, p) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title column take all width left over, which keeps START
                // pinned to the right edge however long the title is.
                Column(Modifier.weight(1f)) {
                    Text(p.title, color = C.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(p.subtitle, color = C.muted, fontSize = 13.sp)
                }
                // START uses the same index-0 rule as the row's background and border, so only the
                // first protocol gets the highlighted label colour.
                Text(
                    "START",
                    color = if (i == 0) C.redHi else C.amber,
                    fontSize = 16.sp, fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** Starts a session for the chosen protocol. */
private fun startProtocolSession(vm: MarchViewModel, p: ProtocolEntry) {
    // Only the protocol's id is passed on; nothing here checks whether a session is already
    // running.
    vm.startSession(p.id)
}

// ─── Step ──────────────────────────────────────────────────────────────────
@Composable
private fun StepScreen(vm: MarchViewModel, onCall: () -> Unit, onTapSend: () -> Unit) {
    // When a session is active but there is no node, nothing is drawn at all, not even the end
    // dialog.
    val node = vm.node ?: return
    // END asks for confirmation first.
    var confirmEnd by remember { mutableStateOf(false) }
    // The whole step view scrolls vertically, so long step text and many choices stay reachable on
    // small screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Top bar: call button and END, which opens a confirmation.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the call button fill the width that the END box does not use.
            CallButton(vm.emergencyNumber, onCall, Modifier.weight(1f), true)
            Spacer(Modifier.width(8.dp))
            // Tapping END does not end the session. It only sets confirmEnd, which opens the
            // dialog further down.
            Box(
                modifier = Modifier.heightIn(min = 64.dp).clip(RoundedCornerShape(18.dp)).background(C.cardHi)
                    .clickable { confirmEnd = true }.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("END", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(vertical = 20.dp)) }
        }
        // Gap between the top bar and the MARCH strip, which appears only for non-scene phases.
        Spacer(Modifier.height(8.dp))

        // MARCH strip for the current phase; not shown for scene steps.
        if (node.phase != null && node.phase != "S") MarchStrip(node.phase, active = true)

        Spacer(Modifier.height(8.dp))
        // Step body card.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(C.stepBg).border(2.dp, C.red, RoundedCornerShape(18.dp)).padding(16.dp),
        ) {
            // Maps one-letter phase codes to headings. A null or unknown phase falls back to the
            // node's group in upper case; for example, phase null with group "burns" shows
            // "BURNS".
            val phaseName = when (node.phase) {
                "M" -> "M · MASSIVE BLEEDING"; "A" -> "A · AIRWAY"; "R" -> "R · RESPIRATION"
                "C" -> "C · CIRCULATION"; "H" -> "H · HYPOTHERMIA"; "S" -> "SCENE"
                else -> node.group.uppercase()
            }
            Text(phaseName, color = C.redHi, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Text(node.title.uppercase(), color = C.redHi, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // The status chip sits right under the title, before the main instruction text.
            Spacer(Modifier.height(4.dp)); StatusChip(node.status)
            Spacer(Modifier.height(10.dp))
            // The step text goes through vm.fill before it is shown, so the string drawn can
            // differ from node.text.
            Text(vm.fill(node.text), color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            Spacer(Modifier.height(12.dp))
            // Tourniquet timer and scene check.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Both chips get weight 1f, so they split the row's width evenly.
                TourniquetTimer(vm, Modifier.weight(1f)); SceneChip(vm.sceneChecked, Modifier.weight(1f))
            }
            // The CPR line appears only while vm.metronomeOn is true. Its rate is fixed text and
            // is not read from the view model.
            if (vm.metronomeOn) { Spacer(Modifier.height(8.dp))
                Text("CPR BEAT ON: 110 per minute", color = C.amber, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        }

        // Each choice renders as a full-width button; tapping it hands that Choice to vm.choose.
        Spacer(Modifier.height(12.dp))
        // Choices; the first one is primary.
        node.choices.forEachIndexed { idx, c ->
            ChoiceButton(c, primary = idx == 0) { vm.choose(c) }
        }
        // End steps also offer the handoff summary.
        if (node.end) {
            // This Choice is built only to reuse ChoiceButton's look. Its click sets
            // vm.showHandoff and never goes through vm.choose.
            ChoiceButton(Choice("Open the handoff summary", "handoff", node.id, "", emptyList(), null), primary = false) { vm.showHandoff = true }
        }

        Spacer(Modifier.height(6.dp))
        // Voice controls.
        VoiceBar(vm)

        Spacer(Modifier.height(10.dp))
        // Utility row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // BACK is disabled when vm.canGoBack is false. REPEAT and HANDOFF are always enabled.
            SmallAction(Icons.Filled.ArrowBack, "BACK", Modifier.weight(1f), vm.canGoBack) { vm.back() }
            SmallAction(Icons.Filled.Replay, "REPEAT", Modifier.weight(1f)) { vm.repeat() }
            SmallAction(Icons.Filled.Description, "HANDOFF", Modifier.weight(1f)) { vm.showHandoff = true }
        }

        Spacer(Modifier.height(10.dp))
        // Location readout; tapping it reads the location.
        val f = vm.fix
        // The whole readout row is one tap target, so tapping the text or the READ label both call
        // vm.readLocation.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.card)
                .clickable { vm.readLocation() }.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a fix, the readout shows the latitude and longitude. Without one, it shows
            // vm.gpsStatus text instead.
            val readout = if (f != null) {
                // When Coords.usng returns null, the second USNG line is left out and only the
                // lat/lon line remains.
                val u = Coords.usng(f.lat, f.lon)
                // Two spaces separate the latitude and longitude strings on one line.
                Coords.latDD(f.lat) + "  " + Coords.lonDD(f.lon) +
                    (if (u != null) "\nUSNG $u" else "")
            } else vm.gpsStatus
            Text(readout, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The icon has no content description; the READ text beside it carries the meaning.
            Icon(Icons.Filled.VolumeUp, null, tint = C.text); Text(" READ", color = C.text, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(4.dp))
        // Tap-and-send shortcut, when offered.
        if (vm.offerTapSend) { TapSendButton(onTapSend); Spacer(Modifier.height(4.dp)) }
        // Status line.
        Text(textStatus(vm), color = C.muted, fontSize = 12.sp)
        // Bottom padding so the status line is not flush with the end of the scroll area.
        Spacer(Modifier.height(16.dp))
    }

    // End-of-session confirmation.
    if (confirmEnd) {
        // Dismissing the dialog or pressing KEEP GOING only clears the flag. END NOW calls
        // vm.endSession and then clears the flag.
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            title = { Text("End this session?") },
            text = { Text("Work through it instead to reach the END step and produce a handoff. This just closes the card.") },
            confirmButton = { TextButton(onClick = { vm.endSession(); confirmEnd = false }) { Text("END NOW") } },
            dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text("KEEP GOING") } },
            containerColor = C.card,
        )
    }
}

// Step screen: state of the end-session confirmation.
private fun getConfirmEnd(confirmEnd: MutableState<Boolean>): Boolean {
    // Reads the current value of the end-confirmation state passed in.
    return confirmEnd.value
}

/**
 * Writes the end-confirmation state; because it is a MutableState, a composable that reads it can
 * recompose.
 */
private fun setConfirmEnd(confirmEnd: MutableState<Boolean>, value: Boolean) {
    confirmEnd.value = value
}

// Closes the confirmation and ends the session.
private fun onConfirmEndSession(vm: MarchViewModel, confirmEnd: MutableState<Boolean>) {
    // The flag is cleared first, and the session is ended after that.
    setConfirmEnd(confirmEnd, false)
    vm.endSession()
}

// Time elapsed since the tourniquet went on, plus the clock time it was applied.
@Composable
private fun TourniquetTimer(vm: MarchViewModel, modifier: Modifier) {
    // since is null when there is no incident or no tourniquet time recorded. In that case the
    // timer shows "--:--" and hides the ON AT line.
    val since = vm.incident?.tourniquetAt
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, C.amber, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Timer, null,
            modifier = Modifier.size(30.dp),
            tint = C.amber,
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text("TOURNIQUET", color = C.amber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Elapsed time is computed against vm.now, not a local clock, so the count moves only
            // as vm.now moves.
            Text(
                if (since != null) TimeFmt.elapsed(since, vm.now) else "--:--",
                color = C.amber,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            // The application time is formatted in the device's default time zone.
            if (since != null) Text(
                "ON AT ${TimeFmt.clock(since, ZoneId.systemDefault())}",
                color = C.amber, fontSize = 11.sp,
            )
        }
    }
}

/** Bordered chip showing whether the scene has been checked; tinted green once it has. */
@Composable
private fun SceneChip(checked: Boolean, modifier: Modifier) {
    // One colour drives the border, the icon and both text lines, so the whole chip turns green
    // together once checked.
    val color = if (checked) C.greenHi else C.muted
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, color, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = color
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                if (checked) "SCENE CHECKED" else "SCENE NOT CHECKED",
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black
            )
            // Before the scene is checked, this line gives sample hazard words; after, it gives a
            // reminder to re-check.
            Text(
                if (checked) "Re-check every 5 min" else "Say \"snake\", \"fire\"...",
                color = color,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Draws a full-width button, at least 76dp tall, that shows only the choice's label. The primary
 * variant gets a fixed dark fill and an amber border.
 */
@Composable
private fun ChoiceButton(c: Choice, primary: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).heightIn(min = 76.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (primary) Color(0xFF263238) else C.card)
            .border(2.dp, if (primary) C.amber else C.border, RoundedCornerShape(16.dp))
            .clickable { onClick() }.padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Only c.label is read here; the Choice's other fields are ignored.
        Text(c.label, color = C.text, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Named colours used by VoiceBar; the other composables in this file take their colours from C
 * instead.
 */
private object Palette {
    val bg = Color(0xFF080C12)
    val card = Color(0xFF101826); val cardHi = Color(0xFF16223A)
    val green = Color(0xFF22C55E); val greenHi = Color(0xFF4ADE80); val greenDeep = Color(0xFF0E2418)
    val amber = Color(0xFFF59E0B); val red = Color(0xFFEF4444); val blue = Color(0xFF3B82F6)
    val text = Color(0xFFE8EEF5); val muted = Color(0xFF8A97A7); val line = Color(0xFF223044)
}

/**
 * Draws the voice row: a mic circle, a state column that takes the spare width, and a hands-free
 * toggle on the right.
 */
@Composable private fun VoiceBar(vm: MarchViewModel) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
  // Mic button colour reflects the current voice state
  val micColor = when { vm.listening -> Palette.green; vm.speaking -> Palette.amber; else -> Palette.cardHi }
  // Tapping the circle calls vm.micTap. The icon follows handsFree (Mic when on, MicOff when off),
  // while the fill colour follows listening and speaking, with listening checked first.
  Box(Modifier.size(64.dp).clip(CircleShape).background(micColor).clickable { vm.micTap() }, contentAlignment = Alignment.Center) { Icon(if (vm.handsFree) Icons.Filled.Mic else Icons.Filled.MicOff, "Talk", Modifier.size(34.dp), tint = Color.White) }
  Spacer(Modifier.width(10.dp))
  // State text checks speaking before listening, the reverse of the mic colour order. If both are
  // true, the circle is green but the text reads "Speaking...".
  Column(Modifier.weight(1f)) { val state = when { vm.speaking -> "Speaking..."; vm.listening -> "Listening. Say yes, no, next, repeat, back, help."; vm.quiet -> "Voice paused. Tap the mic to talk."; else -> "Tap the mic to talk" }
   Text(state, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
   // The heard line and the voice notice each appear only when their string is non-empty.
   if (vm.heardLine.isNotEmpty()) Text(vm.heardLine, color = Palette.greenHi, fontSize = 13.sp)
   if (vm.voiceNotice.isNotEmpty()) Text(vm.voiceNotice, color = Palette.amber, fontSize = 12.sp) }
  // The toggle's label and colour both follow vm.handsFree, and tapping it calls
  // vm.toggleHandsFree.
  Text(if (vm.handsFree) "HANDS-FREE\nON" else "HANDS-FREE\nOFF", Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.toggleHandsFree() }.padding(8.dp), color = if (vm.handsFree) Palette.greenHi else Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Black)
 } }

/**
 * Compact icon-over-label button; icon and label are dimmed when disabled.
 */
@Composable
private fun SmallAction(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // With enabled false, clickable ignores taps, but the button keeps its size and background.
    Column(
        modifier = modifier
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(C.cardHi)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When disabled, the muted colour at 40% alpha is shared by the icon and the label.
        val tint = if (enabled) C.text else C.muted.copy(alpha = 0.4f)
        Icon(icon, contentDescription = null, tint = tint)
        Text(label, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
