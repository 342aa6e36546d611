/*
 * Builds the home screen as one scrolling column over a background, reading its state from
 * MarchViewModel. Most actions go back to the view model, either by setting fields such as tab and
 * showHandoff or by calling startSession and readLocation; the call, text-toggle and tap-send
 * actions go to the caller through callbacks. HomeScreen keeps a single local flag, showGps: the
 * GPS card's button sets it and GpsDialog clears it. textStatus turns the text toggle, contact,
 * mode, queue and signal state into the one status line shown on the location-by-text card.
 */
package com.telveria.march.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telveria.march.MarchViewModel
import com.telveria.march.Tab
import com.telveria.march.location.Coords
import com.telveria.march.log.TimeFmt
import com.telveria.march.sms.LocationText
import com.telveria.march.sms.QueueStatus
import com.telveria.march.sms.TextMode

import java.time.ZoneId

/**
 * The front door. What matters on one screen, in the order it matters:
 *
 *  1. Network state + M.A.R.C.H. logo.
 *  2. ONE control that starts coaching or returns to it.
 *  3. The MARCH strip.
 *  4. The two fallbacks: GPS and location-by-text.
 *  5. Call: always one tap.
 *  6. Lower emphasis: doctor handoff.
 */
@Composable
fun HomeScreen(
    vm: MarchViewModel,
    onCall: () -> Unit,
    onToggleText: (Boolean) -> Unit,
    onTapSend: () -> Unit = {},
) {
    // Remembered local state rather than view model state, so it survives recomposition but resets
    // to closed whenever HomeScreen leaves composition.
    var showGps by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box so the scrolling column paints on top of it.
        MountainBackground()
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── 1. network status ─────────────────────────────────────────
            // The UPDATE pill appears only when the update card is allowed
            // and the updater wants a banner.
            val updateWanted = vm.updateCardAllowed && vm.updater.bannerWanted
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // When the UPDATE pill is shown, this pill drops its longer wording so both pills
                // and the signal label fit on one row; maxLines = 1 clips rather than wraps.
                Text(
                    if (updateWanted) {
                        "WORKS OFFLINE"
                    } else {
                        "WORKS OFFLINE: your data stays on this phone"
                    },
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF173A22))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = C.greenHi,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The weighted spacer takes all free width, pushing the update pill and the signal
                // label to the right edge.
                Spacer(Modifier.weight(1f))
                if (updateWanted) {
                    // Tapping only switches to the Settings tab; nothing is installed from here.
                    Text(
                        "UPDATE READY",
                        Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(C.amber)
                            .clickable { vm.tab = Tab.SETTINGS }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // inService is a nullable Boolean, so the when covers true, false and null without
                // an else; null means signal state is unknown and shows in the muted colour.
                val (t, c) = when (vm.inService) {
                    true -> "Signal" to C.greenHi
                    false -> "No service" to C.amber
                    null -> "Signal ?" to C.muted
                }
                Text(t, color = c, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(10.dp))

            // ── 2. logo ───────────────────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                PulseMark(Modifier.size(width = 44.dp, height = 34.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    "M.A.R.C.H.",
                    color = C.text,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
            }
            Text(
                "Massive bleeding · Airway · Respiration · Circulation · Hypothermia",
                color = C.text.copy(alpha = 0.85f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Text("by Sample Labs", color = C.muted, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))

            // Together with the 6dp spacer above, this leaves a 16dp gap before the rings.
            Spacer(Modifier.height(10.dp))
            // Side narrative beside the rings.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both side columns take weight 1f, so they split the width left beside the fixed
                // 190 orb equally and the orb stays centred.
                SideWords(listOf("PREPARE", "LEARN", "RESPOND", "SURVIVE"), Alignment.Start, Modifier.weight(1f))
                Orb(
                    letter = "M",
                    tier = if (vm.sessionActive) "RUNNING" else "READY",
                    size = 190,
                )
                SideWords(listOf("HELP", "UNTIL", "HELP", "ARRIVES"), Alignment.End, Modifier.weight(1f))
            }

            Spacer(Modifier.height(12.dp))

            // ── 3. the ONE control ────────────────────────────────────────
            if (vm.sessionActive) {
                // No stop button here: tapping returns to the First Aid tab.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(C.amber)
                        .clickable { vm.tab = Tab.FIRST_AID },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "COACHING IS RUNNING\nTAP TO RETURN",
                        color = Color.Black,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // Starts a session with the "march" argument; on a later composition where
                // vm.sessionActive reads true, this button is replaced by the amber return box
                // above.
                HoldToStartButton(
                    onStart = { vm.startSession("march") },
                )
            }

            Spacer(Modifier.height(14.dp))

            // ── 4. MARCH strip ────────────────────────────────────────────
            MarchStrip(vm.node?.phase)

            Spacer(Modifier.height(14.dp))

            // ── 5. fallbacks: GPS + alert-by-text ─────────────────────────
            // Side by side: two 50/50 cards.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onUpdate asks the view model for a fresh reading, while onShowCoords only opens
                // the coordinate dialog composed at the end of HomeScreen.
                GpsCard(
                    vm.fix, vm.gpsStatus, vm.now,
                    onUpdate = { vm.readLocation() },
                    onShowCoords = { showGps = true },
                    modifier = Modifier.weight(1f),
                )
                // Toggle changes go straight to the caller's onToggleText, not to the view model;
                // the status text is recomputed by textStatus on every composition.
                TextLocationCard(
                    vm.textToggle, textStatus(vm), onToggleText,
                    modifier = Modifier.weight(1f),
                )
            }

            // The spacer sits inside the condition, so no gap is left when the tap-send button is
            // hidden.
            if (vm.offerTapSend) {
                Spacer(Modifier.height(10.dp))
                TapSendButton(onTapSend)
            }

            Spacer(Modifier.height(14.dp))

            // ── 6. call: always one tap ───────────────────────────────────
            CallButton(vm.emergencyNumber, onCall)

            // The handoff link appears only when no session is running and an earlier incident
            // exists; it just sets vm.showHandoff, which this screen does not read itself.
            if (!vm.sessionActive && vm.incident != null) {
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = { vm.showHandoff = true }) {
                    Text("Doctor handoff from the last session")
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }

    // Composed outside the Box, after it, so the dialog is not part of the scrolling column.
    if (showGps) {
        GpsDialog(vm, onDismiss = { showGps = false })
    }
}

