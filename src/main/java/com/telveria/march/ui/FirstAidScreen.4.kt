package com.telveria.march.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A first-aid reference screen with a searchable list of scene guides and techniques.
 */
@Composable
fun FirstAidScreen(
    checklist: SceneChecklist,
    onReset: () -> Unit,
    onBack: () -> Unit,
) {
    // Kept with remember, so the query survives recomposition but is cleared when the screen
    // leaves composition.
    var query by remember { mutableStateOf("") }
    // Lowercased once here; title and steps are lowercased per comparison so the search ignores
    // case in them.
    val q = query.lowercase()

    // A blank or whitespace-only query matches every entry, so the full list shows before any
    // search.
    fun FirstAid.matches(): Boolean = q.isBlank() ||
        title.lowercase().contains(q) ||
        tags.any { it.contains(q) } ||
        steps.any { it.lowercase().contains(q) }

    // Entries with a scene and those without split into two disjoint lists, each keeping FIRST_AID
    // order.
    val scenes = FIRST_AID.filter { it.scene != null && it.matches() }
    val techniques = FIRST_AID.filter { it.scene == null && it.matches() }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "FIRST AID",
                color = C.amber,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            Text(
                "← BACK",
                color = C.cyan,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable(role = Role.Button) { onBack() }
                    .padding(8.dp)
            )
        }
        Text(
            "TAP ANY CARD FOR THE FULL SEQUENCE",
            color = C.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 2.dp, top = 2.dp, bottom = 8.dp)
        )

        // ── Scene checklist ──
        SceneChecklistPanel(checklist, onReset)

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            placeholder = { Text("Search — bleed / burn / CPR / snake…") },
            modifier = Modifier.fillMaxWidth()
        )

        // Weight 1f gives the list whatever height is left below the header, checklist and search
        // field.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 12.dp)
        ) {
            // A section header is emitted only when its section has at least one match, so no
            // empty heading shows.
            if (scenes.isNotEmpty()) {
                item {
                    Text(
                        "💬 DESCRIBE THE SCENE",
                        color = C.cyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                }
                items(scenes) { AidCard(it) }
            }
            if (techniques.isNotEmpty()) {
                item {
                    Text(
                        "📖 GUIDES",
                        color = C.cyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                items(techniques) { AidCard(it) }
            }
            // Shown only when both sections are empty; it echoes the query as typed, not
            // lowercased.
            if (scenes.isEmpty() && techniques.isEmpty()) {
                item {
                    Text(
                        "No match for \"$query\". Try bleed, burn, breathing, CPR, splint or snake.",
                        color = C.muted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(4.dp)
                    )
                }
            }
        }
    }
}

/** Bordered chip showing whether the scene has been checked; tinted green once it has. */
@Composable
private fun SceneChip(checked: Boolean, modifier: Modifier) {
    // One colour drives the border, icon and both texts, so the whole chip switches together.
    val color = if (checked) C.greenHi else C.muted
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, color, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = color
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                if (checked) "SCENE CHECKED" else "SCENE NOT CHECKED",
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (checked) "Re-check every 5 min" else "Say \"snake\", \"fire\"...",
                color = color,
                fontSize = 11.sp
            )
        }
    }
}
