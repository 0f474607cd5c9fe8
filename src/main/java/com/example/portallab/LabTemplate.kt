package com.example.portallab

/** ─────────────────────────  Template = thème + style de tarifs + séquence de blocs  ──
 * `blocks` est une usine : chaque appel génère des blocs frais. */
data class LabTemplate(
    val id: String,
    val name: String,
    val tagline: String,
    val premium: Boolean,
    val theme: LabTheme,
    val tariffStyle: String,
    val blocks: () -> List<LabBlock>,
)
