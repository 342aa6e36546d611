package com.telveria.march.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telveria.march.protocol.Choice

/**
 * primary changes only the fill and border colours; the label and click handling are the same
 * either way.
 */
@Composable
private fun ChoiceButton(c: Choice, primary: Boolean, onClick: () -> Unit) {
    // Modifier order matters: the outer 5.dp padding leaves a gap outside the tap area, clip comes
    // before background and clickable so the fill and ripple keep the rounded corners, and the
    // inner padding stays tappable.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).heightIn(min = 76.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (primary) Color(0xFF263238) else C.card)
            .border(2.dp, if (primary) C.amber else C.border, RoundedCornerShape(16.dp))
            .clickable { onClick() }.padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(c.label, color = C.text, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    }
}
