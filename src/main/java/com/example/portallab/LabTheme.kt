package com.example.portallab

/** ─────────────────────────  Thème  ───── */
data class LabTheme(
    val primary: String = "#0E7C86",
    val accent: String = "#F2B33D",
    val background: String = "#F4F7FA",
    val surface: String = "#FFFFFF",
    val text: String = "#14212B",
    val muted: String = "#5B6B78",
    val gradient: Boolean = false,
    val gradientTo: String = "#0B4F6C",
    val mode: String = "light",
    val radius: Int = 14,
    val font: String = "system",
    val layout: String = "card",
    val compact: Boolean = false,
)
