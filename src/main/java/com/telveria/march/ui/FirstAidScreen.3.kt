package com.telveria.march.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telveria.march.MarchViewModel
import com.telveria.march.log.TimeFmt
import java.time.ZoneId

// Step screen: state of the end-session confirmation.
private fun getConfirmEnd(confirmEnd: MutableState<Boolean>): Boolean {
    return confirmEnd.value
}

private fun setConfirmEnd(confirmEnd: MutableState<Boolean>, value: Boolean) {
    confirmEnd.value = value
}

// Closes the confirmation and ends the session.
private fun onConfirmEndSession(vm: MarchViewModel, confirmEnd: MutableState<Boolean>) {
    // Closes the dialog before ending, so it stays closed even if endSession throws.
    setConfirmEnd(confirmEnd, false)
    vm.endSession()
}

// Time elapsed since the tourniquet went on, plus the clock time it was applied.
@Composable
private fun TourniquetTimer(vm: MarchViewModel, modifier: Modifier) {
    // Null both when there is no incident and when no tourniquet time is recorded; read once so
    // the elapsed and "ON AT" lines use the same value.
    val since = vm.incident?.tourniquetAt
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, C.amber, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null description: the "TOURNIQUET" label beside it carries the meaning.
        Icon(
            Icons.Filled.Timer, null,
            modifier = Modifier.size(30.dp),
            tint = C.amber,
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text("TOURNIQUET", color = C.amber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Elapsed time is measured against vm.now, not the system clock read here.
            Text(
                if (since != null) TimeFmt.elapsed(since, vm.now) else "--:--",
                color = C.amber,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            // Omitted when there is no time, leaving "--:--" as the only reading.
            if (since != null) Text(
                "ON AT ${TimeFmt.clock(since, ZoneId.systemDefault())}",
                color = C.amber, fontSize = 11.sp,
            )
        }
    }
}
