package com.telveria.march.protocol

/**
 * Classifies a transcript in the context of the current node.
 */
interface IntentRouter {
    /**
     * The result is never null; classification is made in the node's context.
     */
    fun route(text: String, node: Node): Heard
}
