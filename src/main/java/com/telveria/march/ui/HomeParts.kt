package com.telveria.march.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telveria.march.location.Coords
import com.telveria.march.log.TimeFmt
import com.telveria.march.sms.Fix

/** Red "CALL <number>" button; [large] makes it taller with bigger text. */
@Composable
fun CallButton(number: String, onCall: () -> Unit, modifier: Modifier = Modifier, large: Boolean = false) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = if (large) 76.dp else 60.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(C.red)
            .clickable { onCall() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Phone, null, Modifier.size(if (large) 30.dp else 24.dp), tint = Color.White)
        Spacer(Modifier.width(10.dp))
        Text(
            "CALL $number",
            color = Color.White,
            fontSize = if (large) 26.sp else 20.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/** Press and hold for two seconds to start; a ring fills while the press lasts. */
@Composable
fun HoldToStartButton(onStart: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { Animatable(0f) }
    val start = rememberUpdatedState(onStart)
    Box(
        Modifier
            .size(170.dp)
            .clip(CircleShape)
            .background(C.stepBg)
            .pointerInput(Unit) {
                detectTapGestures(onPress = { offset ->
                    holdToStartPress(haptic, context, scope, progress, start, offset)
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = 10.dp.toPx()
            val arcSize = Size(size.width - w, size.height - w)
            val topLeft = Offset(w / 2, w / 2)
            drawArc(C.redDeep, 0f, 360f, false, topLeft, arcSize, style = Stroke(w))
            drawArc(C.red, -90f, 360f * progress.value, false, topLeft, arcSize, style = Stroke(w, cap = StrokeCap.Round))
        }
        Text(
            "HOLD\n2 SECONDS\nTO START",
            color = C.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
    }
}

/** One-shot vibration; does nothing on a phone without a vibrator. */
fun vibrate(context: Context, ms: Long) {
    runCatching {
        val v = context.getSystemService(Vibrator::class.java)
        if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/** The letters M A R C H; the current phase's letter is marked. */
@Composable
fun MarchStrip(phase: String?, active: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("M", "A", "R", "C", "H").forEach { l ->
            val current = l == phase
            val (bg, edge, fg) = when {
                current && active -> Triple(C.red, C.red, Color.White)
                current -> Triple(C.cardHi, C.amber, C.amber)
                else -> Triple(C.card, C.border, C.muted)
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .border(2.dp, edge, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { Text(l, color = fg, fontSize = 24.sp, fontWeight = FontWeight.Black) }
        }
    }
}

/** Card with the current coordinates (or the GPS status), the fix's age and two actions. */
@Composable
fun GpsCard(
    fix: Fix?,
    status: String,
    now: Long,
    onUpdate: () -> Unit,
    onShowCoords: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(C.card)
            .border(1.dp, C.border, RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        Text("GPS", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (fix != null) {
            Text("${Coords.latDD(fix.lat)}\n${Coords.lonDD(fix.lon)}", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${TimeFmt.elapsed(fix.atMillis, now)} ago", color = C.muted, fontSize = 12.sp)
        } else {
            Text(status, color = C.amber, fontSize = 14.sp)
        }
        Spacer(Modifier.height(6.dp))
        CardAction("READ ALOUD", onUpdate)
        CardAction("SHOW COORDINATES", onShowCoords)
    }
}

@Composable
private fun CardAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onClick() }.padding(vertical = 8.dp),
        color = C.amber,
        fontSize = 13.sp,
        fontWeight = FontWeight.Black,
    )
}

/** Card with the text-my-location switch and its status line. */
@Composable
fun TextLocationCard(on: Boolean, status: String, onToggle: (Boolean) -> Unit, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(C.card)
            .border(1.dp, if (on) C.green else C.border, RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TEXT MY LOCATION", Modifier.weight(1f), color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Switch(
                checked = on,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.green),
            )
        }
        Text(status, color = C.text, fontSize = 13.sp)
    }
}

/** Amber full-width button that opens the location text. */
@Composable
fun TapSendButton(onTapSend: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(C.amber)
            .clickable { onTapSend() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Sms, null, tint = Color.Black)
        Spacer(Modifier.width(10.dp))
        Text("SEND MY LOCATION", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
}

/** Art placeholder: a solid circle with the letter and the tier word. */
@Composable
fun Orb(letter: String, tier: String, size: Int) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(C.redDeep),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(letter, color = C.text, fontSize = (size / 3).sp, fontWeight = FontWeight.Black)
            Text(tier, color = C.amber, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
    }
}

/** Art placeholder: a small solid red mark. */
@Composable
fun PulseMark(modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(C.red))
}

/** Art placeholder: one dim triangle along the bottom of the screen. */
@Composable
fun MountainBackground() {
    Canvas(Modifier.fillMaxSize()) {
        val p = Path().apply {
            moveTo(0f, size.height)
            lineTo(size.width * 0.6f, size.height * 0.7f)
            lineTo(size.width, size.height)
            close()
        }
        drawPath(p, C.cardHi.copy(alpha = 0.6f))
    }
}
