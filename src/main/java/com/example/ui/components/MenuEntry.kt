package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import com.example.ui.KawarNavDestination

/**
 * Pairs a destination with its label and icon. It is private, so only this file can use it.
 */
private data class MenuEntry(val dest: KawarNavDestination, val label: String, val icon: ImageVector)
