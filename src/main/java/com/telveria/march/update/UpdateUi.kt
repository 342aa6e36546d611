/*
 * Two composables draw the app-update state held by an AppUpdater: a banner whose content follows
 * the updater's phase, and a settings block with the checks switch, the installed version and a
 * manual check. Both only read updater properties and pass taps back to updater methods such as
 * startUpdate, dismiss, cancel, check and setChecksEnabled, so no state is kept here. Colors come
 * from an UpdateColors argument that defaults to a fresh instance. The banner also needs a
 * non-null available update, which supplies the version name and notes used in its text.
 */
package com.telveria.march.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Two pieces:
 *   - UpdateBanner: the banner showing the current update phase.
 *   - UpdateSettingsSection: the on/off switch and the "check now" button.
 */

/**
 * The banner. Draws nothing unless the updater wants it shown and an
 * update is available; otherwise shows the text and buttons for the
 * current phase.
 */
@Composable
fun UpdateBanner(
    updater: AppUpdater,
    colors: UpdateColors = UpdateColors(),
    modifier: Modifier = Modifier,
) {
    // Both guards return before any layout is emitted, so a hidden banner takes no space; info is
    // non-null for every branch below.
    if (!updater.bannerWanted) return
    val info = updater.available ?: return
    val app = updater.config.appName

    // Modifier order matters here: the first padding is a margin outside the tinted card, clip
    // comes before background so the tint gets rounded corners, and the final 14dp padding insets
    // the content inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.tint)
            .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        // Every branch reads the same info captured above, so the version name matches across the
        // phase texts and buttons.
        when (updater.phase) {
            AppUpdater.Phase.DOWNLOADING -> {
                // Progress is treated as a 0 to 100 percent, so 45 is shown as "45%" and as 0.45
                // on the bar.
                Text(
                    "Downloading $app ${info.versionName}... ${updater.progress}%",
                    color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // The progress lambda is read by the indicator itself, which is how this Material3
                // overload takes its value.
                LinearProgressIndicator(
                    progress = { updater.progress / 100f },
                    modifier = Modifier.fillMaxWidth().height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = colors.accent, trackColor = Color.White,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reassurance while the download runs.
                    Text(
                        "Keep using $app. Your things stay put.",
                        color = colors.muted, fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    // Cancel is the only action offered while downloading; the download keeps
                    // running in the background of this text.
                    TextButton(onClick = { updater.cancel() }) {
                        Text("Cancel", color = colors.muted)
                    }
                }
            }

            AppUpdater.Phase.VERIFYING -> {
                Text(
                    "Checking the download is genuine...",
                    color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // No progress argument is passed, so this indicator is indeterminate: verification
                // has no percentage to show.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = colors.accent, trackColor = Color.White,
                )
            }

            AppUpdater.Phase.READY_TO_INSTALL -> {
                // The verified file is ready; the install screen comes next.
                Text(
                    "Tap Update on the next screen",
                    color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "Your settings, emergency contact and incident log all stay.",
                    color = colors.muted, fontSize = 14.sp, lineHeight = 19.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Install uses startUpdate, the same call as "Update now" and "Try again"; which
                // step it takes is decided inside AppUpdater, not here.
                Button(
                    onClick = { updater.startUpdate() },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                ) { Text("Install ${app} ${info.versionName}") }
            }

            AppUpdater.Phase.NEEDS_PERMISSION -> {
                Text(
                    "One-time step",
                    color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "Let $app install its own updates: turn on \"Allow from this source\", then come back here.",
                    color = colors.muted, fontSize = 14.sp, lineHeight = 19.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button hands off to openInstallPermissionScreen; the text asks the user
                    // to come back afterwards, and nothing here reacts to their return.
                    Button(
                        onClick = { updater.openInstallPermissionScreen() },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                        content = UpdateUiComposableSingletons.openSettingsButton,
                    )
                    // Later calls dismiss, the same exit as in the failed and available phases.
                    TextButton(onClick = { updater.dismiss() }) {
                        Text("Later", color = colors.muted)
                    }
                }
            }

            AppUpdater.Phase.FAILED -> {
                // A blank or whitespace-only status falls back to the fixed message, so the
                // failure card never shows an empty line.
                Text(
                    updater.status.ifBlank { "The update didn't finish. Nothing changed." },
                    color = colors.text, fontSize = 14.sp, lineHeight = 19.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retry calls startUpdate again rather than a separate retry method.
                    TextButton(onClick = { updater.startUpdate() }) {
                        Text("Try again", color = colors.accent, fontWeight = FontWeight.Bold)
                    }
                    TextButton(onClick = { updater.dismiss() }) {
                        Text("Later", color = colors.muted)
                    }
                }
            }

            else -> {
                // Any other phase: an update is available.
                Text(
                    "$app ${info.versionName} is ready",
                    color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                // The "What's new" line is skipped for blank notes, so no empty label appears.
                if (info.notes.isNotBlank()) {
                    Text(
                        "What's new: ${info.notes}",
                        color = colors.muted, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
                // The mobile-data warning appears only when isMetered is true.
                if (updater.isMetered) {
                    val s = UpdateLogic.sizeLabel(info.sizeBytes)
                    // If sizeLabel returns an empty string, the sentence uses the fixed size
                    // wording instead, so the text stays complete.
                    Text(
                        "You're on mobile data. The update is " +
                            "${s.ifEmpty { "about 55 MB" }}, so Wi-Fi is better.",
                        color = colors.accent, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Update now and Later share one row with 8dp between them, centred
                    // vertically.
                    Button(
                        onClick = { updater.startUpdate() },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                    ) { Text("Update now") }
                    TextButton(onClick = { updater.dismiss() }) {
                        Text("Later", color = colors.muted)
                    }
                }
            }
        }
    }
}

/**
 * The update controls: on/off, the installed version, and a manual check.
 */
@Composable
fun UpdateSettingsSection(
    updater: AppUpdater,
    colors: UpdateColors = UpdateColors(),
) {
    // The app name comes from the updater's config so the privacy text below names the same app as
    // the banner.
    val app = updater.config.appName
    // A switch beside a clear label; tapping the whole row toggles it.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable { updater.setChecksEnabled(!updater.enabled) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the remaining width, which pushes the switch to the row's
        // end.
        Text(
            "Check for updates", color = colors.text, fontSize = 16.sp,
            modifier = Modifier.weight(1f),
        )
        // The row click negates enabled while the switch passes its new value; both go through
        // setChecksEnabled, so there is one place that changes the setting.
        Switch(
            checked = updater.enabled,
            onCheckedChange = { updater.setChecksEnabled(it) },
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
        )
    }

    // Installed version and what a check sends.
    Text(
        "You have version ${updater.installedVersionName} (${updater.installedVersionCode}).",
        color = colors.text, fontSize = 14.sp,
    )
    // This privacy wording is fixed text and is not built from what check actually sends.
    Text(
        "When you're online, $app only asks our server which version is " +
            "newest. Nothing about you, your location or your contacts is " +
            "sent. Every first-aid step works with no signal.",
        color = colors.muted, fontSize = 13.sp, lineHeight = 18.sp,
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
        // force = true marks this as a check the user asked for, as opposed to one the updater
        // starts on its own.
        TextButton(onClick = { updater.check(force = true) }) {
            Text("Check now", color = colors.accent, fontWeight = FontWeight.Bold)
        }
        // Offer an install directly here if one is already waiting and
        // updates are not held.
        val a = updater.available
        // The shortcut needs all three conditions: a known update, the phase exactly AVAILABLE,
        // and updates not held. Downloading, failed or other phases never show it here. Keeping
        // available in the local a holds the null-checked value for the label.
        if (a != null && updater.phase == AppUpdater.Phase.AVAILABLE && !updater.held) {
            TextButton(onClick = { updater.startUpdate() }) {
                Text("Update to ${a.versionName}", color = colors.accent,
                    fontWeight = FontWeight.Bold)
            }
        }
    }

    // The same status string that the banner shows on failure is repeated here whenever it is not
    // blank.
    if (updater.status.isNotBlank()) {
        Text(updater.status, color = colors.muted, fontSize = 13.sp)
    }

    // Say plainly why an install is waiting, if one is.
    if (updater.held) {
        // The explanation appears only while held is true, which is also the case in which the
        // install shortcut above is hidden.
        Text(
            "Updates wait while an emergency is running or a location text " +
                "is still waiting to go out.",
            color = colors.muted, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}
