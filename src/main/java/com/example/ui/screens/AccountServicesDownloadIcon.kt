/*
 * Shows a download icon tinted with the given accent, using the translated label as its content
 * description.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ui.i18n.tr

@Composable
internal fun AccountServicesDownloadIcon(accent: Color) {
    Icon(Icons.Default.Download, tr("Télécharger / imprimer en PDF"), tint = accent)
}
