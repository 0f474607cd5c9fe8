/*
 * Defines the app typography by setting thirteen Material text roles through one helper. Each role
 * gets a size and line height in sp, a weight, and an optional letter spacing in sp. displayLarge
 * and displayMedium are not set, so they keep the Material defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Police système par défaut pour tous les styles.
val Typography = Typography(
    displaySmall = style(34, 42, FontWeight.ExtraBold),
    headlineLarge = style(30, 38, FontWeight.ExtraBold),
    headlineMedium = style(26, 34, FontWeight.Bold),
    headlineSmall = style(22, 30, FontWeight.Bold),
    titleLarge = style(20, 28, FontWeight.Bold),
    titleMedium = style(16, 24, FontWeight.SemiBold, 0.1),
    titleSmall = style(14, 20, FontWeight.SemiBold, 0.1),
    bodyLarge = style(16, 24, FontWeight.Normal, 0.2),
    bodyMedium = style(14, 21, FontWeight.Normal, 0.2),
    bodySmall = style(12, 17, FontWeight.Normal, 0.3),
    labelLarge = style(15, 20, FontWeight.Bold, 0.2),
    labelMedium = style(12, 16, FontWeight.SemiBold, 0.4),
    labelSmall = style(11, 16, FontWeight.SemiBold, 0.5),
)

/**
 * spacing defaults to 0.0, so the display, headline and titleLarge styles get no extra letter
 * spacing. For example, style(14, 21, FontWeight.Normal, 0.2) yields 14 sp text on a 21 sp line
 * with 0.2 sp tracking.
 */
private fun style(size: Int, line: Int, weight: FontWeight, spacing: Double = 0.0) = TextStyle(
    fontFamily = FontFamily.Default,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = spacing.sp,
    fontWeight = weight,
)
