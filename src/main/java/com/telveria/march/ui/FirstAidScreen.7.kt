package com.telveria.march.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Order matters: clip precedes background and clickable so both the fill and the ripple take
    // the rounded shape, and padding comes last so the padded area stays tappable.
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
        // Only icon and label dim; the card background is unchanged when disabled.
        val tint = if (enabled) C.text else C.muted.copy(alpha = 0.4f)
        // Null description because the label text below names the action.
        Icon(icon, contentDescription = null, tint = tint)
        Text(label, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
