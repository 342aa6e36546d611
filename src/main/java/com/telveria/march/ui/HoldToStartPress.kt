/*
 * Runs as the handler for a single press. The fill is launched in the caller's scope, so it keeps
 * running while this function waits for release. After release, the function checks whether the
 * fill had already finished.
 */
package com.telveria.march.ui

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fills the progress over two seconds while pressed; when full, gives feedback and calls start.
// Releasing early cancels the fill and animates the progress back to zero.
internal suspend fun PressGestureScope.holdToStartPress(
    haptic: HapticFeedback,
    context: Context,
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    start: State<() -> Unit>,
    offset: Offset
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    vibrate(context, 30)
    // The fill does not run in the gesture's own scope, so it keeps advancing while
    // tryAwaitRelease suspends this handler.
    val fill = scope.launch {
        // Snapping stops any release animation still running, so each hold starts from empty.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(durationMillis = 2000, easing = LinearEasing))
        vibrate(context, 300)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Progress is cleared before start is called, so the bar resets whatever start does.
        progress.snapTo(0f)
        // Reading start.value here uses whichever callback the State holds when the fill
        // completes.
        start.value.invoke()
    }
    tryAwaitRelease()
    // After a full two-second hold the fill job has completed and is not active, so the rewind is
    // skipped.
    if (fill.isActive) {
        fill.cancel()
        scope.launch { progress.animateTo(0f, tween(durationMillis = 250)) }
    }
}
