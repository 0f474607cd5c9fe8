/*
 * Holds the app's four fixed colour palettes and the one currently in use. The selection is
 * Compose snapshot state, so any composable that reads it, such as the theme, recomposes when it
 * is reassigned. Lookups by id fall back to the light palette.
 */
package com.example.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Les 4 palettes de l'application. Le modèle Material 3 est construit dans
 * [MyApplicationTheme] à partir de la palette [current].
 */
object KawarThemes {
    /**
     * Each palette is built from positional arguments, so their order must match the KawarPalette
     * constructor. Clair is also the initial value of current and the fallback of byId.
     */
    val Clair = KawarPalette("clair", "Clair", false, Color(0xFFEEF2F8), Color(0xFFFFFFFF), Color(0xFFF2F5FA), Color(0xFFE3E9F2), Color(0xFF0052D4), Color(0xFFE3EEFF), Color(0xFF0F1B2D), Color(0xFF4D5E75), Color(0xFF5A6B82), Color(0xFF00873A), Color(0xFFE2F6EB), Color(0xFFB42318), Color(0xFFFEE4E2), Color(0xFF946200), Color(0xFFFFF3D6), Color(0xFF0052D4), Color(0xFF2F7BFF))
    val Sombre = KawarPalette("sombre", "Sombre", true, Color(0xFF0B0F17), Color(0xFF141A25), Color(0xFF1C2433), Color(0xFF2A3446), Color(0xFF4C9BFF), Color(0xFF14284A), Color(0xFFF1F4F9), Color(0xFFB2BDCC), Color(0xFF8A96A8), Color(0xFF34D399), Color(0xFF0E3326), Color(0xFFF87171), Color(0xFF3F1515), Color(0xFFFBBF24), Color(0xFF3A2A06), Color(0xFF2F6BFF), Color(0xFF22C3EE))
    val Nuit = KawarPalette("nuit", "Nuit KAWAR", true, Color(0xFF061024), Color(0xFF0D1C3A), Color(0xFF132650), Color(0xFF223A6B), Color(0xFF00A3FF), Color(0xFF0B3B66), Color(0xFFEFF6FF), Color(0xFFADC3E3), Color(0xFF8099C0), Color(0xFF00E676), Color(0xFF053A24), Color(0xFFFF7A7A), Color(0xFF451818), Color(0xFFFFC94D), Color(0xFF3D2D05), Color(0xFF0066FF), Color(0xFF00C853))
    val Sable = KawarPalette("sable", "Sable", false, Color(0xFFFAF6EF), Color(0xFFFFFFFF), Color(0xFFF3ECDF), Color(0xFFE4D8C3), Color(0xFF9A5B00), Color(0xFFFFEDD1), Color(0xFF2B2116), Color(0xFF6B5B45), Color(0xFF7A6A53), Color(0xFF0B7A3E), Color(0xFFE1F3E7), Color(0xFFB42318), Color(0xFFFDE6E3), Color(0xFF8A5A00), Color(0xFFFFF0D2), Color(0xFFB86E00), Color(0xFFE0A100))
    /**
     * byId searches this list from the start, so if two palettes shared an id, the earlier one
     * would win.
     */
    val all = listOf(Clair, Sombre, Nuit, Sable)
    /**
     * Assigning a palette here from anywhere switches the whole theme on the next recomposition.
     */
    var current by mutableStateOf(Clair)

    /**
     * The comparison is exact and case-sensitive. For example, byId("nuit") returns Nuit, while
     * byId("Nuit"), byId("") and byId(null) all return Clair.
     */
    fun byId(id: String?): KawarPalette = all.find { it.id == id } ?: Clair
}
