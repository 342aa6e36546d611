/*
 * Holds one protocol's id, titles and the id of its start node.
 */
package com.telveria.march.protocol

data class ProtocolEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val start: String,
)
