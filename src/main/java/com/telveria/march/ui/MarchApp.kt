package com.telveria.march.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telveria.march.MarchViewModel
import com.telveria.march.Tab
import com.telveria.march.sms.LocationText
import com.telveria.march.sms.TextMode
import com.telveria.march.update.UpdateBanner
import com.telveria.march.update.UpdateColors
import com.telveria.march.update.UpdateSettingsSection

import java.time.ZoneId
import kotlin.math.roundToInt

/** The app's root: disclaimer, then the handoff report or the tab screens. */
@Composable
fun MarchApp(vm: MarchViewModel, actions: AppActions) {
    Box(Modifier.fillMaxSize().background(C.bg).systemBarsPadding()) {
        when {
            !vm.disclaimerAccepted -> Disclaimer(vm) {
                vm.acceptDisclaimer()
                actions.requestBasePermissions()
            }
            vm.showHandoff -> Handoff(vm, actions)
            else -> Column(Modifier.fillMaxSize()) {
                if (vm.updateCardAllowed) UpdateBanner(vm.updater)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (vm.tab) {
                        Tab.HOME -> HomeScreen(vm, actions.call, actions.toggleText, actions.tapSend)
                        Tab.FIRST_AID -> FirstAidScreen(vm, actions.call, actions.tapSend)
                        Tab.KNOWLEDGE -> KnowledgeScreen(vm)
                        Tab.SETTINGS ->
                            if (vm.locked) Text("Unlock the phone to open Settings.", Modifier.padding(24.dp), color = C.muted, fontSize = 16.sp)
                            else Settings(vm, actions)
                    }
                }
                BottomBar(vm, actions)
            }
        }
    }
}

@Composable
private fun BottomBar(vm: MarchViewModel, actions: AppActions) {
    NavigationBar(containerColor = C.card, windowInsets = WindowInsets(0)) {
        TabItem(vm.tab == Tab.HOME, Icons.Filled.Home, "Home") { vm.tab = Tab.HOME }
        TabItem(vm.tab == Tab.FIRST_AID, Icons.Filled.MedicalServices, "First Aid") { vm.tab = Tab.FIRST_AID }
        TabItem(vm.tab == Tab.KNOWLEDGE, Icons.AutoMirrored.Filled.MenuBook, "Knowledge") { vm.tab = Tab.KNOWLEDGE }
        TabItem(vm.tab == Tab.SETTINGS, Icons.Filled.Settings, "Settings") { actions.openSettings() }
    }
}

@Composable
private fun RowScope.TabItem(
    selected: Boolean, icon: ImageVector, label: String, onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label, fontWeight = FontWeight.Bold) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Color.White, selectedTextColor = C.text, indicatorColor = C.redDeep,
            unselectedIconColor = C.muted, unselectedTextColor = C.muted,
        ),
    )
}

/** Wide rounded button used on the disclaimer and handoff screens. */
@Composable
private fun BigButton(label: String, bg: Color, fg: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.heightIn(min = 60.dp).clip(RoundedCornerShape(16.dp)).background(bg)
            .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = fg, fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center) }
}

@Composable
private fun Disclaimer(vm: MarchViewModel, onAccept: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("M.A.R.C.H.", color = C.text, fontSize = 40.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        Text("In an emergency, call ${vm.emergencyNumber} first.", color = C.redHi, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))
        Text(
            "This app coaches a bystander through first aid until help arrives.",
            color = C.text, fontSize = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "It is not a medical record and not a substitute for professional care.",
            color = C.text, fontSize = 18.sp,
        )
        Spacer(Modifier.height(24.dp))
        BigButton("I UNDERSTAND", C.red, Color.White, Modifier.fillMaxWidth(), onAccept)
    }
}

@Composable
private fun Handoff(vm: MarchViewModel, actions: AppActions) {
    val report = vm.handoff()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("DOCTOR HANDOFF", color = C.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text("Bystander care log, not a medical record.", color = C.muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        if (report == null) {
            Text("No care log yet.", color = C.muted, fontSize = 16.sp)
        } else {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.card)
                    .border(1.dp, C.border, RoundedCornerShape(16.dp)).padding(14.dp),
            ) {
                report.lines.forEach { Text(it, color = C.text, fontSize = 16.sp, modifier = Modifier.padding(vertical = 2.dp)) }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BigButton("READ ALOUD", C.amber, Color.Black, Modifier.weight(1f)) { vm.readHandoff() }
                BigButton("STOP", C.cardHi, C.text, Modifier.weight(1f)) { vm.stopVoice() }
                BigButton("SHARE", C.cardHi, C.text, Modifier.weight(1f)) { actions.share(report.shareText) }
            }
        }
        Spacer(Modifier.height(8.dp))
        BigButton("CLOSE", C.cardHi, C.text, Modifier.fillMaxWidth()) { vm.showHandoff = false }
    }
}

