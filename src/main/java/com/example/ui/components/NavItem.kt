package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import com.example.ui.KawarNavDestination

/** Item de navigation avec sa section (couleur). */
data class NavItem(
    val destination: KawarNavDestination?,
    val label: String,
    val icon: ImageVector,
    val section: KawarSection,
)
