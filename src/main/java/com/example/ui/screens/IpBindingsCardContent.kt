/*
 * Renders one IP binding map as a padded column: a bold line with the binding type and MAC, then a
 * smaller secondary line with the IP and comment.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

@Composable
internal fun IpBindingsCardContent(binding: Map<String, String>) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        // Absent keys show defaults: type "regular", MAC and address "*", comment "-"; unlike the
        // lease and host cards, this card sets no monospace font.
        val type = binding["type"] ?: "regular"
        val macAddress = binding["mac-address"] ?: "*"
        Text(
            text = "Type: $type • MAC: $macAddress",
            color = kawarTextPrimary,
            fontWeight = FontWeight.Bold,
        )
        val address = binding["address"] ?: "*"
        val comment = binding["comment"] ?: "-"
        Text(
            text = "IP: $address • Commentaire: $comment",
            color = kawarTextSecondary,
            fontSize = 11.sp,
        )
    }
}