/** Shows the current fix in several coordinate formats. */
@Composable
fun GpsDialog(vm: MarchViewModel, onDismiss: () -> Unit) {
    // Reading fix once into a local val lets the null check below smart-cast it for every
    // coordinate line in this composition.
    val fix = vm.fix
    // The confirm button requests a new reading but does not dismiss, so the dialog stays open and
    // shows the new fix when vm.fix changes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Where you are",
                color = C.text,
                fontWeight = FontWeight.Black,
                fontSize = 22.sp,
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // With no fix yet, the dialog shows the view model's GPS status in amber, followed
                // by advice, instead of coordinates.
                if (fix == null) {
                    Text(vm.gpsStatus, color = C.amber, fontSize = 18.sp)
                    Text(
                        "GPS works with no cell signal. Go where you can see open sky and hold still. A first fix can take a few minutes.",
                        color = C.muted,
                    )
                } else {
                    Label("Decimal degrees")
                    Big("${Coords.latDD(fix.lat)}\n${Coords.lonDD(fix.lon)}")
                    Label("Degrees, decimal minutes")
                    Big("${Coords.latDDM(fix.lat)}\n${Coords.lonDDM(fix.lon)}")
                    Label("USNG (US search and rescue grid)")
                    // Coords.usng can return null, and then the fallback text is shown in its
                    // place.
                    Big(Coords.usng(fix.lat, fix.lon) ?: "Not available here")
                    // Accuracy is held in metres and shown in feet; the fix time appears both as a
                    // clock time in the phone's zone and as time elapsed since then, measured
                    // against vm.now.
                    Text(
                        "Accuracy +/- ${Coords.metersToFeet(fix.accuracyM)} ft. " +
                            "Fix taken ${TimeFmt.clock(fix.atMillis, ZoneId.systemDefault())} " +
                            "(${TimeFmt.elapsed(fix.atMillis, vm.now)} ago).",
                        color = C.muted,
                        fontSize = 13.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.readLocation() }) { Text("Update fix") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        containerColor = C.card,
    )
}

/**
 * Uppercased small caption; the top padding separates each coordinate group from the one above it.
 */
@Composable
private fun Label(s: String) =
    Text(
        s.uppercase(),
        Modifier.padding(top = 8.dp),
        color = C.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )

/**
 * The 26sp line height spaces the two-line latitude and longitude pairs evenly.
 */
@Composable
private fun Big(s: String) =
    Text(
        s,
        color = C.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 26.sp,
    )

/** Narrative words laid flat beside the rings, top to bottom. */
@Composable
private fun SideWords(
    words: List<String>,
    align: Alignment.Horizontal,
    modifier: Modifier,
) {
    // The modifier carries the caller's weight, and align pushes the words toward the outer edge
    // of the row.
    Column(modifier, horizontalAlignment = align) {
        words.forEach { w ->
            Text(
                w,
                color = C.text.copy(alpha = 0.45f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
    }
}

/** Status line for the location-by-text card. */
fun textStatus(vm: MarchViewModel): String = when {
    // Branches are checked in order and the first match wins, so the toggle and contact checks
    // must stay ahead of the mode checks. Example: toggle on, contact valid, TAP_TO_SEND, queue
    // IDLE and inService true gives the "call first" line; the same state with inService false or
    // null falls to the next branch.
    !vm.textToggle -> "Off. Sends ONE text to your contact when cell signal comes back."
    !vm.contactValid -> "Set an emergency contact in Settings"
    // inService == true is needed because inService is nullable; an unknown signal state does not
    // count as having signal.
    vm.textMode == TextMode.TAP_TO_SEND &&
        vm.queue.status == QueueStatus.IDLE && vm.inService == true ->
        "Armed (tap to send). You have signal now: call first."
    vm.textMode == TextMode.TAP_TO_SEND && vm.queue.status == QueueStatus.IDLE ->
        "Armed (tap to send). Alerts you when signal returns."
    // In tap-to-send mode, a queue that is neither IDLE nor QUEUED falls past the next two
    // branches to the queue's own status line.
    vm.textMode == TextMode.TAP_TO_SEND && vm.queue.status == QueueStatus.QUEUED ->
        "Waiting for signal. You'll get an alert to send it."
    vm.queue.status == QueueStatus.IDLE && vm.inService == true ->
        "Armed. You have signal now: call first."
    // Outside tap-to-send mode, any queue status other than IDLE goes to LocationText.statusLine,
    // formatted in the phone's time zone.
    vm.queue.status == QueueStatus.IDLE ->
        "Armed. Queues when an emergency starts."
    else -> LocationText.statusLine(vm.queue, ZoneId.systemDefault())
}
