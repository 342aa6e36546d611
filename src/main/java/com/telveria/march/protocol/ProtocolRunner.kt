package com.telveria.march.protocol

/** Pure state machine for the currently active protocol. */
class ProtocolRunner(private val book: ProtocolBook) {

    private val history = ArrayDeque<String>()   // node ids visited, for Back

    var currentId: String? = null
        private set

    val current: Node? get() = currentId?.let(book::node)

    val canGoBack: Boolean get() = history.isNotEmpty()

    fun start(protocolId: String): Node {
        // Clearing here keeps Back from stepping into a previously run protocol.
        history.clear()
        currentId = book.protocol(protocolId).start
        return book.node(currentId!!)
    }

    /** Apply a choice. Returns the new current node. */
    fun choose(choice: Choice): Node {
        val from = current ?: error("Runner not started")
        require(choice in from.choices) { "Choice '${choice.label}' is not on node ${from.id}" }
        // The node being left is pushed, so back() returns to it.
        history.addLast(from.id)
        currentId = choice.next
        return book.node(choice.next)
    }

    /** Go back one step. Returns the node now shown, or null if at the very start. */
    fun back(): Node? {
        if (history.isEmpty()) return null
        currentId = history.removeLast()
        return current
    }

    /** Jump to a node directly. */
    fun jump(nodeId: String): Node {
        require(book.nodes.containsKey(nodeId)) { "Unknown node $nodeId" }
        // Before start there is no node to record, so a first jump leaves canGoBack false.
        currentId?.let(history::addLast)
        currentId = nodeId
        return book.node(nodeId)
    }

    fun stop() { history.clear(); currentId = null }
}
