/*
 * Bundles a text label with a Compose icon and two colors, visible only within this module.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class NoticeKind(val label: String, val icon: ImageVector, val color: Color, val tint: Color)
