/*
 * Builds a scrolling reference screen from the view model's protocol book. It shows a header with
 * the review note and version, any content-check problems, a status legend, the "avoid" list,
 * expandable groups, omitted topics and the source list. KnowledgeScreen owns one snapshot map of
 * open groups and selected nodes, which KnowledgeGroupItem reads and changes on clicks so the list
 * recomposes. NodePage shows one node, and StatusChip colours its evidence status. Wherever source
 * ids appear, they are looked up in book.sources and shown as the raw id when no name is found.
 */
package com.telveria.march.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telveria.march.MarchViewModel
import com.telveria.march.protocol.KnowledgeGroup
import com.telveria.march.protocol.Node
import com.telveria.march.protocol.ProtocolBook

@Composable
fun KnowledgeScreen(vm: MarchViewModel) {
    val b = vm.book
    // Three states per group id: no key means closed, a null value means open with no node shown,
    // and a node id means that node is expanded. The map is held with remember, so it lasts across
    // recompositions but is not saved across activity recreation.
    val open = remember { mutableStateMapOf<String, String?>() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Spacer(Modifier.height(12.dp))
            Text("KNOWLEDGE", color = C.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(b.reviewNote, color = C.amber, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            Text("Content version ${b.version}", color = C.muted, fontSize = 12.sp)

            // HARD FAIL visibility: show validation problems right here.
            if (vm.bookProblems.isNotEmpty()) {
                // The count covers every problem, but only the first three are named. For example,
                // five problems read "5 problem(s): " followed by three entries joined by "; ".
                Text(
                    "Content check found ${vm.bookProblems.size} problem(s): " +
                        vm.bookProblems.take(3).joinToString("; "),
                    color = C.redHi, fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            b.statusLegend.forEach { (status, desc) ->
                Row(Modifier.padding(vertical = 3.dp)) {
                    Column {
                        StatusChip(status)
                        // StatusChip draws nothing for "routing", so this label is the only thing
                        // in that legend row's chip column.
                        if (status == "routing") {
                            Text("ROUTING", color = C.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Text(desc, color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            Spacer(Modifier.height(14.dp))

            SectionTitle("What we avoid (outdated or harmful)")
            b.avoid.forEach { a ->
                Text("• ${a.text}", color = C.text, fontSize = 15.sp, modifier = Modifier.padding(vertical = 3.dp))
                // An id missing from book.sources is shown as the id itself, not dropped.
                Text(a.sources.joinToString("; ") { b.sources[it] ?: it }, color = C.muted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(14.dp))
        }
        // Only groups that actually contain nodes are listed.
        val groups = b.groups.filter { b.nodesInGroup(it.id).isNotEmpty() }
        // Keying by group id keeps each item tied to its group if the filtered list changes. The
        // filter runs again each time this list content is rebuilt.
        items(groups, key = { it.id }) { g ->
            KnowledgeGroupItem(g, open, b, vm)
        }
        item {
            Spacer(Modifier.height(14.dp))
            SectionTitle("Not in this version")
            b.notInThisVersion.forEach { s ->
                Text("• $s", color = C.muted, fontSize = 14.sp)
            }
            Spacer(Modifier.height(14.dp))
            SectionTitle("Sources")
            b.sources.forEach { (id, name) -> Text("$id: $name", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp)) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
internal fun NodePage(vm: MarchViewModel, n: Node) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(n.title, color = C.amber, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        StatusChip(n.status)
        Text(
            vm.fill(n.text), color = C.text, fontSize = 15.sp, lineHeight = 20.sp,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        // The choices are listed only as labels here and cannot be clicked.
        if (n.choices.isNotEmpty()) {
            Text(
                "Then: " + n.choices.joinToString(" / ") { it.label },
                color = C.muted, fontSize = 12.sp,
            )
        }
        if (n.sources.isNotEmpty()) {
            Text(
                "Source: " + n.sources.joinToString("; ") { vm.book.sources[it] ?: it },
                color = C.muted, fontSize = 11.sp,
            )
        }
    }
}

@Composable
fun SectionTitle(s: String) { Text(s.uppercase(), color = C.amber, fontSize = 14.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(vertical = 6.dp)) }

/** Small rounded chip naming a node's evidence status; "routing" draws nothing. */
@Composable
fun StatusChip(status: String) {
    // The early return leaves the composable before anything is emitted, so "routing" takes no
    // space. Any status not listed here falls back to the muted colour.
    val color = when (status) {
        "routing" -> return
        "verified" -> C.greenHi
        "secondary" -> C.amber
        "unverified" -> C.redHi
        else -> C.muted
    }
    // The outer padding sits outside the clip and border, and the inner padding sits inside them.
    // The fill is the status colour at 15% alpha, under a full-colour outline.
    Text(
        status.uppercase(),
        Modifier
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.15f))
            .border(1.dp, color, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, fontSize = 10.sp, fontWeight = FontWeight.Black,
    )
}

/**
 * One knowledge group. [open] maps a group id to its shown node id (null: group open, no node);
 * a missing key means the group is closed.
 */
@Composable
fun KnowledgeGroupItem(g: KnowledgeGroup, open: SnapshotStateMap<String, String?>, b: ProtocolBook, vm: MarchViewModel) {
    // containsKey is required because an open group with no node stores null, and open[g.id] would
    // also return null for a closed group.
    val isOpen = open.containsKey(g.id)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(C.card)
            .border(1.dp, if (isOpen) C.amber else C.border, RoundedCornerShape(14.dp)),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { if (isOpen) open.remove(g.id) else open[g.id] = null }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(g.title, Modifier.weight(1f), color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(if (isOpen) "-" else "+", color = C.amber, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        // Nodes are fetched from the book on each recomposition of an open group. A closed group
        // does not fetch them.
        if (isOpen) b.nodesInGroup(g.id).forEach { n ->
            val shown = open[g.id] == n.id
            Text(
                n.title,
                Modifier.fillMaxWidth().clickable { open[g.id] = if (shown) null else n.id }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (shown) C.amber else C.text, fontSize = 16.sp,
                fontWeight = if (shown) FontWeight.Bold else FontWeight.Normal,
            )
            // The node page is drawn directly under its title row, inside the group's card.
            if (shown) NodePage(vm, n)
        }
    }
}
