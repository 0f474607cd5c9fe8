package com.example.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import com.example.ui.theme.KawarThemes

/**
 * Palette d'une section : chaque onglet a sa couleur.
 * `color`/`tint`/`brush` suivent le mode clair/sombre : en sombre on utilise
 * la variante `dark` et l'alpha de la teinte est plus eleve.
 */
data class KawarSection(
    val light: Color,
    val dark: Color,
) {
    val color: Color get() = if (KawarThemes.current.dark) dark else light
    /**
     * The tint alpha is 0.20 in dark mode and 0.13 in light mode; it is recomputed on every read
     * from the current theme.
     */
    val tint: Color get() = color.copy(alpha = if (KawarThemes.current.dark) 0.20f else 0.13f)
    val brush: Brush get() = Brush.linearGradient(listOf(color, color.lerpToLight()))
    /**
     * Mixes 22% white into the colour to give the lighter end of the gradient.
     */
    private fun Color.lerpToLight(): Color = lerp(this, Color.White, 0.22f)
}
