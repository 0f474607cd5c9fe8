/*
 * Holds a fixed palette for each tab. Each pairs a light-theme color with a paler dark-theme
 * variant, and KawarSection picks between them by theme.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** Couleurs par onglet (clair, sombre). */
object KawarSections {
    val home = KawarSection(Color(0xFF0052D4), Color(0xFF4C8DFF))
    val users = KawarSection(Color(0xFF7B3FE4), Color(0xFFB48CFF))
    val generate = KawarSection(Color(0xFFB86E00), Color(0xFFFFB648))
    val active = KawarSection(Color(0xFF00873A), Color(0xFF34D399))
    val vpn = KawarSection(Color(0xFF0077C8), Color(0xFF38BDF8))
    val menu = KawarSection(Color(0xFF3B4C63), Color(0xFFB2BDCC))
}
