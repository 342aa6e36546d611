/*
 * Turns the protocol JSON text into one read-only book, then answers lookups against it. Nodes are
 * parsed first into an insertion-ordered map, so the order they appear in the file becomes
 * nodeOrder. The protocol entries, knowledge groups and avoid list are parsed afterwards, and
 * optional sections become empty collections when absent. The lookup methods read only the parsed
 * lists and maps.
 */
package com.telveria.march.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * The protocol book parsed from JSON: protocol entries, knowledge groups and the nodes they
 * are built from. Every spoken string is a node's authored [Node.speech].
 */
data class ProtocolBook(
    val version: String,
    val reviewed: Boolean,
    val reviewNote: String,
    val statusLegend: Map<String, String>,
    val sources: Map<String, String>,
    val protocols: List<ProtocolEntry>,
    val groups: List<KnowledgeGroup>,
    val nodes: Map<String, Node>,
    /** Order nodes are authored in the file — the Knowledge traversal order. */
    val nodeOrder: List<String>,
    val avoid: List<AvoidItem>,
    val notInThisVersion: List<String>,
) {
    /**
     * Throws IllegalStateException naming the id when no node has it.
     */
    fun node(id: String): Node = nodes[id] ?: error("Unknown protocol node: $id")

    /**
     * Throws NoSuchElementException when no entry matches; with duplicate ids the first one in
     * file order wins.
     */
    fun protocol(id: String): ProtocolEntry = protocols.first { it.id == id }

    /**
     * Walks nodeOrder rather than the map so the result keeps authored order; getValue cannot miss
     * when nodeOrder came from parse.
     */
    fun nodesInGroup(groupId: String): List<Node> =
        nodeOrder.map { nodes.getValue(it) }.filter { it.group == groupId }

    companion object {
        val STATUSES = setOf("verified", "secondary", "unverified", "routing")
        val PHASES = setOf("S", "M", "A", "R", "C", "H")
        val CHOICE_ACTIONS = setOf(
            "scene_checked", "tq_on", "tq2_on", "aed", "queue_text", "epi_given", "epi2_given"
        )
        val ENTER_ACTIONS = setOf("metronome_on", "metronome_off", "voice_quiet")

        /**
         * Throws JSONException when a required key is missing or has the wrong type, so a bad file
         * fails here instead of producing a partial book.
         */
        fun parse(json: String): ProtocolBook {
            val root = JSONObject(json)
            // Insertion order matters because nodeOrder is taken from these keys.
            val nodes = linkedMapOf<String, Node>()
            root.getJSONArray("nodes").let { array ->
                for (i in 0 until array.length()) {
                    val n = array.getJSONObject(i)
                    val id = n.getString("id")
                    // A repeated id would silently overwrite the earlier node in the map, so it is
                    // rejected with IllegalArgumentException.
                    require(id !in nodes) { "Duplicate node id $id" }
                    nodes[id] = Node(
                        id = id,
                        group = n.getString("group"),
                        phase = if (n.isNull("phase")) null else n.optString("phase").ifBlank { null },
                        title = n.getString("title"),
                        text = n.getString("text"),
                        speech = n.getString("speech"),
                        sources = strings(n.optJSONArray("sources")),
                        status = n.getString("status"),
                        choices = objects(n.optJSONArray("choices")).map { c ->
                            Choice(
                                label = c.getString("label"),
                                intent = c.getString("intent"),
                                next = c.getString("next"),
                                ack = c.optString("ack", "").ifBlank { "Okay. " + c.getString("label") + "." },
                                keywords = strings(c.optJSONArray("keywords")),
                                action = c.optString("action", "").ifBlank { null },
                            )
                        },
                        onEnter = strings(n.optJSONArray("onEnter")),
                        end = n.optBoolean("end", false),
                    )
                }
            }
            return ProtocolBook(
                version = root.getString("version"),
                reviewed = root.optBoolean("reviewed", false),
                reviewNote = root.optString("reviewNote", ""),
                statusLegend = stringMap(root.optJSONObject("statusLegend")),
                sources = stringMap(root.getJSONObject("sources")),
                protocols = objects(root.getJSONArray("protocols")).map {
                    ProtocolEntry(
                        id = it.getString("id"),
                        title = it.getString("title"),
                        subtitle = it.optString("subtitle", ""),
                        start = it.getString("start"),
                    )
                },
                groups = objects(root.getJSONArray("knowledgeGroups")).map {
                    KnowledgeGroup(id = it.getString("id"), title = it.getString("title"))
                },
                nodes = nodes,
                nodeOrder = nodes.keys.toList(),
                avoid = objects(root.optJSONArray("avoid")).map {
                    AvoidItem(
                        text = it.getString("text"),
                        sources = strings(it.optJSONArray("sources")),
                        status = it.optString("status", "verified"),
                    )
                },
                notInThisVersion = strings(root.optJSONArray("notInThisVersion")),
            )
        }

        /**
         * A missing array yields an empty list, which is what makes these sections optional.
         */
        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

        private fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

        /**
         * Each value is read with getString, and the result is a linked map that keeps the order
         * keys() yields.
         */
        private fun stringMap(obj: JSONObject?): Map<String, String> {
            if (obj == null) return emptyMap()
            val out = linkedMapOf<String, String>()
            obj.keys().forEach { key -> out[key] = obj.getString(key) }
            return out
        }
    }
}
