package com.telveria.march.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telveria.march.MarchViewModel

private object Palette {
    val bg = Color(0xFF080C12)
    val card = Color(0xFF101826); val cardHi = Color(0xFF16223A)
    val green = Color(0xFF22C55E); val greenHi = Color(0xFF4ADE80); val greenDeep = Color(0xFF0E2418)
    val amber = Color(0xFFF59E0B); val red = Color(0xFFEF4444); val blue = Color(0xFF3B82F6)
    val text = Color(0xFFE8EEF5); val muted = Color(0xFF8A97A7); val line = Color(0xFF223044)
}

@Composable
fun FirstAidApp(vm: MarchViewModel) { Box(Modifier.fillMaxSize().background(Palette.bg)) { Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) { Header(vm); Spacer(Modifier.height(8.dp)); TabsRow(vm); Spacer(Modifier.height(8.dp)); VoiceBar(vm); Spacer(Modifier.height(8.dp))
 // AnimatedContent is keyed on vm.tab, but the body must switch on t, the state it was handed.
 // That way the outgoing screen keeps drawing its own tab while the transition runs.
 AnimatedContent(targetState = vm.tab, label = "tab") { t -> Box(Modifier.fillMaxSize()) {
  when (t) { Tab.HOME -> HomeScreen(vm); Tab.GUIDE -> GuideScreen(vm); Tab.CPR -> CprScreen(); Tab.CHECKLISTS -> ChecklistsScreen(vm); Tab.KITS -> KitsScreen(vm); Tab.DRUGS -> DrugsScreen(vm); Tab.ABOUT -> AboutScreen() }
 } } } } }

@Composable private fun Header(vm: MarchViewModel) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("MARCH", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Black); Spacer(Modifier.width(8.dp)); Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.greenDeep).border(1.dp, Palette.green, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) { Text("FIRST AID", color = Palette.greenHi, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp) }; Spacer(Modifier.weight(1f))
  // This when is used as a value with no else branch, so it must cover every improvStatus case.
  // The scenario suffix is appended only when improvScenario is non-null.
  val (label, color) = when (vm.improvStatus) { RETURNING -> "Improvisation" + (vm.improvScenario?.let { ": $it" } ?: "") to Palette.greenHi; READY -> "Stock aid" to Palette.amber; GENERATING -> "Writing improvisation..." to Palette.muted }; Text(label, color = color, fontSize = 11.sp); Spacer(Modifier.width(6.dp)); Text("DEVELOPED BY EXAMPLE LABS", color = Palette.muted, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp) } }

@Composable private fun TabsRow(vm: MarchViewModel) { val tabs = listOf(Tab.HOME to "Home", Tab.GUIDE to "Guide", Tab.CPR to "CPR", Tab.CHECKLISTS to "Checklists", Tab.KITS to "Kits", Tab.DRUGS to "Drugs", Tab.ABOUT to "About")
 // The row scrolls sideways because seven tabs may not fit the width. In each tab, clip comes
 // before background and clickable so the fill and ripple keep the rounded shape, and padding
 // comes last so the whole padded area takes taps.
 Row(Modifier.horizontalScroll(rememberScrollState()).clip(RoundedCornerShape(12.dp)).background(Palette.card).padding(4.dp)) { tabs.forEach { (t, label) -> val on = vm.tab == t; Box(Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) Palette.green else Color.Transparent).clickable { vm.pickTab(t) }.padding(horizontal = 11.dp, vertical = 8.dp)) { Text(label, color = if (on) Color.Black else Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Black) } } } }

@Composable private fun VoiceBar(vm: MarchViewModel) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
  // Mic button colour reflects the current voice state
  val micColor = when { vm.listening -> Palette.green; vm.speaking -> Palette.amber; else -> Palette.cardHi }
  // The fill colour follows listening and speaking, while the icon follows only handsFree, so the
  // two can differ.
  Box(Modifier.size(64.dp).clip(CircleShape).background(micColor).clickable { vm.micTap() }, contentAlignment = Alignment.Center) { Icon(if (vm.handsFree) Icons.Filled.Mic else Icons.Filled.MicOff, "Talk", Modifier.size(34.dp), tint = Color.White) }
  Spacer(Modifier.width(10.dp))
  // Speaking is checked before listening here, and quiet only applies when neither is active.
  Column(Modifier.weight(1f)) { val state = when { vm.speaking -> "Speaking..."; vm.listening -> "Listening. Say yes, no, next, repeat, back, help."; vm.quiet -> "Voice paused. Tap the mic to talk."; else -> "Tap the mic to talk" }
   Text(state, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
   // Empty strings hide these lines entirely, so no blank row is left behind.
   if (vm.heardLine.isNotEmpty()) Text(vm.heardLine, color = Palette.greenHi, fontSize = 13.sp)
   if (vm.voiceNotice.isNotEmpty()) Text(vm.voiceNotice, color = Palette.amber, fontSize = 12.sp) }
  // The newline keeps the label on two fixed lines in both states.
  Text(if (vm.handsFree) "HANDS-FREE\nON" else "HANDS-FREE\nOFF", Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.toggleHandsFree() }.padding(8.dp), color = if (vm.handsFree) Palette.greenHi else Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Black)
 } }
