package com.telveria.march.protocol

/**
 * A choice offered at a node. [action] is optional; [next] names the node to
 * go to.
 */
data class Choice(
    val label: String,
    val intent: String,
    val next: String,
    val ack: String,
    val keywords: List<String>,
    val action: String?,
)
