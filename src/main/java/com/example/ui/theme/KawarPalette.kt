package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/** باليت سمة كاملة. */
data class KawarPalette(
    val id: String,
    val label: String,
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val border: Color,
    val signal: Color,
    val signalDark: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val success: Color,
    val successContainer: Color,
    val danger: Color,
    val dangerContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    // طرفا تدرّج الإشارة (KawarAccentBrush)
    val accentStart: Color,
    val accentEnd: Color,
)
