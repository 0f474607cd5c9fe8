package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** Couleurs par onglet (clair, sombre). */
object KawarSections {
    /**
     * Each entry takes the light-mode colour first, then the dark-mode one, which is lighter so it
     * stays visible on dark backgrounds.
     */
    val Home = KawarSection(Color(0xFF0052D4), Color(0xFF4C8DFF))
    val Users = KawarSection(Color(0xFF7B3FE4), Color(0xFFB48CFF))
    val Generate = KawarSection(Color(0xFFB86E00), Color(0xFFFFB648))
    val Active = KawarSection(Color(0xFF00873A), Color(0xFF34D399))
    val Vpn = KawarSection(Color(0xFF0077C8), Color(0xFF38BDF8))
    val Menu = KawarSection(Color(0xFF3B4C63), Color(0xFFB2BDCC))
}
