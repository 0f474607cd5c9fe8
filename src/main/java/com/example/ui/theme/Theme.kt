/*
 * Builds the Material 3 theme around the app content. It first replaces LocalDensity with a value
 * adapted to screen width and clamped font scale. It then wraps the content in LanguageProvider
 * and MaterialTheme. The colour scheme is rebuilt from KawarThemes.current each time the theme
 * recomposes. The lowercase getters at the end re-export the palette colours under the names the
 * screens use.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.ui.i18n.LanguageProvider

/**
 * Corner radii grow from 8 dp for extraSmall to 28 dp for extraLarge.
 */
private val KawarShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Maps palette fields onto every Material role. Dark and light palettes differ in a few places:
 * inversePrimary is accentStart or accentEnd, surfaceBright and surfaceDim swap ends, and the
 * lowest and default containers use bg/surface or white/mix(0.35f).
 */
private fun scheme(p: KawarPalette): ColorScheme {
    // Teinte intermédiaire entre surface et surfaceVariant
    fun mix(f: Float) = lerp(p.surface, p.surfaceVariant, f)

    // This single colour also serves as onSecondary, onTertiary and onError, so the signal,
    // success and danger colours must all contrast with it.
    val onPrimary = if (p.dark) Color(0xFF0A0F1A) else Color.White
    // mix(0f) gives surface and mix(1f) gives surfaceVariant. For example, outlineVariant at
    // mix(0.6f) lies 60 % of the way from surface to surfaceVariant.
    return if (p.dark) darkColorScheme(
        primary = p.signal, onPrimary = onPrimary, primaryContainer = p.signalDark,
        onPrimaryContainer = p.textPrimary, inversePrimary = p.accentStart,
        secondary = p.signal, onSecondary = onPrimary, secondaryContainer = p.surfaceVariant,
        onSecondaryContainer = p.textPrimary, tertiary = p.success,
        onTertiary = onPrimary, tertiaryContainer = p.successContainer,
        onTertiaryContainer = p.textPrimary, background = p.bg,
        onBackground = p.textPrimary, surface = p.surface,
        onSurface = p.textPrimary, surfaceVariant = p.surfaceVariant,
        onSurfaceVariant = p.textSecondary, surfaceTint = p.signal,
        inverseSurface = p.textPrimary, inverseOnSurface = p.bg, error = p.danger,
        onError = onPrimary, errorContainer = p.dangerContainer,
        onErrorContainer = p.textPrimary, outline = p.border,
        outlineVariant = mix(0.6f), scrim = Color.Black, surfaceBright = mix(1f),
        surfaceDim = p.bg, surfaceContainerLowest = p.bg, surfaceContainerLow = mix(0.15f),
        surfaceContainer = p.surface, surfaceContainerHigh = mix(0.6f), surfaceContainerHighest = p.surfaceVariant
    ) else lightColorScheme(
        primary = p.signal, onPrimary = onPrimary, primaryContainer = p.signalDark,
        onPrimaryContainer = p.textPrimary, inversePrimary = p.accentEnd,
        secondary = p.signal, onSecondary = onPrimary, secondaryContainer = p.surfaceVariant,
        onSecondaryContainer = p.textPrimary, tertiary = p.success,
        onTertiary = onPrimary, tertiaryContainer = p.successContainer,
        onTertiaryContainer = p.textPrimary, background = p.bg,
        onBackground = p.textPrimary, surface = p.surface,
        onSurface = p.textPrimary, surfaceVariant = p.surfaceVariant,
        onSurfaceVariant = p.textSecondary, surfaceTint = p.signal,
        inverseSurface = p.textPrimary, inverseOnSurface = p.bg, error = p.danger,
        onError = onPrimary, errorContainer = p.dangerContainer,
        onErrorContainer = p.textPrimary, outline = p.border,
        outlineVariant = mix(0.6f), scrim = Color.Black, surfaceBright = p.surface,
        surfaceDim = mix(1f), surfaceContainerLowest = Color.White, surfaceContainerLow = mix(0.15f),
        surfaceContainer = mix(0.35f), surfaceContainerHigh = mix(0.6f), surfaceContainerHighest = p.surfaceVariant
    )
}

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    // Read before the override below, so these are the device's own values.
    val baseDensity = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Sur les écrans plus étroits que la largeur de référence, la densité est réduite (sans descendre sous 1) ;
    // l'échelle de police est bornée.
    val widthPx = configuration.screenWidthDp * baseDensity.density
    // Dividing the pixel width by 360 gives the density at which the screen would measure exactly
    // 360 dp. For example, a 320 dp screen at density 2.0 is 640 px wide, so 640 / 360 ≈ 1.78,
    // which is then treated as 360 dp.
    val referencePx = 360f
    // A screen at 411 dp and density 2.625 gives about 3.0, so the device density is kept. The
    // floor of 1 also raises any base density below 1 up to 1.
    val densityScale = minOf(baseDensity.density, widthPx / referencePx)
        .coerceAtLeast(1f)
    // A system font scale of 1.3 becomes 1.15, and 0.8 becomes 0.85.
    val adaptiveDensity = Density(densityScale, baseDensity.fontScale.coerceIn(0.85f, 1.15f))
    // Everything inside, including LanguageProvider and all dp/sp conversions in the content, sees
    // the adapted density.
    CompositionLocalProvider(LocalDensity provides adaptiveDensity) {
        LanguageProvider {
        MaterialTheme(
            colorScheme = scheme(KawarThemes.current),
            typography = Typography,
            shapes = KawarShapes,
            content = content
        )
        }
    }
}

// The names the screens and components import. They live here, not beside the KawarBg getters in
// Color.kt, because kawarBg and KawarBg share one JVM getter name (getKawarBg) within a file.
val kawarBg: Color get() = KawarBg
/**
 * Each property is a getter, so it is evaluated on every access and returns whatever the matching
 * KawarX value gives at that moment, rather than a value captured once.
 */
val kawarSurface: Color get() = KawarSurface
val kawarSurfaceVariant: Color get() = KawarSurfaceVariant
val kawarSurfaceBorder: Color get() = KawarSurfaceBorder
val kawarSignal: Color get() = KawarSignal
val kawarSignalDark: Color get() = KawarSignalDark
val kawarTextPrimary: Color get() = KawarTextPrimary
val kawarTextSecondary: Color get() = KawarTextSecondary
val kawarTextMuted: Color get() = KawarTextMuted
val kawarSuccess: Color get() = KawarSuccess
val kawarSuccessContainer: Color get() = KawarSuccessContainer
val kawarDanger: Color get() = KawarDanger
val kawarDangerContainer: Color get() = KawarDangerContainer
val kawarWarning: Color get() = KawarWarning
val kawarWarningContainer: Color get() = KawarWarningContainer
/**
 * Same pattern for the gradient brush.
 */
val kawarAccentBrush: Brush get() = KawarAccentBrush
