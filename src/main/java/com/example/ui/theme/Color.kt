/*
 * Defines fixed brand colours and two fixed gradients, while every interface colour is a getter
 * that reads KawarThemes.current on each access. A theme change therefore shows up in the next
 * read without reassigning anything here. KawarAccentBrush builds a new Brush on every read from
 * the current palette's two accent ends. A value taken once and cached by a caller keeps the old
 * palette's colour.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand colours are constant ARGB values with full alpha, so they stay the same whichever palette
 * is selected.
 */
val KawarNavy = Color(0xFF0A1C3E)
val KawarNavyDark = Color(0xFF061024)
val KawarBlue = Color(0xFF0052D4)
val KawarBlueElectric = Color(0xFF0066FF)
val KawarCyan = Color(0xFF00A3FF)
val KawarGreen = Color(0xFF00C853)
val KawarGreenLight = Color(0xFF00E676)

/** تدرّج العلامة الأساسي — من الأزرق إلى السماوي إلى الأخضر. */
val KawarGradient = Brush.horizontalGradient(
    listOf(KawarBlue, KawarCyan, KawarGreen)
)

/** تدرّج عمودي. */
val KawarGradientVertical = Brush.verticalGradient(
    listOf(KawarBlueElectric, KawarCyan, KawarGreen)
)

// ألوان الواجهة — تُقرأ من السمة الحالية عند كل وصول.
val KawarBg: Color
    get() = KawarThemes.current.bg
val KawarSurface: Color
    get() = KawarThemes.current.surface
val KawarSurfaceVariant: Color
    get() = KawarThemes.current.surfaceVariant
val KawarSurfaceBorder: Color
    get() = KawarThemes.current.border

// لون الإشارة التفاعلي.
val KawarSignal: Color
    get() = KawarThemes.current.signal
/**
 * Each pair is read from the same palette, so the colours within it change together on a theme
 * switch.
 */
val KawarSignalDark: Color
    get() = KawarThemes.current.signalDark

val KawarTextPrimary: Color
    get() = KawarThemes.current.textPrimary
val KawarTextSecondary: Color
    get() = KawarThemes.current.textSecondary
val KawarTextMuted: Color
    get() = KawarThemes.current.textMuted

// حالات الأفعال: نجاح، خطر، تنبيه.
val KawarSuccess: Color
    get() = KawarThemes.current.success
val KawarSuccessContainer: Color
    get() = KawarThemes.current.successContainer
val KawarDanger: Color
    get() = KawarThemes.current.danger
val KawarDangerContainer: Color
    get() = KawarThemes.current.dangerContainer
val KawarWarning: Color
    get() = KawarThemes.current.warning
val KawarWarningContainer: Color
    get() = KawarThemes.current.warningContainer

/** تدرّج الإشارة من السمة الحالية. */
val KawarAccentBrush: Brush
    get() = Brush.horizontalGradient(
        listOf(KawarThemes.current.accentStart, KawarThemes.current.accentEnd)
    )
