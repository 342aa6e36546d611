package com.telveria.march.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telveria.march.MarchViewModel
import com.telveria.march.location.Coords
import com.telveria.march.protocol.Choice
import com.telveria.march.protocol.ProtocolEntry

/** Starts a session for the chosen protocol. */
private fun startProtocolSession(vm: MarchViewModel, p: ProtocolEntry) {
    vm.startSession(p.id)
}

// ─── Step ──────────────────────────────────────────────────────────────────
@Composable
private fun StepScreen(vm: MarchViewModel, onCall: () -> Unit, onTapSend: () -> Unit) {
    // With no current node nothing is drawn, not even the END dialog; this return comes before any
    // remembered state is created.
    val node = vm.node ?: return
    // END asks for confirmation first.
    var confirmEnd by remember { mutableStateOf(false) }
    // The whole step scrolls, so long step text cannot push the choices and utility buttons off
    // screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Top bar: call button and END, which opens a confirmation.
        Row(verticalAlignment = Alignment.CenterVertically) {
            CallButton(vm.emergencyNumber, onCall, Modifier.weight(1f), true)
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier.heightIn(min = 64.dp).clip(RoundedCornerShape(18.dp)).background(C.cardHi)
                    .clickable { confirmEnd = true }.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("END", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(vertical = 20.dp)) }
        }
        Spacer(Modifier.height(8.dp))

        // MARCH strip for the current phase; not shown for scene steps.
        if (node.phase != null && node.phase != "S") MarchStrip(node.phase, active = true)

        Spacer(Modifier.height(8.dp))
        // Step body card.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(C.stepBg).border(2.dp, C.red, RoundedCornerShape(18.dp)).padding(16.dp),
        ) {
            // Phase "S" gets the SCENE label even though the strip above is hidden for it. A null
            // or unknown phase falls back to the node's group name in capitals.
            val phaseName = when (node.phase) {
                "M" -> "M · MASSIVE BLEEDING"; "A" -> "A · AIRWAY"; "R" -> "R · RESPIRATION"
                "C" -> "C · CIRCULATION"; "H" -> "H · HYPOTHERMIA"; "S" -> "SCENE"
                else -> node.group.uppercase()
            }
            Text(phaseName, color = C.redHi, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Text(node.title.uppercase(), color = C.redHi, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(4.dp)); StatusChip(node.status)
            Spacer(Modifier.height(10.dp))
            // Only the body text goes through vm.fill. The phase label and title are shown as
            // stored, apart from being uppercased.
            Text(vm.fill(node.text), color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            Spacer(Modifier.height(12.dp))
            // Tourniquet timer and scene check.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                TourniquetTimer(vm, Modifier.weight(1f)); SceneChip(vm.sceneChecked, Modifier.weight(1f))
            }
            if (vm.metronomeOn) { Spacer(Modifier.height(8.dp))
                Text("CPR BEAT ON: 110 per minute", color = C.amber, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(12.dp))
        // Choices; the first one is primary.
        node.choices.forEachIndexed { idx, c ->
            ChoiceButton(c, primary = idx == 0) { vm.choose(c) }
        }
        // End steps also offer the handoff summary.
        if (node.end) {
            // This Choice exists only to be drawn by ChoiceButton. Its click opens the handoff and
            // never calls vm.choose, so it never moves the session to another step.
            ChoiceButton(Choice("Open the handoff summary", "handoff", node.id, "", emptyList(), null), primary = false) { vm.setShowHandoff(true) }
        }

        Spacer(Modifier.height(6.dp))
        // Voice controls.
        VoiceBar(vm)

        Spacer(Modifier.height(10.dp))
        // Utility row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Only BACK passes vm.canGoBack. REPEAT and HANDOFF leave that argument at
            // SmallAction's default.
            SmallAction(Icons.Filled.ArrowBack, "BACK", Modifier.weight(1f), vm.canGoBack) { vm.back() }
            SmallAction(Icons.Filled.Replay, "REPEAT", Modifier.weight(1f)) { vm.repeat() }
            SmallAction(Icons.Filled.Description, "HANDOFF", Modifier.weight(1f)) { vm.setShowHandoff(true) }
        }

        Spacer(Modifier.height(10.dp))
        // Location readout; tapping it reads the location.
        val f = vm.fix
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.card)
                .clickable { vm.readLocation() }.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The USNG line is added only when Coords.usng returns non-null. Without a fix, the
            // GPS status text takes the place of the coordinates.
            val readout = if (f != null) {
                val u = Coords.usng(f.lat, f.lon)
                Coords.latDD(f.lat) + "  " + Coords.lonDD(f.lon) +
                    (if (u != null) "\nUSNG $u" else "")
            } else vm.gpsStatus
            Text(readout, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.VolumeUp, null, tint = C.text); Text(" READ", color = C.text, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(4.dp))
        // Tap-and-send shortcut, when offered.
        if (vm.offerTapSend) { TapSendButton(onTapSend); Spacer(Modifier.height(4.dp)) }
        // Status line.
        Text(textStatus(vm), color = C.muted, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
    }

    // End-of-session confirmation.
    if (confirmEnd) {
        // The dialog sits outside the scrolling Column, so it covers the screen no matter how far
        // it is scrolled. END NOW calls vm.endSession and then clears the flag. Tapping outside or
        // pressing KEEP GOING only clears the flag and leaves the session running.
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