@Composable
private fun Settings(vm: MarchViewModel, actions: AppActions) {
    var name by rememberSaveable { mutableStateOf(vm.contactName) }
    var number by rememberSaveable { mutableStateOf(vm.contactNumber) }
    var me by rememberSaveable { mutableStateOf(vm.myName) }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = C.amber, focusedLabelColor = C.amber, cursorColor = C.amber,
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("SETTINGS", color = C.text, fontSize = 28.sp, fontWeight = FontWeight.Black)

        SectionTitle("Emergency contact")
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(),
            label = MarchAppComposableSingletons.contactNameLabel, singleLine = true, colors = fieldColors,
        )
        OutlinedTextField(
            number, { number = it }, Modifier.fillMaxWidth(),
            label = MarchAppComposableSingletons.contactPhoneLabel, singleLine = true, colors = fieldColors,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        OutlinedTextField(
            me, { me = it }, Modifier.fillMaxWidth(),
            label = MarchAppComposableSingletons.yourNameLabel, singleLine = true, colors = fieldColors,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = { vm.saveContact(name, number, me) }, content = MarchAppComposableSingletons.saveButton)

        Spacer(Modifier.height(12.dp))
        SectionTitle("Texting")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Text my location when signal comes back", Modifier.weight(1f), color = C.text, fontSize = 16.sp)
            Switch(
                checked = vm.textToggle, onCheckedChange = actions.toggleText,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.green),
            )
        }
        val mode = when (vm.textMode) {
            TextMode.AUTO -> "Sends the text on its own when signal comes back."
            TextMode.TAP_TO_SEND -> "Tap to send: you get an alert and send the text with one tap."
            TextMode.NO_CONTACT -> "No contact number set, so no text can be sent."
        }
        Text(mode, color = C.muted, fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        Text("PREVIEW", color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(
            vm.previewText(),
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.card).padding(10.dp),
            color = C.text, fontSize = 14.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(LocationText.statusLine(vm.queue, ZoneId.systemDefault()), color = C.muted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { actions.tapSend() }, content = MarchAppComposableSingletons.sendNowButton)
            OutlinedButton(onClick = { vm.resetText() }, content = MarchAppComposableSingletons.resetQueueButton)
        }

        Spacer(Modifier.height(12.dp))
        SectionTitle("Voice")
        Text(
            if (vm.voiceName.isBlank()) "No offline voice selected." else "Voice: ${vm.voiceName}",
            color = C.text, fontSize = 15.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.nextVoice() }, content = MarchAppComposableSingletons.nextVoiceButton)
            OutlinedButton(onClick = { vm.testVoice() }, content = MarchAppComposableSingletons.testButton)
        }
        Text("Speech rate: ${(vm.speechRate * 100).roundToInt()}%", color = C.text, fontSize = 15.sp)
        Slider(
            value = vm.speechRate, onValueChange = { vm.setRate(it) }, valueRange = 0.5f..1.5f,
            colors = SliderDefaults.colors(thumbColor = C.amber, activeTrackColor = C.amber),
        )

        Spacer(Modifier.height(12.dp))
        SectionTitle("Permissions")
        PermissionLine("Microphone", vm.hasMic)
        PermissionLine("Location", vm.hasLocation)
        PermissionLine("Text messages", vm.hasSms)
        PermissionLine("Notifications", vm.hasNotifications)
        OutlinedButton(onClick = { actions.requestBasePermissions() }, content = MarchAppComposableSingletons.askAgainButton)

        Spacer(Modifier.height(12.dp))
        SectionTitle("Updates")
        UpdateSettingsSection(vm.updater, UpdateColors(text = C.text, muted = C.muted))
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun PermissionLine(what: String, allowed: Boolean) {
    Text(
        "$what: ${if (allowed) "allowed" else "not allowed"}",
        color = if (allowed) C.greenHi else C.amber, fontSize = 15.sp,
        modifier = Modifier.padding(vertical = 2.dp),
    )
}
