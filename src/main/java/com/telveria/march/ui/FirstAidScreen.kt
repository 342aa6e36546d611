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

/**
 * Lists every protocol in book order below a large call button that stays first. With an empty
 * protocol list, only the button and the header text render.
 */
@Composable
private fun ProtocolList(vm: MarchViewModel, onCall: () -> Unit) {
    // Padding comes after verticalScroll, so it is applied inside the scrolled content and scrolls
    // with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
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
                    .clickable {
                        // The second argument is true only for protocols whose id starts with
                        // "march.".
                        vm.startProtocol(
                            p.firstAidProtocolId(),
                            p.id.startsWith("march.")
                        )
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight takes all width left over after the START label, so long titles wrap
                // instead of pushing the label off the row.
                Column(Modifier.weight(1f)) {
                    Text(p.title, color = C.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(p.subtitle, color = C.muted, fontSize = 13.sp)
                }
                Text(
                    "START",
                    color = if (i == 0) C.redHi else C.amber,
                    fontSize = 16.sp, fontWeight = FontWeight.Black
                )
            }
            // Also added after the last row, leaving trailing space at the bottom of the list.
            Spacer(Modifier.height(10.dp))
        }
    }
}
