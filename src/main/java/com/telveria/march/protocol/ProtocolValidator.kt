/*
 * Checks a ProtocolBook for content and graph problems without changing it. problems inspects
 * every node's text fields, its status, phase, group, source and action values, and each choice.
 * It then checks that each protocol's start exists and uses reachableFrom to flag nodes that no
 * start leads to. nodesThatCannotFinish works backwards from end nodes instead.
 */
package com.telveria.march.protocol

/**
 * Content lint for the protocol data. Returns a list of problems; an empty list means
 * the book is consistent.
 */
object ProtocolValidator {

    /**
     * Each message begins with the node id or "protocol <id>", and one node can add several
     * messages.
     */
    fun problems(book: ProtocolBook): List<String> {
        val out = mutableListOf<String>()
        val groups = book.groups.map { it.id }.toSet()

        for (n in book.nodes.values) {
            if (n.text.isBlank()) out += "${n.id}: empty text"
            if (n.speech.isBlank()) out += "${n.id}: empty speech"
            if (n.title.isBlank()) out += "${n.id}: empty title"
            if (n.status !in ProtocolBook.STATUSES) out += "${n.id}: bad status ${n.status}"
            if (n.phase != null && n.phase !in ProtocolBook.PHASES) {
                out += "${n.id}: bad phase ${n.phase}"
            }
            if (n.group !in groups) out += "${n.id}: unknown group ${n.group}"
            if (n.choices.isEmpty() && !n.end) {
                out += "${n.id}: dead end (no choices and not an end node)"
            }
            // Any status other than "routing" counts as a medical step and must cite at least one
            // source.
            if (n.status != "routing" && n.sources.isEmpty()) {
                out += "${n.id}: medical step without a source"
            }
            n.sources.filterNot(book.sources::containsKey).forEach {
                out += "${n.id}: unknown source $it"
            }
            n.onEnter.filterNot { it in ProtocolBook.ENTER_ACTIONS }.forEach {
                out += "${n.id}: unknown onEnter $it"
            }

            // The set is created fresh for each node, so the same intent on two different nodes is
            // allowed. add returns false only on a repeat within this node.
            val seenIntents = mutableSetOf<String>()
            for (c in n.choices) {
                if (c.next !in book.nodes) out += "${n.id}: choice '${c.label}' points to missing ${c.next}"
                if (c.label.isBlank()) out += "${n.id}: blank choice label"
                if (!seenIntents.add(c.intent)) out += "${n.id}: duplicate intent ${c.intent}"
                if (c.action != null && c.action !in ProtocolBook.CHOICE_ACTIONS) {
                    out += "${n.id}: unknown action ${c.action}"
                }
            }
        }

        for (p in book.protocols) {
            if (p.start !in book.nodes) out += "protocol ${p.id}: missing start ${p.start}"
        }

        // A missing start id is still seeded here. reachableFrom records it in the result but has
        // no choices to follow from it.
        val reachable = reachableFrom(book, book.protocols.map { it.start })
        for (id in book.nodes.keys) if (id !in reachable) {
            out += "$id: unreachable from any protocol start"
        }
        return out
    }

    /** Nodes from which you can never reach an end node. */
    fun nodesThatCannotFinish(book: ProtocolBook): List<String> {
        val canFinish = book.nodes.values.filter { it.end }.map { it.id }.toMutableSet()
        var grew = true
        // Repeats passes until one adds nothing. For A→B→C with C an end, visited in the order A,
        // B, C: pass one adds B, pass two adds A, and pass three stops.
        while (grew) {
            grew = false
            for (n in book.nodes.values) {
                if (n.id !in canFinish && n.choices.any { it.next in canFinish }) {
                    canFinish += n.id
                    grew = true
                }
            }
        }
        // Nodes caught in a cycle with no exit toward an end never join canFinish, so they are
        // returned here.
        return book.nodes.keys.filter { it !in canFinish }
    }

    fun reachableFrom(book: ProtocolBook, starts: List<String>): Set<String> {
        val seen = mutableSetOf<String>()
        // Depth-first search with an explicit stack. Ids are marked when popped, so an id pushed
        // more than once is skipped, and choice targets absent from book.nodes still end up in
        // seen.
        val stack = ArrayDeque(starts)
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            if (!seen.add(id)) continue
            book.nodes[id]?.choices?.forEach { stack.addLast(it.next) }
        }
        return seen
    }
}
