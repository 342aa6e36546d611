package com.telveria.march.protocol

/** A titled group of nodes in the Knowledge tab; nodes name it by [id]. */
data class KnowledgeGroup(
    val id: String,
    val title: String,
)
