package com.example.portallab

/**
 * The type and props are plain strings with no checking here.
 */
data class LabBlock(
    val id: String,
    val type: String,
    val visible: Boolean = true,
    val props: Map<String, String> = emptyMap(),
    /** Alignement du contenu (center par défaut). */
    val align: String = "center"
)
