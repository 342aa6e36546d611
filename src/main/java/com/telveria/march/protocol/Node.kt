package com.telveria.march.protocol

/**
 * A protocol node: its texts, sources, status, choices and the entries
 * listed in [onEnter]. [end] marks a final node.
 */
data class Node(
    val id: String,
    val group: String,
    val phase: String?,
    val title: String,
    val text: String,
    val speech: String,
    val sources: List<String>,
    val status: String,
    val choices: List<Choice>,
    val onEnter: List<String>,
    val end: Boolean,
)
