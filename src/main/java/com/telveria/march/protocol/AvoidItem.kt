package com.telveria.march.protocol

/**
 * An item to avoid, with the ids it came from and its status.
 */
data class AvoidItem(
    val text: String,
    val sources: List<String>,
    val status: String,
)
